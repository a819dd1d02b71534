/*
 * Receives one server's details once they have loaded.
 */
package callbacks;

public interface ServerDetailsCallback {
    void onServerLoaded(WebService.server.ServerDetails server);
}
