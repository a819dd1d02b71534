/*
 * Dagger component that injects App from the providers of AppModule.
 */
package components;

import com.drarilia.tornadovpn.free.App;

import dagger.Component;
import modules.AppModule;

@Component(modules = AppModule.class)
public interface AppComponent {
    void inject(App app);
}
