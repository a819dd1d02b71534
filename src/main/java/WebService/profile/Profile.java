/*
 * A connection profile as Gson reads it: host, config, credentials, flag and city.
 */
package WebService.profile;

public class Profile {
    public String host;
    public String config;
    public String username;
    public String password;
    public String flagUrl;
    public String cityName;
}
