package cc.evrofen.sdk;

/**
 * A failure reported to a callback: a reason from the operation's enum and a message.
 */
public class Error<T> {
    public final T reason;
    public final String message;

    public Error(T reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        return reason + ": " + message;
    }
}
