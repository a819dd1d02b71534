/*
 * Base for app tests: one API server kept in a static field and started on first use. Before each
 * test the server data and received reports are reset, the presenter and App statics and the
 * server caches are cleared, and Host hosts the services again; after each test it waits until the
 * server has gone quiet. Subclasses call launch to build MainActivity and find the home fragment,
 * and use api, buttonShows and waitFor to set the server data and wait on the screen.
 */
package com.drarilia.tornadovpn.free;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import app.vpn.main.MainPresenter;
import host.Host;
import ui.HomeFragment;
import ui.MainActivity;

/**
 * The app as the program joins it: Robolectric creates App, the API stand-in answers through the
 * proxy setting, and each test starts as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static ApiServer server;

    protected App app;
    protected MainActivity activity;
    protected HomeFragment home;

    @BeforeClass
    public static void startServer() throws Exception {
        // Later test classes reuse the running server instead of opening a second one.
        if (server == null) {
            server = new ApiServer("stubs/api-data.json");
            server.start();
        }
    }

    @Before
    public void freshProcess() throws Exception {
        // App's start-up requests are already on their way: the server never sees the data half-filled
        JsonObject fresh = new ApiServer("stubs/api-data.json").data;
        // Emptied and refilled in place under the lock of server.data, so anything holding this
        // JsonObject sees the fresh data.
        synchronized (server.data) {
            server.data.entrySet().clear();
            for (Map.Entry<String, JsonElement> entry : fresh.entrySet()) {
                server.data.add(entry.getKey(), entry.getValue());
            }
        }
        // The lists stay, but their entries go, so each test counts only its own reports.
        for (List<Map<String, String>> reports : server.received.values()) {
            reports.clear();
        }
        // Statics outlive a test within one JVM, so they are set back to their start values here.
        MainPresenter.connectionState = 0;
        MainPresenter.fastRetry = false;
        App.vpnConnected = null;
        cache.ServerCache.serverList = null;
        cache.ServerCache.serverDetails = null;
        cache.ServerCache.profile = null;
        app = App.getInstance();
        // hostServices also clears Host's service map, so the services from the last test are not
        // reused.
        Host.hostServices(RuntimeEnvironment.getApplication());
    }

    // A request still on its way would answer into the next test, which a new process never sees
    @After
    public void letRequestsLand() {
        // Waits up to 5000 ms until quietFor(300) holds, turning the looper in between.
        waitFor(5000, () -> server.quietFor(300));
    }

    protected void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // home is set only here, so buttonShows needs launch first.
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_activity_main);
    }

    protected JsonObject api() {
        return server.data.getAsJsonObject("api");
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected boolean buttonShows(int id) {
        // Compares against the app's string for that resource id.
        return home.getButtonText().equals(string(id));
    }

    protected boolean waitFor(long millis, java.util.function.BooleanSupplier condition) {
        // Uses Host's loop, so waiting also delivers started services and turns the looper.
        return Host.runUntil(millis, condition);
    }

    /**
     * Depth first, the first match wins; null when no TextView has exactly that text.
     */
    protected static View findByText(View view, String text) {
        // contentEquals compares the characters, so styled text with the same characters matches
        // too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View content(Dialog dialog) {
        // The decor view holds the dialog's whole view tree, ready for findByText.
        return dialog.getWindow().getDecorView();
    }
}
