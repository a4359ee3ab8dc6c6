package cc.evrofen.sdk;

import cc.evrofen.common.Log;
import cc.evrofen.tracing.TracingSystem;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What the three HTTP schedules share: each request gets an id, runs on okhttp through the proxy
 * its schedule picks, and answers its callback exactly once: with the response, with an error, or
 * with the reason given to cancel. Failures found before sending are answered on Sdk.queue, so the
 * caller always has the id first.
 */
abstract class HttpSchedule {
    private static final String TAG = "Sfox.Http";
    private static final OkHttpClient client = new OkHttpClient();

    private final HashMap<Integer, Pending> pending = new HashMap<>();
    private int idCounter = 0;

    private static class Pending {
        final Call call;
        final Sdk.SendHttpCallback callback;
        final long tsStart;

        Pending(Call call, Sdk.SendHttpCallback callback, long tsStart) {
            this.call = call;
            this.callback = callback;
            this.tsStart = tsStart;
        }
    }

    /**
     * maxTimeInSeconds bounds the whole call; timeoutInMs, when above 0, each connect, read and
     * write.
     */
    int start(Request request, Proxy proxy, double maxTimeInSeconds, long timeoutInMs, Sdk.SendHttpCallback cb) {
        OkHttpClient.Builder builder = client.newBuilder().proxy(proxy)
                .callTimeout((long) (maxTimeInSeconds * 1000), TimeUnit.MILLISECONDS);
        if (timeoutInMs > 0)
            builder.connectTimeout(timeoutInMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutInMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutInMs, TimeUnit.MILLISECONDS);
        Call call = builder.build().newCall(request);
        int id;
        synchronized (this) {
            id = ++idCounter;
            pending.put(id, new Pending(call, cb, System.currentTimeMillis()));
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Sdk.HttpErrorReason reason = Sdk.HttpErrorReason.Io;
                if (e instanceof InterruptedIOException)
                    reason = Sdk.HttpErrorReason.Timeout;
                else if (e instanceof ConnectException && proxy != Proxy.NO_PROXY)
                    reason = Sdk.HttpErrorReason.HttpProxyServer;
                finish(id, null, new Error<>(reason, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!finish(id, response, null))
                    response.close();
            }
        });
        return id;
    }

    int fail(Sdk.HttpErrorReason reason, String message, Sdk.SendHttpCallback cb) {
        Log.i(TAG, "request refused: " + reason + ": " + message);
        synchronized (this) {
            Sdk.queue.post(() -> notify(cb, 0, null, new Error<>(reason, message)));
            return ++idCounter;
        }
    }

    /**
     * False when the id is unknown or its answer already went out.
     */
    boolean cancel(int id, String reason) {
        Pending req;
        synchronized (this) {
            req = pending.remove(id);
        }
        if (req == null)
            return false;
        req.call.cancel();
        notify(req.callback, elapsed(req), null, new Error<>(Sdk.HttpErrorReason.Internal, reason));
        return true;
    }

    private boolean finish(int id, Response response, Error<Sdk.HttpErrorReason> error) {
        Pending req;
        synchronized (this) {
            req = pending.remove(id);
        }
        if (req == null)
            return false;
        notify(req.callback, elapsed(req), response, error);
        return true;
    }

    private static double elapsed(Pending req) {
        return (System.currentTimeMillis() - req.tsStart) / 1000.0;
    }

    private static void notify(Sdk.SendHttpCallback cb, double time, Response response, Error<Sdk.HttpErrorReason> error) {
        try {
            cb.onResult(time, response, error);
        } catch (Exception ex) {
            Log.e(TAG, "notify result exception", ex);
            TracingSystem.logException("Sdk.sendHttp.onResult", null, ex);
        }
    }
}
