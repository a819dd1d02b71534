// Stand-in for the OpenVPN engine's start helper: hands the profile to the VPN service.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;

public class a_2 {

    private a_2() {
    }

    public static void a(Context context, String config, String username, String password) throws RemoteException {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_CONFIG, config);
        intent.putExtra(OpenVPNService.EXTRA_USERNAME, username);
        intent.putExtra(OpenVPNService.EXTRA_PASSWORD, password);
        context.startService(intent);
    }
}
