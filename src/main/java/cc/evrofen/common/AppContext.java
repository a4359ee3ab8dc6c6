package cc.evrofen.common;

import android.content.Context;

import java.io.File;

/**
 * The application context the SDK and the agent share. Both call init, each with its own name;
 * the data directory does not depend on that name, so both sides find the same protect_path.
 */
public class AppContext {
    private static Context context;

    public static void init(Context ctx, String name, int wk, short flags) {
        AppContext.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static String packageName() {
        return context.getPackageName();
    }

    public static File dataDir() {
        return dir("evrofen");
    }

    /** Where the v2ray core reads its geo data files. */
    public static File getAssetDir() {
        return dir("evrofen/assets");
    }

    /** Resource files handed to the native proxy. */
    public static File getResourceDir() {
        return dir("evrofen/resources");
    }

    private static File dir(String path) {
        File dir = new File(context.getFilesDir(), path);
        dir.mkdirs();
        return dir;
    }
}
