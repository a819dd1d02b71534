/*
 * Receives a built Retrofit to create API interfaces from.
 */
package callbacks;

import retrofit2.Retrofit;

public interface ServiceCallback {
    void onRetrofitReady(Retrofit retrofit);
}
