// Stand-in for the OpenVPN engine's management handle of a running connection.
package de.blinkt.openvpn.core;

public class OpenVPNManagement {

    private final OpenVPNService service;

    OpenVPNManagement(OpenVPNService service) {
        this.service = service;
    }

    // Stops the connection; returns whether it was still running.
    public boolean stopVPN(boolean replaceConnection) {
        return service.stopConnection(this);
    }
}
