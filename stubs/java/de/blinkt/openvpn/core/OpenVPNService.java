// Stand-in for the OpenVPN engine's VPN service: no tunnel is made; a start connects
// when the config names a remote and credentials are given, and the outcome is broadcast.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Unlike the OpenVPN engine, this stub contacts no server, so any non-empty credentials count as
 * connected.
 */
public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    public static final String EXTRA_CONFIG = "de.blinkt.openvpn.CONFIG";
    public static final String EXTRA_USERNAME = "de.blinkt.openvpn.USERNAME";
    public static final String EXTRA_PASSWORD = "de.blinkt.openvpn.PASSWORD";

    private final IBinder binder = new LocalBinder();
    private OpenVPNManagement management;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String config = intent == null ? null : intent.getStringExtra(EXTRA_CONFIG);
        String username = intent == null ? null : intent.getStringExtra(EXTRA_USERNAME);
        String password = intent == null ? null : intent.getStringExtra(EXTRA_PASSWORD);
        if (hasRemote(config) && !isEmpty(username) && !isEmpty(password)) {
            management = new OpenVPNManagement(this);
            broadcastStatus("LEVEL_CONNECTED");
        } else {
            management = null;
            broadcastStatus("LEVEL_NOTCONNECTED");
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public OpenVPNManagement getManagement() {
        return management;
    }

    boolean stopConnection(OpenVPNManagement running) {
        if (management == null || management != running) {
            return false;
        }
        management = null;
        broadcastStatus("LEVEL_NOTCONNECTED");
        return true;
    }

    private void broadcastStatus(String status) {
        sendBroadcast(new Intent("MESSAGE").putExtra("Status", status));
    }

    private static boolean hasRemote(String config) {
        if (config == null) {
            return false;
        }
        for (String line : config.split("\n")) {
            // A remote separated from its host by a tab is missed here, although OpenVPN's config
            // parser splits on any whitespace.
            if (line.trim().startsWith("remote ")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public class LocalBinder extends Binder {

        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }
}
