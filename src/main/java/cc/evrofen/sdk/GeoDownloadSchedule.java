package cc.evrofen.sdk;

import android.content.Context;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the geo data files the v2ray core reads into AppContext's asset directory, one file
 * (phase) after another, on its own thread. Where from is a setting: the base URL stored under
 * "geo_download_url" in the "evrofen_sdk" shared preferences; each file is that base + "/" + its
 * name. Only one task runs at a time. Everything but the download itself runs on Sdk.queue, where
 * the registered callbacks and the task's starting callback get each step's info, and once more
 * when the task is done or failed.
 */
class GeoDownloadSchedule {
    private static final String TAG = "Sfox.Geo";
    static final String PREFS_NAME = "evrofen_sdk";
    static final String URL_KEY = "geo_download_url";
    static final String[] FILES = {"geoip.dat", "geosite.dat"};

    private final OkHttpClient client = new OkHttpClient();
    private final LinkedList<Sdk.GeoDownloadCallback> callbacks = new LinkedList<>();
    private Task current;

    boolean registCallback(Sdk.GeoDownloadCallback callback) {
        if (callbacks.contains(callback))
            return false;
        return callbacks.add(callback);
    }

    boolean unregistCallback(Sdk.GeoDownloadCallback callback) {
        return callbacks.remove(callback);
    }

    /**
     * Null while another task runs.
     */
    Task start(Sdk.GeoDownloadCallback callback) {
        if (current != null && !current.info.isDone)
            return null;
        String base = AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(URL_KEY, null);
        current = new Task(base, callback);
        new Thread(current::run, "GeoDownload").start();
        return current;
    }

    boolean cancel() {
        if (current == null || current.info.isDone)
            return false;
        current.cancel();
        return true;
    }

    Task currentTask() {
        return current;
    }

    class Task {
        private final String base;
        private final Sdk.GeoDownloadCallback callback;
        private Sdk.GeoDownloadInfo info = new Sdk.GeoDownloadInfo(false, FILES[0], 0, 0, 0, 0, null);
        private volatile boolean canceled = false;
        private volatile Call call;

        Task(String base, Sdk.GeoDownloadCallback callback) {
            this.base = base;
            this.callback = callback;
        }

        Sdk.GeoDownloadInfo info() {
            return info;
        }

        private void cancel() {
            canceled = true;
            Call c = call;
            if (c != null)
                c.cancel();
        }

        /**
         * Each file goes to name.tmp first and replaces name only when complete.
         */
        private void run() {
            File dir = AppContext.getAssetDir();
            String phase = FILES[0];
            long phaseSize = 0, phaseTotal = 0, doneSize = 0;
            Error<GeoDownloadErrorReason> error = null;
            try {
                if (base == null)
                    throw new IllegalStateException("no " + URL_KEY + " set");
                for (String name : FILES) {
                    phase = name;
                    phaseSize = 0;
                    phaseTotal = 0;
                    call = client.newCall(new Request.Builder().url(base.replaceAll("/+$", "") + "/" + name).build());
                    if (canceled)
                        call.cancel();
                    File tmp = new File(dir, name + ".tmp");
                    try (Response resp = call.execute()) {
                        if (!resp.isSuccessful())
                            throw new IllegalStateException(name + ": HTTP " + resp.code());
                        phaseTotal = resp.body().contentLength();
                        report(false, phase, 0, phaseTotal, doneSize, null);
                        try (InputStream in = resp.body().byteStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                            byte[] buf = new byte[65536];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                out.write(buf, 0, n);
                                phaseSize += n;
                                report(false, phase, phaseSize, phaseTotal, doneSize, null);
                            }
                        }
                    }
                    if (!tmp.renameTo(new File(dir, name)))
                        throw new IOException("rename " + tmp);
                    doneSize += phaseSize;
                }
            } catch (IOException ex) {
                error = new Error<>(canceled ? GeoDownloadErrorReason.Canceled : GeoDownloadErrorReason.Network, ex.toString());
            } catch (RuntimeException ex) {
                error = new Error<>(GeoDownloadErrorReason.Other, ex.getMessage());
            }
            if (error != null)
                Log.e(TAG, "download " + phase + ": " + error);
            report(true, phase, phaseSize, phaseTotal, doneSize - (error == null ? phaseSize : 0), error);
        }

        /**
         * allSize and allTotal count the finished files and the current one; a file whose length
         * the server does not tell counts with what has arrived.
         */
        private void report(boolean isDone, String phase, long size, long total, long doneSize,
                            Error<GeoDownloadErrorReason> error) {
            Sdk.GeoDownloadInfo next = new Sdk.GeoDownloadInfo(isDone, phase, size, total,
                    doneSize + size, doneSize + Math.max(total, size), error);
            Sdk.queue.post(() -> update(next));
        }

        private void update(Sdk.GeoDownloadInfo next) {
            info = next;
            if (callback != null)
                notify(callback, next);
            for (Sdk.GeoDownloadCallback cb : callbacks.toArray(new Sdk.GeoDownloadCallback[0]))
                notify(cb, next);
        }

        private void notify(Sdk.GeoDownloadCallback cb, Sdk.GeoDownloadInfo next) {
            try {
                cb.onUpdate(next);
            } catch (Exception ex) {
                Log.e(TAG, "notify exception", ex);
            }
        }
    }
}
