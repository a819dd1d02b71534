/*
 * Receives the list of country servers once loaded.
 */
package callbacks;

import java.util.ArrayList;

public interface ServerListCallback {
    void onServersLoaded(ArrayList<WebService.country.Server> servers);
}
