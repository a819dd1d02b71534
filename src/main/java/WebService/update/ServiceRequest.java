/*
 * GET on update with the package name as query, parsed into UpdateInfo.
 */
package WebService.update;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ServiceRequest {
    @GET("update")
    Call<UpdateInfo> getUpdateInfo(@Query("package") String packageName);
}
