/*
 * Posts the feedback text as a form field and reads an integer reply.
 */
package WebService.feedback;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FeedbackApi {
    @FormUrlEncoded
    @POST("feedback")
    Call<Integer> send(@Field("feedback") String feedback);
}
