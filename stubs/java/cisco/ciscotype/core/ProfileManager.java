// Stand-in for the OpenConnect engine's profile store: profiles kept in memory by UUID.
package cisco.ciscotype.core;

import android.content.Context;

import cisco.ciscotype.a_2;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {

    private static final Map<String, a_2> profiles = new HashMap<>();

    private ProfileManager() {
    }

    public static void init(Context context) {
    }

    public static synchronized a_2 create(String host) {
        a_2 profile = new a_2(host);
        profiles.put(profile.b(), profile);
        return profile;
    }

    public static synchronized a_2 get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }
}
