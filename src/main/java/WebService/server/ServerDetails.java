/*
 * One server's connection data: host, config and credentials are private and only read through
 * getters, so no code here sets them; Gson fills private fields by reflection. Flag and city stay
 * public.
 */
package WebService.server;

public class ServerDetails {
    private String host;
    private String config;
    private String username;
    private String password;
    public String flagUrl;
    public String cityName;

    public String getHost() {
        return host;
    }

    public String getConfig() {
        return config;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
