/*
 * Contract for one analytics backend. Every method returns nothing, so StatisticsManager can
 * forward each call to every backend without having to combine results.
 */
package com.statistics;

import java.util.Map;

/**
 * An analytics backend; StatisticsManager hands every call to each registered one.
 */
public interface StatisticsInterface {
    void sendEvent(String event);

    void sendArgsEvent(String event);

    void sendArgsCounterEvent(String event, int counter);

    void sendArgsEventByMap(String event, Map<String, Object> argsMap);

    void appendArg(String key, String value);

    void clearArgs();

    void onPageStart(String pageName);

    void onPageEnd(String pageName);

    void accountReister();

    void pay();

    void startLevel(String level);

    void finishLevel(String level);

    void failLevel(String level);

    void use(String item, int number, int price);
}
