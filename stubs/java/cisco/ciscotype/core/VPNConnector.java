// Stand-in for the OpenConnect engine's service connector: binds to the VPN service
// and passes every state change to onUpdate.
package cisco.ciscotype.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {

    public OpenVpnService service;

    private final Context context;
    private final ServiceConnection connection;
    private boolean stopped;

    public VPNConnector(Context context, boolean unused) {
        this.context = context;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (stopped || !(binder instanceof OpenVpnService.LocalBinder)) {
                    return;
                }
                service = ((OpenVpnService.LocalBinder) binder).getService();
                service.addListener(VPNConnector.this);
                onUpdate(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stop() {
        stopped = true;
        if (service != null) {
            service.removeListener(this);
        }
    }

    public void unbind() {
        context.unbindService(connection);
    }
}
