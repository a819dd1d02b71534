/*
 * Starts a local API server from stubs/api-data.json, then runs this class under JUnit so
 * Robolectric creates the application and builds MainActivity. It turns the main looper for about
 * three seconds, prints the home button's text and enabled state, the connection state, region and
 * personal IP, and writes the decor view as a PNG to target/main-screen.png. main turns the JUnit
 * result into the exit code.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drarilia.tornadovpn.free.App;
import com.drarilia.tornadovpn.free.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import apiserver.ApiServer;
import app.vpn.main.MainPresenter;
import ui.HomeFragment;
import ui.MainActivity;

/**
 * README's start command: starts the API stand-in, lets Robolectric create the App and launch
 * MainActivity, turns the main looper a few seconds, prints the main screen and saves a
 * screenshot of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static ApiServer server;

    public static void main(String[] args) {
        // runClasses runs startServer first, then showMainScreen.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only when every test passed, otherwise 1, so a shell can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Before Robolectric creates the App, whose onCreate asks for the personal IP
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer("stubs/api-data.json");
        System.out.println("API stand-in on port " + server.start());
    }

    @Test
    public void showMainScreen() throws Exception {
        // Services are hosted before the activity is built, so binds made while it starts find
        // their service.
        Host.hostServices(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Turns the looper for about three seconds of real time, letting replies from the server
        // land before the screen is read.
        Host.run(3000);

        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_activity_main);
        System.out.println("Main screen: button \"" + home.getButtonText() + "\" (enabled " + activity.findViewById(R.id.btn_connect_home).isEnabled()
                + "), connection state " + MainPresenter.connectionState + ", region " + App.getInstance().getSelectedServer().name
                + ", personal IP " + App.getInstance().getPersonalIpInfo().ip);

        View root = activity.getWindow().getDecorView();
        // createBitmap needs a width and height above zero, so the decor view must already have
        // been laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        server.stop();
    }
}
