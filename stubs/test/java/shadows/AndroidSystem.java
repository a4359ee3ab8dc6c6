// Does Android's own part that Robolectric only records: starting and binding the app's services
// (startService / startForegroundService intents are delivered to onStartCommand, binds get the
// binder onBind answers; each service is created once, as on a device), and the installer's part
// of putting the tun2socks program into the app's native library directory.
package shadows;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class AndroidSystem {
    private static Application app;
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static int startId;

    /** The running instance of the service the intent names, created on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Intent intent) {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
        }
        ComponentName name = intent.getComponent();
        Service service = services.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                service = Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(name, service);
        }
        return (T) service;
    }

    /**
     * Destroys every service, as when the app's process ends. The agent's tunnel stops on its own
     * queue; that is waited for, so that none of its work runs into the next test.
     */
    public static synchronized void destroyAll() throws InterruptedException {
        for (Service service : services.values()) {
            service.onDestroy();
            for (int i = 0; i < 500 && service instanceof cc.evrofen.agent.VpnService
                    && ((cc.evrofen.agent.VpnService) service).vpnStatus() != cc.evrofen.mode.VpnStatus.Off; i++) {
                Thread.sleep(10);
            }
        }
        services.clear();
    }

    /** Delivers the starts the app asked for since the last call. */
    public static void deliverStarts() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service(intent).onStartCommand(intent, 0, ++startId);
        }
    }

    /** The binder a bindService with this intent gets. */
    public static IBinder bind(Intent intent) {
        return service(intent).onBind(intent);
    }

    /** Every later bindService of the app gets the binder the service answers for this intent. */
    public static void serveBinds(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), bind(intent));
    }

    /** Puts the tun2socks program the build made where Tun2SocksProcess looks for it. */
    public static void installTun2socks() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        File dir = new File(application.getFilesDir().getParentFile(), "lib");
        dir.mkdirs();
        application.getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
        Path program = dir.toPath().resolve("libtun2socks.so");
        Files.copy(Path.of(System.getProperty("tun2socks.program")), program, StandardCopyOption.REPLACE_EXISTING);
        program.toFile().setExecutable(true);
    }
}
