package cc.evrofen.tracing;

import cc.evrofen.common.Log;
import cc.evrofen.common.Worker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Events, exceptions and spans, written to the log through the background Worker. Nothing is sent
 * anywhere else.
 */
public class TracingSystem {
    private static final String TAG = "Tracing";

    public static void logEvent(String name, Map<String, Object> params) {
        String text = name + (params != null ? " " + params : "");
        Worker.post(() -> Log.i(TAG, text));
    }

    public static void logException(String where, Map<String, Object> params, Throwable e) {
        String text = where + (params != null ? " " + params : "");
        Worker.post(() -> Log.e(TAG, text, e));
    }

    public static void logException(String where, Throwable e) {
        logException(where, null, e);
    }

    public static Span createSpan(String name) {
        return new Span(name);
    }

    /**
     * A timed operation with values and counters; stop logs it once with its duration.
     */
    public static class Span {
        private final String name;
        private final Map<String, Object> values = new LinkedHashMap<>();
        private long startMs;
        private boolean stopped;

        Span(String name) {
            this.name = name;
        }

        public synchronized void start() {
            startMs = System.currentTimeMillis();
        }

        public synchronized void setValue(String key, String value) {
            values.put(key, value);
        }

        public synchronized void incrementMetric(String key, long count) {
            Object old = values.get(key);
            values.put(key, (old instanceof Long ? (Long) old : 0L) + count);
        }

        public synchronized void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            values.put("durationMs", System.currentTimeMillis() - startMs);
            logEvent("Span " + name, new LinkedHashMap<>(values));
        }
    }
}
