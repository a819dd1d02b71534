/*
 * Retrofit GET on servers, sending the ip as a query and reading a list of country servers.
 */
package WebService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ServerListService {
    @GET("servers")
    Call<ArrayList<WebService.country.Server>> getServers(@Query("ip") String ip);
}
