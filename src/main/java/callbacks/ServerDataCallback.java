/*
 * Three separate results, a profile, one server's details and a server list, each with its own
 * method.
 */
package callbacks;

import java.util.ArrayList;

public interface ServerDataCallback {
    void onProfileLoaded(WebService.profile.Profile profile);

    void onServerLoaded(WebService.server.ServerDetails server);

    void onServerListLoaded(ArrayList<WebService.country.Server> servers);
}
