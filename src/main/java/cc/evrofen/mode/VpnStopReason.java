package cc.evrofen.mode;

import android.os.Bundle;

/**
 * Why a tunnel stopped or failed to start.
 */
public class VpnStopReason {
    public enum Type {
        User,
        Revoke,
        Timeout,
        Internal,
        Unknown
    }

    public final Type reason;
    public final String msg;

    public VpnStopReason(Type reason, String msg) {
        this.reason = reason;
        this.msg = msg;
    }

    public static VpnStopReason user(String msg) {
        return new VpnStopReason(Type.User, msg);
    }

    public static VpnStopReason revoke(String msg) {
        return new VpnStopReason(Type.Revoke, msg);
    }

    public static VpnStopReason timeout(String msg) {
        return new VpnStopReason(Type.Timeout, msg);
    }

    public static VpnStopReason internal(String msg) {
        return new VpnStopReason(Type.Internal, msg);
    }

    public static VpnStopReason unknownReason(String msg) {
        return new VpnStopReason(Type.Unknown, msg);
    }

    public void setupBundle(Bundle bundle) {
        bundle.putString("reason", reason.name());
        bundle.putString("msg", msg);
    }

    /**
     * Null for a null Bundle or one without a reason; a reason this side does not know is Unknown.
     */
    public static VpnStopReason fromBundle(Bundle bundle) {
        if (bundle == null || bundle.getString("reason") == null) {
            return null;
        }
        Type type;
        try {
            type = Type.valueOf(bundle.getString("reason"));
        } catch (IllegalArgumentException e) {
            type = Type.Unknown;
        }
        return new VpnStopReason(type, bundle.getString("msg"));
    }

    @Override
    public String toString() {
        return reason + (msg != null ? "(" + msg + ")" : "");
    }
}
