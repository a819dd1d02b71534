/*
 * GET on profile with the type as query, parsed into a Profile.
 */
package WebService.profile;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ProfileService {
    @GET("profile")
    Call<Profile> getProfile(@Query("type") String type);
}
