/*
 * GET on server with the integer id as query, parsed into ServerDetails.
 */
package WebService.server;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ServerService {
    @GET("server")
    Call<ServerDetails> getServer(@Query("id") int id);
}
