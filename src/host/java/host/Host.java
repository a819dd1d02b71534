package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does for the app under Robolectric: it runs the stand-in VPN services of
 * stubs/ (binding hands out their binders, a started intent reaches their onStartCommand) and
 * turns the main looper while real threads and the API stand-in answer.
 */
public final class Host {

    private static final Map<String, Service> services = new HashMap<>();

    private Host() {
    }

    // The user has allowed the app's VPN, as a device remembers it. Frames come with the looper's
    // clock: else each frame of a running animation moves the clock on, past any timeout pending.
    public static void hostServices(Application app) {
        ShadowVpnService.setPrepareResult(null);
        ShadowChoreographer.setPaused(true);
        services.clear();
        host(app, de.blinkt.openvpn.core.OpenVPNService.class, de.blinkt.openvpn.core.OpenVPNService.START_SERVICE);
        host(app, cisco.ciscotype.core.OpenVpnService.class, null);
    }

    private static void host(Application app, Class<? extends Service> type, String bindAction) {
        Service service = Robolectric.setupService(type);
        services.put(type.getName(), service);
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type).setAction(bindAction),
                new ComponentName(app, type), service.onBind(null));
    }

    // Turns the main looper for about the given real time; the looper's clock runs ten times as fast
    public static void run(long millis) {
        runUntil(millis, null);
    }

    public static boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf((Application) org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Robolectric lists each bind as a start too; a bind has no extras, each start here has
                Service service = services.get(started.getComponent().getClassName());
                if (service != null && started.getExtras() != null) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition != null && condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
