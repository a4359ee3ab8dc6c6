/*
 * Keeps a name-to-callback table for commands and runs the matching VpnService.CommandCallback on
 * request. Register, unregister and execute each assert that they run on the executor's thread,
 * which is what lets a plain HashMap go unlocked.
 */
package cc.evrofen.agent;

import android.os.Bundle;

import java.util.HashMap;

import util.TaskExecutor;

class CommandRegistry {
    private final HashMap callbacks = new HashMap();
    private final TaskExecutor executor;

    CommandRegistry(TaskExecutor executor) {
        this.executor = executor;
    }

    Bundle execute(final String command, Bundle params) {
        assert executor.isCurrentThread();
        // An unknown name throws RuntimeException instead of returning null.
        VpnService.CommandCallback callback = (VpnService.CommandCallback) callbacks.get(command);
        if (callback == null) {
            throw new RuntimeException("command " + command + " not exist");
        }
        return callback.process(command, params);
    }

    void unregister(final String command) {
        assert executor.isCurrentThread();
        this.callbacks.remove(command);
    }

    void register(final String command, VpnService.CommandCallback callback) {
        assert this.executor.isCurrentThread();
        // A name can be bound only once; to replace a callback, unregister it first.
        if (this.callbacks.get(command) != null) {
            throw new RuntimeException("command " + command + " already exists");
        }
        this.callbacks.put(command, callback);
    }
}
