/*
 * Dagger module that provides the App it was built with and a Retrofit that reads replies with
 * Gson.
 */
package modules;

import android.content.Context;

import com.drarilia.tornadovpn.free.App;

import dagger.Module;
import dagger.Provides;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class AppModule {
    private final App app;

    public AppModule(App app, Context context) {
        this.app = app;
    }

    @Provides
    App provideApp() {
        return app;
    }

    @Provides
    Retrofit provideRetrofit() {
        // A new Retrofit is built on each call from primaryApiUrl as it is at that moment; a slash
        // is appended because Retrofit requires a base URL that ends in one.
        return new Retrofit.Builder()
                .baseUrl(app.primaryApiUrl + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
