/*
 * One connectable server as the API lists it: priority, config text, host, login and password, and
 * the city and flag shown for it. The constructor copies each argument into its public field.
 */
package WebService.country;

public class Server {
    public int priority;
    public String config;
    public String host;
    public String username;
    public String password;
    public String cityName;
    public String flagUrl;

    public Server(int priority, String config, String host, String username, String password, String cityName, String flagUrl) {
        this.priority = priority;
        this.config = config;
        this.host = host;
        this.username = username;
        this.password = password;
        this.cityName = cityName;
        this.flagUrl = flagUrl;
    }
}
