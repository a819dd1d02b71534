/*
 * Posts the username as a form field to usage and reads a string reply.
 */
package WebService;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UsageApi {
    @FormUrlEncoded
    @POST("usage")
    Call<String> report(@Field("username") String username);
}
