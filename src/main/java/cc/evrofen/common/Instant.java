/*
 * Immutable epoch-millisecond point: arithmetic returns new instances, and comparisons are strict,
 * so equal instants are neither before nor after each other.
 */
package cc.evrofen.common;

/**
 * A point in time as epoch milliseconds.
 */
public class Instant {
    private final long millis;

    public Instant(long millis) {
        this.millis = millis;
    }

    public static Instant now() {
        return new Instant(System.currentTimeMillis());
    }

    public Instant plusMillis(long ms) {
        return new Instant(millis + ms);
    }

    /**
     * Seconds scale by 1000, so plusSeconds(3) equals plusMillis(3000).
     */
    public Instant plusSeconds(long seconds) {
        return new Instant(millis + seconds * 1000);
    }

    public long getMillis() {
        return millis;
    }

    public boolean isBefore(Instant other) {
        return millis < other.millis;
    }

    public boolean isAfter(Instant other) {
        return millis > other.millis;
    }

    @Override
    public String toString() {
        // Formats through java.time, giving ISO-8601 text in UTC.
        return java.time.Instant.ofEpochMilli(millis).toString();
    }
}
