/*
 * Immutable rate pair that is written to and read back from a Bundle under the speedTx and speedRx
 * keys.
 */
package cc.evrofen.mode;

import android.os.Bundle;

/**
 * Bytes per second sent (tx) and received (rx).
 */
public class Speed {
    public static final Speed ZERO = new Speed(0, 0);

    public final long tx;
    public final long rx;

    public Speed(long tx, long rx) {
        this.tx = tx;
        this.rx = rx;
    }

    public Speed(Bundle bundle) {
        // Missing keys read as 0.
        this(bundle.getLong("speedTx"), bundle.getLong("speedRx"));
    }

    public void setupBundle(Bundle bundle) {
        bundle.putLong("speedTx", tx);
        bundle.putLong("speedRx", rx);
    }

    @Override
    public String toString() {
        return "Speed{tx=" + tx + ", rx=" + rx + '}';
    }
}
