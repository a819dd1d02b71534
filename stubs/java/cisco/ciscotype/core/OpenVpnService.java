// Stand-in for the OpenConnect engine's VPN service: no tunnel is made; a start connects
// when its profile has a host and credentials are given, and its connectors are told.
package cisco.ciscotype.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cisco.ciscotype.R;
import cisco.ciscotype.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the OpenConnect engine, which authenticates against the gateway and can fail on wrong
 * credentials, this stub accepts any non-empty username and password.
 */
public class OpenVpnService extends Service {

    public static final String EXTRA_UUID = "cisco.ciscotype.UUID";
    public static final String EXTRA_USERNAME = "cisco.ciscotype.USERNAME";
    public static final String EXTRA_USERPASS = "cisco.ciscotype.USERPASS";

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;

    private final IBinder binder = new LocalBinder();
    private final List<VPNConnector> listeners = new ArrayList<>();
    private int state = STATE_DISCONNECTED;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        a_2 profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        String username = intent == null ? null : intent.getStringExtra(EXTRA_USERNAME);
        String password = intent == null ? null : intent.getStringExtra(EXTRA_USERPASS);
        if (profile != null && !isEmpty(profile.getHost()) && !isEmpty(username) && !isEmpty(password)) {
            state = STATE_CONNECTED;
        } else {
            state = STATE_DISCONNECTED;
        }
        notifyListeners();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int getConnectionState() {
        return state;
    }

    public String getConnectionStateName() {
        return getString(state == STATE_CONNECTED ? R.string.state_connected : R.string.state_disconnected);
    }

    public void stopVPN() {
        state = STATE_DISCONNECTED;
        notifyListeners();
    }

    void addListener(VPNConnector listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(VPNConnector listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (VPNConnector listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public class LocalBinder extends Binder {

        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }
}
