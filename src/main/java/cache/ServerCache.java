package cache;

import java.util.ArrayList;

/**
 * What App.initialize loads ahead of the first connect; App.requestProfile hands it on once.
 * A region choice empties it.
 */
public class ServerCache {
    public static ArrayList<WebService.country.Server> serverList;
    public static WebService.server.ServerDetails serverDetails;
    public static WebService.profile.Profile profile;
}
