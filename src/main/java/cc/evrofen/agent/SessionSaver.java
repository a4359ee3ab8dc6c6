/*
 * Turns a session record into JSON and writes it to a file named by the session id under the app's
 * sessions directory. Elapsed time is computed against the shared offset clock, so saved durations
 * follow the same adjusted time as the rest of the agent. Failures while building or writing are
 * logged and not thrown, so callers get no result.
 */
package cc.evrofen.agent;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Duration;
import cc.evrofen.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class SessionSaver {
    private final ClockOffset clock;
    /**
     * Only stored and returned through the accessors; saving a session does not read it.
     */
    private Long sessionTime;

    private File getSessionsDir() {
        return new File(AppContext.getContext().getFilesDir(), "sessions");
    }

    /**
     * Traffic, start time and start source must be non-null or this throws, which saveSession
     * catches and logs. Optional values are left out rather than written as null.
     */
    private JSONObject buildSessionJson(SessionInfo sessionInfo) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", sessionInfo.getSessionId());

        obj.put("tx-b", sessionInfo.getTraffic().tx);
        obj.put("rx-b", sessionInfo.getTraffic().rx);

        obj.put("start-time-ms", sessionInfo.getStartTime().getMillis());
        obj.put("start-method", sessionInfo.getStartSource().toString());

        if (sessionInfo.getDeviceId() != null) {
            obj.put("device-id", sessionInfo.getDeviceId());
        }
        if (sessionInfo.getAppSessionId() != null) {
            obj.put("app-session-id", sessionInfo.getAppSessionId());
        }

        Duration startElapsed = sessionInfo.getStartElapsed();
        if (startElapsed != null) {
            obj.put("start-elapsed-ms", startElapsed.toMillis());
        }


        // While no stop time is set this measures up to the offset clock's now, so elapsed-ms
        // reflects the moment of saving.
        Duration elapsed = sessionInfo.getElapsed(clock.currentInstant());
        if (elapsed != null) {
            obj.put("elapsed-ms", elapsed.toMillis());
        }

        if (sessionInfo.getConnectedTime() != null) {
            obj.put("connected-time-ms", sessionInfo.getConnectedTime().getMillis());
        }

        if (sessionInfo.getStopTime() != null) {
            obj.put("stop-time-ms", sessionInfo.getStopTime().getMillis());
        }

        if (sessionInfo.getEndCode() != null) {
            obj.put("end-code", sessionInfo.getEndCode().toString());
        }
        if (sessionInfo.getEndMsg() != null) {
            obj.put("end-msg", sessionInfo.getEndMsg());
        }

        if (sessionInfo.getRejectBittorrent() != null) {
            obj.put("reject-bittorrent", sessionInfo.getRejectBittorrent());
        }
        return obj;
    }

    void setSessionTime(Long sessionTime) {
        this.sessionTime = sessionTime;
    }

    Long getSessionTime() {
        return sessionTime;
    }

    void saveSession(SessionInfo sessionInfo) {
        JSONObject sessionJson;
        try {
            sessionJson = buildSessionJson(sessionInfo);
        } catch (Exception exp) {
            Log.e("Sfox.Agent", "saveSessionInfo: buildJSON exception " + exp.getMessage());
            return;
        }
        String dataString = sessionJson.toString();
        FileOutputStream fos = null;

        try {
            File cacheDir = getSessionsDir();
            // Checking exists first keeps an already present directory from being treated as a
            // failed mkdirs.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.e("Sfox.Agent", "DataManager: cacheDir create error " + cacheDir + " ignored");
                return;
            }

            // One file per session id, and FileOutputStream truncates, so saving the same session
            // again replaces the earlier content.
            File file = new File(cacheDir, sessionInfo.getSessionId());
            fos = new FileOutputStream(file);

            fos.write(dataString.getBytes());
            Log.i("Sfox.Agent", "saveSessionInfo success");
        } catch (Exception exp) {
            Log.e("Sfox.Agent", "saveSessionInfo: write file exception " + exp.getMessage());
        } finally {
            // fos stays null if the directory step returned early or the open threw, so close is
            // skipped in those cases.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    SessionSaver(ClockOffset clock) {
        this.clock = clock;
    }
}
