/*
 * Gives the current time shifted by an adjustable offset in seconds.
 */
package cc.evrofen.agent;

import cc.evrofen.common.Instant;

class ClockOffset {
    double offsetSeconds = 0;

    Instant currentInstant() {
        return Instant.now().plusMillis((long) (offsetSeconds * 1000.0));
    }
}
