package cache;

import java.util.ArrayList;

/**
 * What App.initialize loads ahead of the first connect, for the address selected then (selection);
 * App.requestProfile hands it on once, while that address is still the selected one.
 */
public class ServerCache {
    public static String selection;
    public static ArrayList<WebService.country.Server> serverList;
    public static WebService.server.ServerDetails serverDetails;
    public static WebService.profile.Profile profile;
}
