/*
 * Retrofit GET on country with the ISO code as query, reading the servers listed for it.
 */
package WebService.country;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CountryServerService {
    @GET("country")
    Call<ArrayList<Server>> getServers(@Query("iso") String iso);
}
