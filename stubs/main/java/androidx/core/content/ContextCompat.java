// Stand-in for androidx.core.content.ContextCompat (androidx.core, not served as a jar): only
// startForegroundService, which the VPN client SDK calls.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
