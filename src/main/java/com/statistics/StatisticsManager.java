/*
 * A singleton registry that fans calls out. AddStatisticsObj adds each backend once, and every
 * static method wraps its arguments in a Call lambda that each applies to the registered backends
 * in registration order. Calls made before any backend is registered go nowhere and are not
 * queued. The plain list is iterated directly, so registering a backend from inside a backend call
 * would throw ConcurrentModificationException.
 */
package com.statistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fans each analytics call out to every registered backend. The game's scripts call the static
 * methods.
 */
public class StatisticsManager {
    /**
     * Created lazily on the first getInstance, without locking.
     */
    private static StatisticsManager sInstance;
    private final List<StatisticsInterface> mStatisticsObjs = new ArrayList<>();

    public static StatisticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new StatisticsManager();
        }
        return sInstance;
    }

    public void AddStatisticsObj(StatisticsInterface obj) {
        // contains compares with equals, so adding the same backend twice still delivers each call
        // to it only once.
        if (!mStatisticsObjs.contains(obj)) {
            mStatisticsObjs.add(obj);
        }
    }

    /**
     * Each static method only supplies the lambda for its interface method, so the loop over
     * backends exists in one place.
     */
    private interface Call {
        void on(StatisticsInterface obj);
    }

    private static void each(Call call) {
        // An exception thrown by one backend stops the loop, and the backends after it miss that
        // call.
        for (StatisticsInterface obj : getInstance().mStatisticsObjs) {
            call.on(obj);
        }
    }

    public static void sendEvent(String event) {
        each(obj -> obj.sendEvent(event));
    }

    public static void sendArgsEvent(String event) {
        each(obj -> obj.sendArgsEvent(event));
    }

    public static void sendArgsCounterEvent(String event, int counter) {
        each(obj -> obj.sendArgsCounterEvent(event, counter));
    }

    public static void sendArgsEventByMap(String event, Map<String, Object> argsMap) {
        each(obj -> obj.sendArgsEventByMap(event, argsMap));
    }

    public static void appendArg(String key, String value) {
        each(obj -> obj.appendArg(key, value));
    }

    public static void clearArgs() {
        each(StatisticsInterface::clearArgs);
    }

    public static void onPageStart(String pageName) {
        each(obj -> obj.onPageStart(pageName));
    }

    public static void onPageEnd(String pageName) {
        each(obj -> obj.onPageEnd(pageName));
    }

    public static void accountReister() {
        each(StatisticsInterface::accountReister);
    }

    public static void pay() {
        each(StatisticsInterface::pay);
    }

    public static void startLevel(String level) {
        each(obj -> obj.startLevel(level));
    }

    public static void finishLevel(String level) {
        each(obj -> obj.finishLevel(level));
    }

    public static void failLevel(String level) {
        each(obj -> obj.failLevel(level));
    }

    public static void use(String item, int number, int price) {
        each(obj -> obj.use(item, number, price));
    }
}
