// Stand-in for androidx.work.WorkerParameters (androidx.work).
package androidx.work;

import java.util.UUID;

/**
 * Carries only the request id, unlike androidx's class.
 */
public final class WorkerParameters {
    private final UUID id;

    WorkerParameters(UUID id) {
        this.id = id;
    }
}
