/*
 * Immutable span in milliseconds; between subtracts start from end, so an end earlier than start
 * gives a negative span.
 */
package cc.evrofen.common;

public class Duration {
    private final long millis;

    private Duration(long millis) {
        this.millis = millis;
    }

    public static Duration between(Instant start, Instant end) {
        return new Duration(end.getMillis() - start.getMillis());
    }

    public long toMillis() {
        return millis;
    }
}
