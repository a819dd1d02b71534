/*
 * GET on json, with the reply parsed into an IpInfo.
 */
package WebService.ip;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IpService {
    @GET("json")
    Call<IpInfo> getIpInfo();
}
