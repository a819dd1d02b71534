/*
 * Posts the device id and an integer version as form fields to report and reads an integer reply.
 */
package WebService.report;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ConnectionReportApi {
    @FormUrlEncoded
    @POST("report")
    Call<Integer> report(@Field("deviceId") String deviceId, @Field("version") int version);
}
