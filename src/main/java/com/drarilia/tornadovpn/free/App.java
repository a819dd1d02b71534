/*
 * Sets up crash reporting, dependency injection, ads and two native libraries when the process
 * starts, then acts as a process-wide helper reached through getInstance(). Server data comes over
 * Retrofit from three API hosts tried in a fixed order. Each fetch method hands failures to
 * fetchServerByConnection, which moves to the next host. loadServerData picks which fetch to run
 * from the saved server IP, server id and connection type, and either passes the result to a
 * callback or parks it in cache.ServerCache for requestProfile to hand out later. Other state
 * lives in SharedPreferences files shared by pairs of save and get methods, and the UI helpers
 * need setActivity to have been called first.
 */
package com.drarilia.tornadovpn.free;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;

import cisco.ciscotype.core.FragCache;
import cisco.ciscotype.core.ProfileManager;

import callbacks.ConfirmDialogCallback;
import callbacks.DialogCallback;
import callbacks.OnItemClickListener;
import callbacks.OnRegionSelectedListener;
import callbacks.ProfileCallback;
import callbacks.ServerDataCallback;
import callbacks.ServerDetailsCallback;
import callbacks.ServerListCallback;
import callbacks.ServiceCallback;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import javax.inject.Inject;

/**
 * Most methods reach SharedPreferences through appContext, so they can only be called after
 * onCreate has set it.
 */
public class App extends Application {
    public static String notifyTag;
    public static long lastUpdateTime = 0;
    /**
     * Guard read by fetchPersonalIp and loadServerData: when it is true, both return without
     * sending any request. A null value counts as false.
     */
    public static Boolean isFetching = false;
    public static String currentUsername;
    public static Boolean vpnConnected;
    private final String tag = "App";
    /**
     * These three hosts form a fixed fallback chain of primary, then secondary, then tertiary.
     * loadServerList and fetchServerByConnection find the next host by comparing the current URL
     * with equals, so the three strings must stay distinct.
     */
    public final String primaryApiUrl = "https://api.service-one.example";
    public final String secondaryApiUrl = "https://api.service-two.example";
    public final String tertiaryApiUrl = "https://api.service-three.example";
    public Context appContext;
    /**
     * Filled by the Dagger component in onCreate. withRetrofit hands out this shared instance,
     * unlike buildRetrofit, which makes a new one on each call.
     */
    @Inject
    public Retrofit retrofit;
    /**
     * Injected App that onCreate copies into the static instance, so getInstance() returns
     * whatever the app module provides here.
     */
    @Inject
    public App application;
    private String filesDirPath;
    private static App instance;
    /**
     * The current activity, set from outside through setActivity. getFragment, showDialog and
     * shareApk use it, and replaceFragment does nothing while it is null. It is null until set.
     */
    private AppCompatActivity activity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics is set up before everything else, so it is already in place while the later
        // setup steps run.
        Fabric.with(this, new Crashlytics());
        appContext = getApplicationContext();
        filesDirPath = appContext.getFilesDir().getAbsolutePath();

        // Injection must come before the next line: it fills the application field, and instance
        // is copied from that field.
        components.DaggerAppComponent.builder().appModule(new modules.AppModule(this, appContext)).build().inject(this);

        // getInstance() returns null until this assignment runs, so nothing earlier in onCreate
        // may call it.
        instance = application;

        MobileAds.initialize(appContext, appContext.getString(R.string.adUnitApp));

        // Loads the native libraries by base name. If either library is missing,
        // System.loadLibrary throws UnsatisfiedLinkError and app start fails.
        System.loadLibrary("openconnect");
        System.loadLibrary("stoken");

        ProfileManager.init(appContext);
        FragCache.init();

