package cc.evrofen.mode;

/**
 * Bytes sent (tx) and received (rx). Gson reads and writes it as {"tx":..,"rx":..}.
 */
public class Traffic {
    public static final Traffic ZERO = new Traffic();

    public final long tx;
    public final long rx;

    public Traffic() {
        this(0, 0);
    }

    public Traffic(long tx, long rx) {
        this.tx = tx;
        this.rx = rx;
    }

    public long sum() {
        return tx + rx;
    }

    public Traffic add(Traffic other) {
        return new Traffic(tx + other.tx, rx + other.rx);
    }

    /**
     * this - other, for counters that may have restarted: where a counter went below other, the
     * whole new count is taken instead of a negative difference.
     */
    public Traffic protectSub(Traffic other) {
        return new Traffic(tx >= other.tx ? tx - other.tx : tx, rx >= other.rx ? rx - other.rx : rx);
    }

    @Override
    public String toString() {
        return "Traffic{tx=" + tx + ", rx=" + rx + '}';
    }
}
