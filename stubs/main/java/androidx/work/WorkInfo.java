// Stand-in for androidx.work.WorkInfo (androidx.work): the state of one enqueued work request.
package androidx.work;

import java.util.Set;
import java.util.UUID;

public final class WorkInfo {
    /**
     * BLOCKED and CANCELLED are absent here, though androidx's WorkInfo.State has both.
     */
    public enum State { ENQUEUED, RUNNING, SUCCEEDED, FAILED }

    private final UUID id;
    private final State state;
    private final Set<String> tags;

    WorkInfo(UUID id, State state, Set<String> tags) {
        this.id = id;
        this.state = state;
        this.tags = tags;
    }

    public State getState() {
        return state;
    }

    public Set<String> getTags() {
        return tags;
    }
}