        // Starts the first public-IP lookup. The result reaches preferences asynchronously, so
        // getPersonalIpInfo may still see the defaults for a while.
        fetchPersonalIp();
    }

    /**
     * Walks every interface and address in the order the system reports them and returns the first
     * non-loopback address of the requested family. An address counts as IPv4 when its text form
     * has no ':'. Returns an empty string when nothing matches or when the enumeration throws; a
     * null interface list makes Collections.list throw, and that is caught too.
     */
    private String findLocalIp(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                // Strip the IPv6 zone suffix
                                int delim = sAddr.indexOf('%');
                                // Example: fe80::1a2b%wlan0 becomes FE80::1A2B. The text is cut at
                                // '%' and the letters are uppercased.
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Fills the region dialog from one API host. A non-null body shows the sorted list; anything
     * else goes to loadNext, which tries the next host. The dialog and its views are passed
     * through every recursive call, so the same dialog is updated whichever host answers.
     */
    private void loadServerList(final OnRegionSelectedListener listener, final String url, final Dialog dialog, final LinearLayout loading, final RecyclerView recycler, final LinearLayout failed) {
        getInstance().buildRetrofit(url, new ServiceCallback() {
            @Override
            public void onRetrofitReady(Retrofit serviceBuilder) {
                serviceBuilder.create(WebService.region.RegionService.class).getRegions().enqueue(new Callback<ArrayList<WebService.region.Region>>() {
                    @Override
                    public void onResponse(Call<ArrayList<WebService.region.Region>> call, Response<ArrayList<WebService.region.Region>> response) {
                        ArrayList<WebService.region.Region> responseServers = response.body();
                        if (responseServers != null) {
                            for (WebService.region.Region server : responseServers) {
                                // Inverts each load in place. Example: loads 30 and 80 become 70
                                // and 20.
                                server.load = 100 - server.load;
                            }

                            // Sorts ascending by the inverted value, so the region with the
                            // highest original load comes first (20 before 70 in the example
                            // above). Subtracting the two values cannot overflow while loads stay
                            // in a small range.
                            Collections.sort(responseServers, new Comparator<WebService.region.Region>() {
                                @Override
                                public int compare(WebService.region.Region server1, WebService.region.Region server2) {
                                    return server1.load - server2.load;
                                }
                            });

                            // Reached only on success: the loading view is hidden and the list is
                            // shown.
                            loading.setVisibility(View.GONE);
                            recycler.setVisibility(View.VISIBLE);

                            recycler.setLayoutManager(new LinearLayoutManager(getContext()));
                            recycler.setAdapter(new adapters.RegionAdapter(responseServers, new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object object) {
                                    // Picking a region closes the dialog, notifies the listener,
                                    // then saves the region as the connected server. Because the
                                    // listener runs before saveConnectedServer, a listener that
                                    // reads getSelectedServer still sees the previous entry.
                                    dialog.cancel();
                                    WebService.region.Region server = (WebService.region.Region) object;
                                    listener.onRegionSelected(server);
                                    saveConnectedServer(server.ip, server.image, server.name);
                                }
                            }));
                        } else {
                            // Retrofit's body() is null for non-2xx responses, so HTTP errors take
                            // this fallback just as network failures do.
                            loadNext();
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<WebService.region.Region>> call, Throwable t) {
                        loadNext();
                    }

                    // Falls back to the next API host, or shows the failure view after the last one
                    private void loadNext() {
                        // The URL is compared by string content. The chain ends after
                        // tertiaryApiUrl or after any URL that is not one of the first two hosts.
                        if (url.equals(primaryApiUrl)) {
                            loadServerList(listener, secondaryApiUrl, dialog, loading, recycler, failed);
                        } else if (url.equals(secondaryApiUrl)) {
                            loadServerList(listener, tertiaryApiUrl, dialog, loading, recycler, failed);
                        } else {
                            // Only the failure view is shown here. The refresh handler in
                            // showRegionDialog starts the chain over from the primary host.
                            loading.setVisibility(View.GONE);
                            failed.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    // Retries the failed request against the next API host
    private void fetchServerByConnection(String url, Object callback) {
        // The branch is chosen again from the current preferences, in the same way as
        // loadServerData, and callback is cast to the type that branch expects. If the saved IP,
        // connection type or server id changed since the first request, the cast throws
        // ClassCastException.
        int currentConnection = getConnectionType(100);
        int serverId = getSelectedServerId();

        // After the tertiary host, nextUrl stays null: no request is made and the original
        // callback is never called.
        String nextUrl = null;
        if (url.equals(getInstance().getPrimaryUrl())) {
            nextUrl = getInstance().getSecondaryUrl();
        } else if (url.equals(getInstance().getSecondaryUrl())) {
            nextUrl = getInstance().getTertiaryUrl();
        }

        if (nextUrl != null) {
            if (getSelectedServer().ip.equals("0")) {
                if (currentConnection == 100) {
                    if (serverId == -1) {
                        fetchServersForCountry(nextUrl, (ServerListCallback) callback);
                    } else {
                        fetchServerDetails(nextUrl, (ServerDetailsCallback) callback);
                    }
                } else {
                    if (serverId == -1) {
                        fetchProfile(nextUrl, (ProfileCallback) callback);
                    } else {
                        fetchServerDetails(nextUrl, (ServerDetailsCallback) callback);
                    }
                }
            } else {
                if (serverId == -1) {
                    fetchServerList(nextUrl, (ServerListCallback) callback);
                } else {
                    fetchServerDetails(nextUrl, (ServerDetailsCallback) callback);
                }
            }
        }
    }

    /**
     * Stores the public IP. Under countryCodeIP it stores a flag image URL built from the country
     * code, not the code itself. getPersonalIpInfo reads both values back.
     */
    private void savePersonalIp(String personalIP, String countryCode) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("lastPersonalIP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("personalIP", personalIP);
        editor.putString("countryCodeIP", "https://www.countryflags.io/" + countryCode + "/flat/64.png");
        editor.apply();
    }

    /**
     * Uppercases the first letter at the start of the string or after whitespace and leaves every
     * other character unchanged; nothing is lowercased. A non-letter keeps the flag pending, so "x
     * 1a" becomes "X 1A". Null or empty input is returned unchanged.
     */
    private String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Writes the current time as the last rate-prompt time when none is stored yet (0) or when
     * force is true. shouldShowRate calls it both ways.
     */
    private void saveRateShowTime(Boolean force) {
        // force is unboxed here whenever a time is already stored, so it must not be null in that
        // case.
        if (getLastRateTime() == 0 || force) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("lastTimeShowRate", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("timeShowRate", System.currentTimeMillis());
            editor.apply();
        }
    }

    public void reset() {
    }

    /**
     * Returns the static value that onCreate copies from the injected field; it is null before
     * that.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * Defaults to true, so the rate prompt stays allowed until setShowRateEnabled(false) is
     * stored.
     */
    private Boolean getShowRateEnabled() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("isShowIntervalRate", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isShowRate", true);
    }

    /**
     * 0 means no prompt time has ever been stored.
     */
    private long getLastRateTime() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("lastTimeShowRate", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("timeShowRate", 0);
    }

    /**
     * Casts whatever fragment sits in containerId. The result is null when the container is empty,
     * and the cast throws ClassCastException when the fragment is not a BaseFragment. The activity
     * must have been set.
     */
    public fragments.BaseFragment getFragment(int containerId) {
        return (fragments.BaseFragment) activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /**
     * Formats the time elapsed from start (epoch milliseconds) to now as hours, minutes and
     * seconds, adding a day field past 24 hours. Numbers are not zero-padded, and the spacing
     * differs per range: 75 s gives " 00  : 1 : 15", 3725 s gives "1  : 2 : 5", and 90061 s gives
     * "1 : 1 : 1 : 1".
     */
    public String formatElapsedTime(long start) {
        // 0 means no start time, and a fixed zero string is returned.
        if (start == 0) {
            return "00 : 00 : 00 ";
        }

        long now = System.currentTimeMillis();
        // Integer division drops the milliseconds. A start in the future gives a negative count,
        // which falls into the first branch.
        long seconds = (now - start) / 1000;
        if (seconds < 60) {
            return " 00  :  00  : " + seconds % 60;
        } else if (seconds < 3600) {
            return " 00  : " + seconds / 60 % 60 + " : " + seconds % 60;
        } else if (seconds < (3600 * 24)) {
            return seconds / 3600 % 24 + "  : " + seconds / 60 % 60 + " : " + seconds % 60;
        } else {
            return seconds / 86400 + " : " + seconds / 3600 % 24 + " : " + seconds / 60 % 60 + " : " + seconds % 60;
        }
    }

    /**
     * Asks the ip-api.com service for the public IP and country of the current connection and
     * stores them through savePersonalIp. Failures and null bodies leave the stored values
     * untouched.
     */
    public void fetchPersonalIp() {
        if (isFetching == null || !isFetching) {
            // Plain-http base URL; buildRetrofit appends the trailing slash.
            buildRetrofit("http://ip-api.com", new ServiceCallback() {
                @Override
                public void onRetrofitReady(Retrofit serviceBuilder) {
                    serviceBuilder.create(WebService.ip.IpService.class).getIpInfo().enqueue(new Callback<WebService.ip.IpInfo>() {
                        @Override
                        public void onResponse(Call<WebService.ip.IpInfo> call, Response<WebService.ip.IpInfo> response) {
                            if (response.body() != null) {
                                WebService.ip.IpInfo ip = response.body();
                                savePersonalIp(ip.ip, ip.countryCode);
                            }
                        }

                        @Override
                        public void onFailure(Call<WebService.ip.IpInfo> call, Throwable t) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a title-less dialog with a transparent background on the current activity. width and
     * height go to Window.setLayout, so layout constants such as MATCH_PARENT work. The callback
     * can find views and attach listeners before the dialog is shown.
     */
    public void showDialog(int layoutId, int width, int height, Boolean cancelable, DialogCallback callback) {
        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView; Android throws once content has
        // been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layoutId);
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);

        // The callback runs before show(), so anything it wires up is ready on first display.
        callback.onDialogReady(dialog);

        dialog.show();
    }

    /**
     * Does nothing without an activity. With addToBackStack true, the fragment is added into
     * container id on top of what is already there. With false, the fragment currently in id is
     * removed and the new one is added with no container and no tag.
     */
    public void replaceFragment(int id, Boolean addToBackStack, Fragment fragment) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (addToBackStack) {
                fragmentTransaction.add(id, fragment);
            } else {
                Fragment fragmentPopped = fragmentManager.findFragmentById(id);
                if (fragmentPopped != null) {
                    fragmentTransaction.remove(fragmentPopped);
                }

                fragmentTransaction.add(fragment, null);
            }

            // The transaction is pushed onto the back stack whatever the flag says, so Back
            // reverses either branch.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Stores the chosen server id, image and name in the lastSlelectedServerShared file, which
     * getSelectedServerId and getSelectedServerImg read. This is a different file from the one
     * saveConnectedServer writes. An id other than -1 sends loadServerData to fetchServerDetails.
     */
    public void saveSelectedServer(int id, String serverImg, String serverName) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("lastSlelectedServerShared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("serverId", id);
        editor.putString("serverImg", serverImg);
        editor.putString("serverName", serverName);
        editor.apply();
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Yes/no alert built on the given activity. Each button passes the dialog to the callback,
     * which decides whether to dismiss it.
     */
    public void showConfirmDialog(AppCompatActivity context, String title, String message, final ConfirmDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.onNegative(dialog);
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.onPositive(dialog);
            }
        });

        // Cancelling by Back or by an outside tap only dismisses the dialog; neither callback
        // method runs.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        builder.setIcon(R.drawable.vpn);

        builder.show();
    }

    /**
     * Chooses one of four fetches from three saved values: the connected server IP ("0" when none
     * is saved), the connection type (100 when unset) and the selected server id (-1 when unset).
     * A selected id always leads to server details. Otherwise, no IP with type 100 loads servers
     * for the country, no IP with another type loads a profile, and a saved IP loads the server
     * list for that IP. Every fetch starts at the primary host.
     */
    public void loadServerData(final ServerDataCallback callback) {
        if (isFetching == null || !isFetching) {
            int currentConnection = getInstance().getConnectionType(100);
            int serverId = getInstance().getSelectedServerId();

            // Example: IP "0", type 300 and id -1 lead to fetchProfile, which then asks for the
            // cisco profile.
            if (getSelectedServer().ip.equals("0")) {
                if (currentConnection == 100) {
                    if (serverId == -1) {
                        getInstance().fetchServersForCountry(getInstance().getPrimaryUrl(), new ServerListCallback() {
                            @Override
                            public void onServersLoaded(ArrayList<WebService.country.Server> servers) {
                                // A null callback means prefetch: the result is parked in
                                // cache.ServerCache for requestProfile instead of being delivered.
                                if (callback == null) {
                                    cache.ServerCache.serverList = servers;
                                } else {
                                    callback.onServerListLoaded(servers);
                                }
                            }
                        });
                    } else {
                        getInstance().fetchServerDetails(getInstance().getPrimaryUrl(), new ServerDetailsCallback() {
                            @Override
                            public void onServerLoaded(WebService.server.ServerDetails server) {
                                if (callback == null) {
                                    cache.ServerCache.serverDetails = server;
                                } else {
                                    callback.onServerLoaded(server);
                                }
                            }
                        });
                    }
                } else {
                    if (serverId == -1) {
                        getInstance().fetchProfile(getInstance().getPrimaryUrl(), new ProfileCallback() {
                            @Override
                            public void onProfileLoaded(WebService.profile.Profile profile) {
                                if (callback == null) {
                                    cache.ServerCache.profile = profile;
                                } else {
                                    callback.onProfileLoaded(profile);
                                }
                            }
                        });
                    } else {
                        fetchServerDetails(getInstance().getPrimaryUrl(), new ServerDetailsCallback() {
                            @Override
                            public void onServerLoaded(WebService.server.ServerDetails server) {
                                if (callback == null) {
                                    cache.ServerCache.serverDetails = server;
                                } else {
                                    callback.onServerLoaded(server);
                                }
                            }
                        });
                    }
                }
            } else {
                if (serverId == -1) {
                    fetchServerList(getInstance().getPrimaryUrl(), new ServerListCallback() {
                        @Override
                        public void onServersLoaded(ArrayList<WebService.country.Server> servers) {
                            if (callback == null) {
                                cache.ServerCache.serverList = servers;
                            } else {
                                callback.onServerListLoaded(servers);
                            }
                        }
                    });
                } else {
                    fetchServerDetails(getInstance().getPrimaryUrl(), new ServerDetailsCallback() {
                        @Override
                        public void onServerLoaded(WebService.server.ServerDetails server) {
                            if (callback == null) {
                                cache.ServerCache.serverDetails = server;
                            } else {
                                callback.onServerLoaded(server);
                            }
                        }
                    });
                }
            }
        }
    }

    // Fills cache.ServerCache for the first connect and looks for a newer version
    public void initialize() {
        // The IP the prefetch is for is recorded first, so requestProfile can tell whether the
        // cached data still matches the selection.
        cache.ServerCache.selection = getSelectedServer().ip;
        // With a null callback, the results go into cache.ServerCache.
        loadServerData(null);
        checkForUpdate();
    }

    // Hands on what cache.ServerCache holds and empties it, else loads the data now; what was
    // loaded for another server than the selected one (a region chosen since) is not handed on
    public void requestProfile(ServerDataCallback callback) {
        // Compares the current IP with the one initialize recorded. If initialize has not run,
        // selection is null and current is false.
        boolean current = getSelectedServer().ip.equals(cache.ServerCache.selection);
        ArrayList<WebService.country.Server> serverList = current ? cache.ServerCache.serverList : null;
        WebService.server.ServerDetails serverDetails = current ? cache.ServerCache.serverDetails : null;
        WebService.profile.Profile profile = current ? cache.ServerCache.profile : null;
        // All three fields are cleared in every case, so each cached result is handed out at most
        // once.
        cache.ServerCache.serverList = null;
        cache.ServerCache.serverDetails = null;
        cache.ServerCache.profile = null;

        // Precedence is the list first, then the details, then the profile; only the first
        // non-null one is delivered.
        if (serverList != null) {
            callback.onServerListLoaded(serverList);
        } else if (serverDetails != null) {
            callback.onServerLoaded(serverDetails);
        } else if (profile != null) {
            callback.onProfileLoaded(profile);
        } else {
            // Nothing usable is cached, so the data is fetched now with the callback. If
            // isFetching is set, loadServerData does nothing and the callback is not called.
            loadServerData(callback);
        }
    }

    /**
     * Reads the mode string from the settings file, "0" when it was never stored. A new
     * AppSettings is built on each call.
     */
    public AppSettings getSettings() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return new AppSettings(sharedPreferences.getString("mode", "0"));
    }

    // Not getDeviceId: Context has an int getDeviceId() since SDK 34
    public String getAndroidId() {
        // Returns Settings.Secure.ANDROID_ID, a 64-bit value in hex that is scoped per app signing
        // key on Android 8.0 and later.
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Immutable holder. Its constructor is package-private, so code outside the package gets
     * instances only through getSettings.
     */
    public static class AppSettings {
        public final String mode;

        AppSettings(String mode) {
            this.mode = mode;
        }
    }

    /**
     * Calls back synchronously with the injected Retrofit instead of building a new one.
     */
    public void withRetrofit(ServiceCallback callback) {
        callback.onRetrofitReady(retrofit);
    }

    /**
     * Opens the region dialog full width and cancelable, and starts loading regions from the
     * primary host right away.
     */
    public void showRegionDialog(final OnRegionSelectedListener listener) {
        getInstance().showDialog(R.layout.dialog_list_region, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true, new DialogCallback() {
            @Override
            public void onDialogReady(final Dialog dialog) {
                // The views are looked up once and captured by both the loader and the refresh
                // handler, so both update the same dialog.
                final LinearLayout loading = dialog.findViewById(R.id.container_getting_server_regions);
                final LinearLayout failed = dialog.findViewById(R.id.container_failed_get_server_regions);
                final RecyclerView recycler = dialog.findViewById(R.id.recycler_dialog_region);
                Button btnRefresh = dialog.findViewById(R.id.btn_refresh_get_server_regions);

                loadServerList(listener, primaryApiUrl, dialog, loading, recycler, failed);

                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Puts the dialog back into its loading state before restarting the host
                        // chain.
                        loading.setVisibility(View.VISIBLE);
                        failed.setVisibility(View.GONE);

                        loadServerList(listener, primaryApiUrl, dialog, loading, recycler, failed);
                    }
                });
            }
        });
    }

    /**
     * Stores the flag that getShowRateEnabled reads. false stops shouldShowRate from ever
     * returning true, though the prompt time is still recorded on first use.
     */
    public void setShowRateEnabled(Boolean enabled) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("isShowIntervalRate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isShowRate", enabled);
        editor.apply();
    }

    /**
     * Starts ACTION_VIEW for the URL from the application context, which requires
     * FLAG_ACTIVITY_NEW_TASK. If no app can handle the URL, startActivity throws
     * ActivityNotFoundException.
     */
    public void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    /**
     * color is a color resource id resolved with ContextCompat.getColor, not a color value. The
     * toast's view gets that background, 5 px padding and white text.
     */
    public void showToast(String text, int duration, int color) {
        Toast toast = Toast.makeText(appContext, text, duration);
        View view = toast.getView();
        view.setBackgroundColor(ContextCompat.getColor(appContext, color));
        TextView textView = view.findViewById(android.R.id.message);
        textView.setPadding(5, 5, 5, 5);
        textView.setTextColor(Color.WHITE);
        toast.show();
    }

    /**
     * Loads url into imageView with Glide and shows the vpn drawable until the image arrives. The
     * request is tied to the application context, so it is not cancelled along with an activity.
     */
    public void loadImage(String url, ImageView imageView) {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.vpn);

        Glide.with(appContext)
                .applyDefaultRequestOptions(requestOptions)
                .load(url)
                .into(imageView);
    }

    /**
     * Builds a fresh OkHttpClient (10 s connect and read timeouts, 15 s write) and a Retrofit for
     * url, then passes it to the callback synchronously. Nothing is cached, so every fetch creates
     * its own client.
     */
    public void buildRetrofit(String url, ServiceCallback callback) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS);

        // Retrofit rejects a base URL that does not end in '/', so one is appended here.
        callback.onRetrofitReady(new Retrofit.Builder()
                .baseUrl(url + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build());
    }

    /**
     * Requests a profile by name from url and delivers a non-null body to the callback. A null
     * body or a failure goes to fetchServerByConnection, which tries the next host.
     */
    public void fetchProfile(final String url, final ProfileCallback callback) {
        getInstance().buildRetrofit(url, new ServiceCallback() {
            @Override
            public void onRetrofitReady(Retrofit serviceBuilder) {
                // Connection type 300 asks for the cisco profile; any other stored value asks for
                // OpenVpn.
                String profile = "OpenVpn";
                if (getConnectionType(100) == 300)
                    profile = "cisco";

                serviceBuilder.create(WebService.profile.ProfileService.class).getProfile(profile).enqueue(new Callback<WebService.profile.Profile>() {
                    @Override
                    public void onResponse(Call<WebService.profile.Profile> call, Response<WebService.profile.Profile> response) {
                        if (response != null) {
                            // body() is null for non-2xx codes, so HTTP errors take the same
                            // fallback as network failures.
                            WebService.profile.Profile responseServerDetails = response.body();
                            if (responseServerDetails != null) {
                                callback.onProfileLoaded(responseServerDetails);
                            } else {
                                fetchServerByConnection(url, callback);
                            }
                        } else {
                            fetchServerByConnection(url, callback);
                        }
                    }

                    @Override
                    public void onFailure(Call<WebService.profile.Profile> call, Throwable t) {
                        fetchServerByConnection(url, callback);
                    }
                });
            }
        });
    }

    /**
     * Asks url for the details of the server id stored by saveSelectedServer, read when the
     * request is built (-1 if none). Success and fallback work as in fetchProfile.
     */
    public void fetchServerDetails(final String url, final ServerDetailsCallback callback) {
        getInstance().buildRetrofit(url, new ServiceCallback() {
            @Override
            public void onRetrofitReady(Retrofit serviceBuilder) {
                serviceBuilder.create(WebService.server.ServerService.class).getServer(getSelectedServerId()).enqueue(new Callback<WebService.server.ServerDetails>() {
                    @Override
                    public void onResponse(Call<WebService.server.ServerDetails> call, Response<WebService.server.ServerDetails> response) {
                        if (response != null) {
                            WebService.server.ServerDetails responseServerDetails = response.body();
                            if (responseServerDetails != null) {
                                callback.onServerLoaded(responseServerDetails);
                            } else {
                                fetchServerByConnection(url, callback);
                            }
                        } else {
                            fetchServerByConnection(url, callback);
                        }
                    }

                    @Override
                    public void onFailure(Call<WebService.server.ServerDetails> call, Throwable t) {
                        fetchServerByConnection(url, callback);
                    }
                });
            }
        });
    }

    /**
     * Asks for the server list for the connected server IP, which is read from preferences on each
     * call, including retries. Success and fallback work as in fetchProfile.
     */
    public void fetchServerList(final String url, final ServerListCallback callback) {
        final String serverIp = getSelectedServer().ip;
        getInstance().buildRetrofit(url, new ServiceCallback() {
            @Override
            public void onRetrofitReady(Retrofit serviceBuilder) {
                serviceBuilder.create(WebService.ServerListService.class).getServers(serverIp).enqueue(new Callback<ArrayList<WebService.country.Server>>() {
                    @Override
                    public void onResponse(Call<ArrayList<WebService.country.Server>> call, Response<ArrayList<WebService.country.Server>> response) {
                        if (response != null) {
                            ArrayList<WebService.country.Server> responseServerList = response.body();
                            if (responseServerList != null) {
                                callback.onServersLoaded(responseServerList);
                            } else {
                                fetchServerByConnection(url, callback);
                            }
                        } else {
                            fetchServerByConnection(url, callback);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<WebService.country.Server>> call, Throwable t) {
                        fetchServerByConnection(url, callback);
                    }
                });
            }
        });
    }

    /**
     * Stores the region the user connected to; getSelectedServer reads it back. Once an IP is
     * saved, loadServerData no longer takes the "0" branches.
     */
    public void saveConnectedServer(String ip, String serverImg, String name) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("lastConnectedServerShared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Drops everything from the first colon on, so "host:443" is stored as "host". ip must
        // contain a colon: otherwise indexOf gives -1 and substring(-1) throws
        // StringIndexOutOfBoundsException.
        editor.putString("serverIP", ip.replace(ip.substring(ip.indexOf(":"), ip.length()), ""));
        editor.putString("serverImg", serverImg);
        editor.putString("serverName", name);
        editor.apply();
    }

    /**
     * Returns this package's versionCode, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    public int getVersionCode() {
        int version = 0;
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Cancels the notification with that id; does nothing when the service is unavailable.
     */
    public void cancelNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Asks for the servers of the country ISO reported by the telephony network ("-1" without a
     * TelephonyManager). Success and fallback work as in the other fetches.
     */
    public void fetchServersForCountry(final String url, final ServerListCallback callback) {
        getInstance().buildRetrofit(url, new ServiceCallback() {
            @Override
            public void onRetrofitReady(Retrofit serviceBuilder) {
                serviceBuilder.create(WebService.country.CountryServerService.class).getServers(getInstance().getCountryIso()).enqueue(new Callback<ArrayList<WebService.country.Server>>() {
                    @Override
                    public void onResponse(Call<ArrayList<WebService.country.Server>> call, Response<ArrayList<WebService.country.Server>> response) {
                        if (response != null) {
                            ArrayList<WebService.country.Server> responseServerList = response.body();
                            if (responseServerList != null) {
                                callback.onServersLoaded(responseServerList);
                            } else {
                                fetchServerByConnection(url, callback);
                            }
                        } else {
                            fetchServerByConnection(url, callback);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<WebService.country.Server>> call, Throwable t) {
                        fetchServerByConnection(url, callback);
                    }
                });
            }
        });
    }

    /**
     * Returns the stored connection type, or defaultVal when none is stored. Every caller here
     * passes 100, which loadServerData and fetchServerByConnection treat as the country-server
     * case.
     */
    public int getConnectionType(int defaultVal) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("currentConnection", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("connectionType", defaultVal);
    }

    /**
     * Logs at error level, then creates a new checker on each call and starts it.
     */
    public void checkForUpdate() {
        Log.e(tag, "checkForNewVersionUpdate: !!");

        Custom.UpdateChecker updateChecker = new Custom.UpdateChecker();
        updateChecker.checkForUpdates();
    }

    /**
     * Returns the stored public IP, or the first local IPv4 address while none is stored.
     * findLocalIp runs on every call, because Java evaluates the default argument before
     * getString. The second field is the flag image URL stored by savePersonalIp, empty by
     * default.
     */
    public WebService.ip.IpInfo getPersonalIpInfo() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("lastPersonalIP", Context.MODE_PRIVATE);
        return new WebService.ip.IpInfo(sharedPreferences.getString("personalIP", findLocalIp(true)), sharedPreferences.getString("countryCodeIP", ""));
    }

    /**
     * Stores the type that getConnectionType reads; 300 makes fetchProfile ask for the cisco
     * profile.
     */
    public void setConnectionType(int type) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("currentConnection", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("connectionType", type);
        editor.apply();
    }

    /**
     * The first call records now as the last prompt time, so the interval counts from first use
     * and the first answer is false. Once the interval has passed and prompts are enabled, the
     * time is reset and true is returned. Otherwise false is returned and nothing is written.
     */
    public Boolean shouldShowRate() {
        saveRateShowTime(false);

        Long currentTime = System.currentTimeMillis();
        // Math.abs makes a clock set backwards count as elapsed time too; 864,000,000 ms is 10 ×
        // 86,400,000 ms.
        Long intervalTime = Math.abs(currentTime - getLastRateTime());
        // Ten days between rate prompts
        if (intervalTime >= 864_000_000L && getShowRateEnabled()) {
            saveRateShowTime(true);
            return true;
        }

        return false;
    }

    /**
     * Null until setActivity runs.
     */
    public AppCompatActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return appContext;
    }

    public String getPrimaryUrl() {
        return primaryApiUrl;
    }

    public String getSecondaryUrl() {
        return secondaryApiUrl;
    }

    public String getTertiaryUrl() {
        return tertiaryApiUrl;
    }

    /**
     * Runs one ping through the system binary to the fixed host in the command and blocks the
     * calling thread until the process exits. Exit code 0, meaning a reply came back, gives true.
     * Any other exit code, an IOException or an interrupt gives false.
     */
    public boolean isPingAvailable() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int mExitValue = mIpAddrProcess.waitFor();
            // Destroying the ended process also closes its three streams.
            mIpAddrProcess.destroy();
            if (mExitValue == 0) {
                Log.e(tag, "isPingAvailable: ");
                return true;
            } else {
                Log.e(tag, "isNot ! ");
                return false;
            }
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when an active network exists and reports itself both available and connected. No
     * active network, a null ConnectivityManager (the exception is caught) or any other exception
     * gives false.
     */
    public Boolean isNetworkConnected() {
        Boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            connected = nInfo != null && nInfo.isAvailable() && nInfo.isConnected();
            return connected;
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return connected;
    }

    /**
     * Returns the ISO country code of the registered mobile network from TelephonyManager, or "-1"
     * when that service is missing.
     */
    public String getCountryIso() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getNetworkCountryIso();
        } else {
            return "-1";
        }
    }

    /**
     * Reads the connected server saved by saveConnectedServer. The defaults are IP "0", the
     * fastest_region string as the name and an empty image. IP "0" is the value loadServerData and
     * fetchServerByConnection test for.
     */
    public WebService.SelectedServer getSelectedServer() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("lastConnectedServerShared", Context.MODE_PRIVATE);
        return new WebService.SelectedServer(sharedPreferences.getString("serverIP", "0"), sharedPreferences.getString("serverName", getContext().getString(R.string.fastest_region)), sharedPreferences.getString("serverImg", ""));
    }

    /**
     * The prefix test is case-sensitive. A model that starts with the manufacturer string is used
     * alone. Otherwise the capitalised manufacturer goes before the model, which is left
     * unchanged.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Null when no server was selected.
     */
    public String getSelectedServerImg() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("lastSlelectedServerShared", Context.MODE_PRIVATE);
        return sharedPreferences.getString("serverImg", null);
    }

    /**
     * -1 when no server was selected; every fetch branch tests for this value.
     */
    public int getSelectedServerId() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("lastSlelectedServerShared", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("serverId", -1);
    }

    public void shareApk() {
        String filePath = appContext.getApplicationInfo().sourceDir;

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        builder.detectFileUriExposure();

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("application/vnd.android.package-archive");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));

        // Uses the stored activity, so setActivity must have been called first.
        activity.startActivity(Intent.createChooser(shareIntent, appContext.getString(R.string.share_self_apk_file)));
    }
}
