/*
 * Wraps another miner request callback so each result is handed to the shared Sdk queue instead of
 * running on the calling thread.
 */
package cc.evrofen.sdk;

class PostedMinerRequestCallback implements Sdk.MinerRequestCallback {
    Sdk.MinerRequestCallback callback;

    public void onResult(double timeInSeconds, String text,
                         Error<Sdk.MinerRequestErrorReason> error) {
        Sdk.queue.post(() -> callback.onResult(timeInSeconds, text, error));
    }
}
