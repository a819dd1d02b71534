// Stand-in for the OpenConnect engine's management thread: only its shared flag.
package cisco.ciscotype.core;

public class OpenConnectManagementThread {

    public static boolean isDisconnectAuto;

    private OpenConnectManagementThread() {
    }
}
