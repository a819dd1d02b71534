/*
 * GET on regions with no parameters, parsed into a list of Region.
 */
package WebService.region;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RegionService {
    @GET("regions")
    Call<ArrayList<Region>> getRegions();
}
