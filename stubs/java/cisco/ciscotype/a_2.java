// Stand-in for the OpenConnect engine's VPN profile: a host and a random UUID.
package cisco.ciscotype;

import java.util.UUID;

public class a_2 {

    private final String host;
    private final String uuid;

    public a_2(String host) {
        this.host = host;
        this.uuid = UUID.randomUUID().toString();
    }

    public String getHost() {
        return host;
    }

    public String b() {
        return uuid;
    }
}
