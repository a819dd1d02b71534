// Stand-in for the OpenVPN engine's profile bookkeeping: marking the connected
// profile as disconnected is a no-op here, as this stand-in keeps no profiles.
package de.blinkt.openvpn.core;

import android.content.Context;

public class k_2 {

    private k_2() {
    }

    public static void a(Context context) {
    }
}
