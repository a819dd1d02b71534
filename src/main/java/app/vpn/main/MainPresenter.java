/*
 * Runs the main screen's connect button as a state machine with four numbered states: 1 connected,
 * 2 connecting, 3 disconnected and 4 getting config. The button's label doubles as the current
 * state, and most transitions check it before acting. A click flows through restartConnection,
 * resetConnection and handleConnectedAd to chooseProfile, which uses a cached profile or asks App
 * for one. The profile callbacks then start either the broadcast-monitored path
 * (connectOpenVpnProfile) or the VPNConnector path (connectCiscoProfile), chosen by vpnMode 100,
 * 200 or 300 and by fastRetry. Status broadcasts or connector updates then move the screen to
 * state 1 or 3, with interstitial ads and fire-and-forget Retrofit reports around those changes.
 */
package app.vpn.main;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import callbacks.ConfirmDialogCallback;
import callbacks.DialogCallback;
import callbacks.OnRegionSelectedListener;
import callbacks.ServerDataCallback;
import callbacks.ServiceCallback;

import cisco.ciscotype.core.OpenConnectManagementThread;
import cisco.ciscotype.core.OpenVpnService;
import cisco.ciscotype.core.ProfileManager;
import cisco.ciscotype.core.VPNConnector;

import com.drarilia.tornadovpn.free.App;
import com.drarilia.tornadovpn.free.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import ui.BaseActivity;
import ui.HomeFragment;
import ui.MainActivity;
import ui.SecondaryFragment;

import views.BaseView;
import views.MainView;

/**
 * attach must run before start, because start reaches the view through loadServerFlag and loadAd.
 * setContext should come first too, since receivers, service binding and ads all use the context.
 */
public class MainPresenter extends BasePresenter {

    /**
     * Cast from baseView in attach; it stays null until then.
     */
    private MainView view;

    /**
     * Static so it is shared with the background sequencing thread and with every presenter
     * instance. The cancel dialog sets it true to stop connectInSequence and disarm the profile
     * timeout; restartConnection clears it.
     */
    static public Boolean stopRequested = false;

    /**
     * Posted by startTimeoutTimer to disconnect 20 s after a profile request unless cancelTimeout
     * runs first.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;


    /**
     * Set through setContext. registerStatusReceiver and startConnector fall back to the App
     * context when it is null, bindVpnService and loadDisconnectedAd skip their work, and release
     * and stopMonitoring unregister through it.
     */
    private Context context;

    /**
     * Created by startConnector and stopped, unbound and nulled by stopMonitoring or
     * stopVpnService; its onUpdate drives states in the connector-based modes.
     */
    private VPNConnector connector;
    /**
     * Connecting watchdog; scheduleConnectingTimeout cancels any existing one first, so at most
     * one is pending.
     */
    private Timer connectTimer;
    /**
     * Main-looper handler created in start; background-thread and Timer callbacks post their UI
     * work through it.
     */
    private Handler mainHandler;

    /**
     * Filter and receiver for "MESSAGE" broadcasts; they are non-null only while the broadcast
     * path is being monitored.
     */
    private IntentFilter statusFilter;
    private BroadcastReceiver statusReceiver;
    /**
     * Created in attach; reaching state 1 clears every callback pending on it.
     */
    private Handler restartHandler;
    /**
     * Holds the 4 s teardown from scheduleCleanup; restartConnection clears it so a new attempt is
     * not torn down by the previous disconnect.
     */
    private Handler cleanupHandler;

    /**
     * Last state number written by setState (0 before any). Being static it outlives the
     * presenter, and start replays it through applyConnectionState so a recreated screen shows the
     * same state.
     */
    public static int connectionState;
    /**
     * Consecutive banner load failures; loadAd retries once and resets it to 0 after the second
     * failure or on success.
     */
    private int adFailCount = 0;

    /**
     * Connection mode read from App with 100 passed in. 100 tries each profile by both paths, 200
     * uses only the broadcast path, and 300 uses only the connector path.
     */
    private int vpnMode;


    /**
     * Interstitials. disconnectedAd is shown after a user disconnects from a live connection;
     * connectedAd is loaded before connecting and shown on reaching state 1.
     */
    private InterstitialAd disconnectedAd;
    private InterstitialAd connectedAd;

    ///////////////////Connecting Delay param///////////
    private Boolean responded = false;
    /**
     * Runs startDelayedConnect 8 s after handleConnectedAd when no preloaded ad is cached.
     */
    private Handler delayHandler;
    private Runnable delayRunnable;


    /**
     * Static. When true, connectProfile takes the connector path and attempts wait 10 s instead of
     * 15 s; resumeVpnMonitor and restartConnection force it for modes 200 and 300.
     */
    static public Boolean fastRetry = false;
    /**
     * -1 means no specific server: the flag shows the earth icon, and chooseProfile falls back to
     * the region or default profile.
     */
    private int selectedServerId = -1;

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * The handler is created first because later steps may post to it. vpnMode is read before
     * resumeVpnMonitor, which branches on it, and monitoring is resumed before the saved state is
     * replayed, so live status updates can move the replayed state on.
     */
    @Override
    public void start() {

        mainHandler = new Handler(Looper.getMainLooper());

        vpnMode = App.getInstance().getConnectionType(100);

        App.getInstance().initialize();

        showFeedbackIfNeeded();


        resumeVpnMonitor();

        applyConnectionState();

        loadServerFlag();

        loadAd();
    }

    /**
     * Re-reads vpnMode here so it is valid even before start runs.
     */
    @Override
    public void attach(BaseActivity baseActivity, View rootView, BaseView presenterView) {
        super.attach(baseActivity, rootView, presenterView);
        this.view = (MainView) baseView;

        restartHandler = new Handler();
        vpnMode = App.getInstance().getConnectionType(100);
    }


    /**
     * Uses the button label as the state. Offline, a click aborts a connection in progress or
     * shows a no-network toast if idle. Online, the start label begins a fresh attempt, and any
     * other label asks whether to cancel.
     */
    public void onConnectClick() {
        if (!App.getInstance().isNetworkConnected()) {
            if (!view.getButtonText().equals(App.getInstance().getContext().getString(R.string.start))) {
                disconnect();
                Log.e("MainPresenter", "onBtnClickChangeVpnState: !!!");
            } else {
                App.getInstance().showToast(App.getInstance().getContext().getString(R.string.no_network), Toast.LENGTH_SHORT, R.color.colorRed);
            }
            return;
        }

        if (view.getButtonText().equals(App.getInstance().getContext().getString(R.string.start))) {
            // Clears any old receiver or connector before restartConnection installs the monitor
            // for the current mode.
            stopMonitoring();
            restartConnection();
        } else {
            showCancelDialog();
        }
    }

    /**
     * Confirming sets stopRequested so the sequencing thread and the profile timeout stand down.
     * It then tears down both VPN paths and forces state 3; dismissing changes nothing.
     */
    public void showCancelDialog() {
        App.getInstance().showConfirmDialog(App.getInstance().getActivity(), App.getInstance().getContext().getString(R.string.title_cancel), App.getInstance().getContext().getString(R.string.cancel_connection_query), new ConfirmDialogCallback() {
            @Override
            public void onNegative(DialogInterface dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(DialogInterface dialog) {
                // Cleared so a timeout runnable already waiting still checks stopRequested, which
                // is now true, and does nothing.
                responded = false;
                MainPresenter.stopRequested = true;
                stopVpnService();
                bindVpnService();
                stopMonitoring();
                setState(3);
            }
        });
    }

    /**
     * Unregisters the status receiver. IllegalArgumentException, thrown when the receiver is no
     * longer registered, is ignored so release can be called more than once.
     */
    public void release() {
        if (statusReceiver != null) {
            try {
                context.unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException ignore) {
            }
            statusReceiver = null;
        }

        statusFilter = null;

        connectedAd = null;

    }

    /**
     * Drops the connect-timer reference and clears the activity held by App.
     */
    public void onViewDetached() {
        connectTimer = null;
        App.getInstance().setActivity(null);
    }

    /**
     * Sends App.currentUsername to the status endpoint when state 3 is entered; success and
     * failure are both ignored.
     */
    private void sendStatusRequest() {
        App.getInstance().withRetrofit(new ServiceCallback() {
            @Override
            public void onRetrofitReady(Retrofit builder) {
                builder.create(WebService.StatusApi.class).report(App.currentUsername)
                        .enqueue(new Callback<String>() {
                            @Override
                            public void onFailure(Call<String> call, Throwable t) {

                            }

                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {

                            }
                        });
            }
        });
    }

    /**
     * Usage Report To WebService
     */
    private void sendUsageRequest() {
        // Sent once when state 1 is entered from connecting, with the username stored by
        // connectWithConfig; responses are ignored.
        App.getInstance().withRetrofit(new ServiceCallback() {
            @Override
            public void onRetrofitReady(Retrofit builder) {
                builder.create(WebService.UsageApi.class).report(App.currentUsername)
                        .enqueue(new Callback<String>() {
                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                            }

                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {

                            }

                        });
            }
        });
    }

    /**
     * Region changes are refused with a toast unless the button shows start, so the server cannot
     * change mid-connection. The chosen id is kept for chooseProfile, and -1 shows the earth icon
     * instead of loading the region image.
     */
    public void changeServerRegion() {
        if (!view.getButtonText().equals(App.getInstance().getContext().getString(R.string.start))) {
            App.getInstance().showToast(App.getInstance().getContext().getString(R.string.not_select_server_region_change), Toast.LENGTH_SHORT, R.color.colorPrimaryRed);
        } else {

            App.getInstance().showRegionDialog(new OnRegionSelectedListener() {
                @Override
                public void onRegionSelected(WebService.region.Region item) {
                    selectedServerId = item.id;
                    if (selectedServerId == -1) {
                        view.getFlagView().setImageResource(R.drawable.earth);
                    } else {
                        App.getInstance().loadImage(item.image, view.getFlagView());
                    }
                }
            });
        }
    }

    /**
     * Acts only while the button shows getting_config, so a response arriving after a cancel or
     * failure is dropped. Mode 200 goes straight to the broadcast path and 300 to the connector
     * path. Mode 100 wraps the profile in a one-element list so it goes through
     * connectInSequence's two attempts.
     */
    private void connectWithProfile(WebService.profile.Profile configModel) {
        if (view.getButtonText().equals(App.getInstance().getContext().getString(R.string.getting_config))) {
            // Marks the request as answered so the 20 s profile timeout does not disconnect.
            cancelTimeout();
            switch (vpnMode) {
                case 200:
                    connectOpenVpnProfile(configModel.host, configModel.config, configModel.username, configModel.password, configModel.flagUrl, configModel.cityName);
                    break;
                case 300:
                    connectCiscoProfile(configModel.host, configModel.username, configModel.password, configModel.flagUrl, configModel.cityName);
                    break;
                case 100:
                    ArrayList<WebService.country.Server> profileModelArrayList = new ArrayList<>();
                    profileModelArrayList.add(new WebService.country.Server(1, configModel.config, configModel.host, configModel.username, configModel.password, configModel.cityName, configModel.flagUrl));
                    onProfilesReceived(profileModelArrayList);
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Same getting_config gate as connectWithProfile. Only mode 300 takes the connector path;
     * modes 100 and 200 both take the broadcast path, so mode 100 gets one attempt here. The
     * username is stored for the later usage and status reports.
     */
    private void connectWithConfig(WebService.server.ServerDetails configModel) {
        if (view.getButtonText().equals(App.getInstance().getContext().getString(R.string.getting_config))) {
            cancelTimeout();
            App.currentUsername = configModel.getUsername();
            if (vpnMode == 300) {
                connectCiscoProfile(configModel.getHost(), configModel.getUsername(), configModel.getPassword(), configModel.flagUrl, configModel.cityName);
            } else {
                connectOpenVpnProfile(configModel.getHost(), configModel.getConfig(), configModel.getUsername(), configModel.getPassword(), configModel.flagUrl, configModel.cityName);
            }
        }
    }

    /**
     * Skipped once the button shows start, which means the user stopped or the attempt already
     * failed. The old monitor is replaced by a fresh connector before connecting. bindVpnService
     * stops the other path's service, and setState(2) arms the watchdog. onActivityResult later
     * reads the host and credentials back from the activity.
     */
    private void connectCiscoProfile(String host, String username, String password, String flagUrl, String cityName) {
        if (!view.getButtonText().equals(App.getInstance().getContext().getString(R.string.start))) {

            stopMonitoring();
            startConnector();
            App.getInstance().saveConnectedServer(host, flagUrl, cityName);
            bindVpnService();
            setState(2);
            ((MainActivity) activity).connect(host, username, password);
        }
    }

    /**
     * Sorts by ascending priority, so priorities 3, 1, 2 are tried in the order 1, 2, 3. A null or
     * empty list only cancels the timeout and starts no attempt.
     */
    private void onProfilesReceived(final ArrayList<WebService.country.Server> profiles) {
        if (view.getButtonText().equals(App.getInstance().getContext().getString(R.string.getting_config))) {
            cancelTimeout();
            if (profiles != null && profiles.size() > 0) {

                Collections.sort(profiles, new Comparator<WebService.country.Server>() {
                    @Override
                    public int compare(WebService.country.Server profileModel, WebService.country.Server t1) {
                        return (profileModel.priority - t1.priority);
                    }
                });

                connectInSequence(profiles);

            }
        }
    }

    /**
     * Runs on its own thread because it sleeps between attempts. Each profile is tried twice. In
     * mode 100 the first attempt takes the broadcast path with a 15 s wait and the second the
     * connector path with 10 s, so three profiles take up to 75 s. Mode 300 uses the connector
     * twice at 10 s each, and mode 200 the broadcast path twice at 15 s.
     */
    private void connectInSequence(final ArrayList<WebService.country.Server> profiles) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < profiles.size(); i++) {
                    // The stop label means state 1 was reached, so the remaining profiles are not
                    // tried.
                    if (stopRequested || view.getButtonText().equals(App.getInstance().getContext().getString(R.string.stop))) {
                        Log.e("MainPresenter", "Stopped !");
                        break;
                    }

                    try {
                        // fastRetry is set before each connectProfile, and the posted runnable
                        // reads it on the main thread to choose the path.
                        fastRetry = vpnMode == 300;
                        connectProfile(profiles.get(i));
                        Thread.sleep(fastRetry ? 10000L : 15000L);
                        if (stopRequested || view.getButtonText().equals(App.getInstance().getContext().getString(R.string.stop))) {
                            break;
                        }

                        fastRetry = vpnMode == 100 || vpnMode == 300;
                        connectProfile(profiles.get(i));
                        Thread.sleep(fastRetry ? 10000L : 15000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // Reached with no stop request and no connection: every profile failed, so the
                // main thread disconnects and sends a connection report.
                if (!stopRequested && !view.getButtonText().equals(App.getInstance().getContext().getString(R.string.stop))) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("MainPresenter", "End Loop !");
                            disconnect();
                            reportConnectionEvent();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts to the main thread because connectInSequence calls it from a background thread.
     * resumeVpnMonitor installs the monitor matching vpnMode and fastRetry before the connect
     * starts; in modes 200 and 300 it also overrides fastRetry.
     */
    private void connectProfile(final WebService.country.Server profileModel) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                resumeVpnMonitor();

                if (fastRetry) {
                    connectCiscoProfile(profileModel.host, profileModel.username, profileModel.password, profileModel.flagUrl, profileModel.cityName);
                } else {
                    connectOpenVpnProfile(profileModel.host, profileModel.config, profileModel.username, profileModel.password, profileModel.flagUrl, profileModel.cityName);
                }

            }
        });
    }

    /**
     * Loops the loading animation, and on each repeat checks the label. Stop means connected: the
     * success animation replaces the loop, and setState(1) changes nothing because the label
     * already shows stop. Start means the attempt ended, so the animation view is hidden.
     */
    private void showLoadingAnimation() {
        view.getAnimationView().setVisibility(View.VISIBLE);
        view.getStateView().setLevel(2).startAnimation();

        view.getAnimationView().setAnimation(R.raw.loading);
        view.getAnimationView().loop(true);

        view.getAnimationView().addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (view.getButtonText().equals(App.getInstance().getContext().getString(R.string.stop))) {
                    App.vpnConnected = null;
                    setState(1);
                    showSuccessAnimation();
                } else if (view.getButtonText().equals(App.getInstance().getContext().getString(R.string.start))) {
                    view.getAnimationView().setVisibility(View.GONE);
                }
            }
        });
        view.getAnimationView().playAnimation();
    }

    /**
     * Loads the banner and retries once. For example, a first failure raises the count to 1 and
     * reloads; a second raises it to 2, resets it to 0 and stops.
     */
    private void loadAd() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        view.getAdView().loadAd(adRequest);
        view.getAdView().setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adFailCount++;
                if (adFailCount < 2) {
                    loadAd();
                } else {
                    adFailCount = 0;
                }
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLoaded() {
                adFailCount = 0;
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }

        });
    }

    /**
     * Plays the success animation once, with no repeat.
     */
    private void showSuccessAnimation() {
        view.getAnimationView().setVisibility(View.VISIBLE);
        view.getAnimationView().setAnimation(R.raw.success);
        view.getAnimationView().setRepeatCount(0);
        view.getAnimationView().playAnimation();
    }

    /**
     * Each case is guarded by the current label, so repeated status callbacks for the same state
     * do nothing. The label is read before it is rewritten, which lets each case tell where it
     * came from: for example, case 1 sends the usage report only when coming from connecting.
     */
    private void setState(int connectionState) {
        switch (connectionState) {
            case 1:

                if (!view.getButtonText().equals(App.getInstance().getContext().getString(R.string.stop))) {
                    // Clearing the cached profiles makes the next connect request fresh ones.
                    ProfileCache.defaultProfile = null;
                    ProfileCache.regionProfile = null;
                    ProfileCache.serverProfile = null;

                    MainPresenter.connectionState = 1;

                    // Starts preloading the ad for the next disconnect, then polls until it loads.
                    loadDisconnectedAd();
                    retryLoadingAd();

                    view.setButtonEnabled(true);

                    if (restartHandler != null) {
                        restartHandler.removeCallbacksAndMessages(null);
                    }

                    // Shows the preloaded connect interstitial 400 ms after reaching state 1.
                    closeConnectedAdDelayed();

                    if (view.getButtonText().equals(App.getInstance().getContext().getString(R.string.connecting))) {
                        showSuccessAnimation();

                        sendUsageRequest();
                        App.vpnConnected = true;
                    }

                    view.getStateView().setLevel(1).startAnimation();
                    view.setButtonColor(ContextCompat.getColor(App.getInstance().getContext(), R.color.colorGreen));
                    view.setButtonText(App.getInstance().getContext().getString(R.string.stop));
                }
                break;

            case 3:

                // Skipped if the screen is already idle or in the 3 s preparing pause, so a late
                // failure callback does not restart the pause.
                if (!view.getButtonText().equals(App.getInstance().getContext().getString(R.string.start)) && !view.getButtonText().equals(App.getInstance().getContext().getString(R.string.preparing_again))) {

                    cancelTimeout();

                    MainPresenter.connectionState = 3;

                    // Runs a second teardown 4 s later in case the VPN service was still starting
                    // when stopped.
                    scheduleCleanup();
                    App.lastUpdateTime = 0;
                    App.vpnConnected = false;

                    if (disconnectedAd != null) {
                        // The stop label here means a live connection is ending rather than a
                        // failed attempt, and only then is the disconnect interstitial shown.
                        if (view.getButtonText().equals(App.getInstance().getContext().getString(R.string.stop))) {
                            closeDisconnectedAdDelayed();
                        }
                    }

                    // Any label other than stop means the attempt failed, so the retry toast is
                    // shown.
                    if (!view.getButtonText().equals(App.getInstance().getContext().getString(R.string.stop))) {
                        App.getInstance().showToast(App.getInstance().getContext().getString(R.string.couldnt_connect_try_again), Toast.LENGTH_SHORT, R.color.colorRed);
                    }

                    // After a failed or cancelled connect the button shows preparing_again,
                    // disabled, for 3 s before returning to start. A cancel during getting_config
                    // returns to start at once.
                    if (!view.getButtonText().equals(App.getInstance().getContext().getString(R.string.getting_config))) {
                        setPreparingState(true);
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setPreparingState(false);
                                    }
                                });
                            }
                        }, 3000);

                    } else {
                        setPreparingState(false);
                    }

                    if (connectTimer != null) {
                        connectTimer.cancel();
                        connectTimer = null;
                    }
                    view.getAnimationView().cancelAnimation();
                    view.getStateView().setLevel(3).startAnimation();
                    view.getAnimationView().setVisibility(View.GONE);


                    sendStatusRequest();
                }
                break;

            case 2:
                // Skipped when already connecting, so a second update does not re-arm the
                // watchdog.
                if (!view.getButtonText().equals(App.getInstance().getContext().getString(R.string.connecting))) {
                    MainPresenter.connectionState = 2;
                    App.vpnConnected = null;
                    view.setButtonEnabled(false);
                    if (App.vpnConnected != null) {
                        showLoadingAnimation();
                    }

                    // The watchdog is armed only in settings mode "0" or when a specific server is
                    // chosen, for 10 s on the connector path and 15 s otherwise.
                    if (App.getInstance().getSettings().mode.equals("0") || selectedServerId != -1) {
                        scheduleConnectingTimeout(fastRetry ? 10000L : 15000L);
                    }

                    App.vpnConnected = null;
                    view.getStateView().setLevel(2).startAnimation();
                    view.setButtonText(App.getInstance().getContext().getString(R.string.connecting));
                    view.setButtonColor(ContextCompat.getColor(App.getInstance().getContext(), R.color.colorPrimaryRed));
                }
                break;

            // Unguarded: entered at the start of every attempt from resetConnection, and on
            // replay.
            case 4:
                MainPresenter.connectionState = 4;
                App.vpnConnected = null;
                view.setButtonText(App.getInstance().getContext().getString(R.string.getting_config));
                view.setButtonEnabled(false);
                view.getStateView().setLevel(2).startAnimation();
                showLoadingAnimation();
                view.setButtonColor(ContextCompat.getColor(App.getInstance().getContext(), R.color.colorBrown));
                break;

            default:
                break;
        }

    }

    /**
     * true shows the disabled preparing_again button; false restores the enabled start button.
     */
    private void setPreparingState(Boolean isPreparing) {
        if (isPreparing) {
            view.setButtonEnabled(false);

            view.setButtonText(App.getInstance().getContext().getString(R.string.preparing_again));

            view.setButtonColor(ContextCompat.getColor(App.getInstance().getContext(), R.color.colorBlue));
        } else {
            view.setButtonEnabled(true);

            view.setButtonText(App.getInstance().getContext().getString(R.string.start));
            view.setButtonColor(ContextCompat.getColor(App.getInstance().getContext(), R.color.colorAccent));
        }


    }

    /**
     * Armed by startDelayedConnect after a profile is chosen or requested. If 20 s pass with no
     * cancelTimeout and no stop request, the attempt is torn down.
     */
    private void startTimeoutTimer() {
        responded = false;
        timeoutHandler = new Handler();

        timeoutRunnable = new Runnable() {
            @Override
            public void run() // fire after connect timeout
            {

                if (!responded && !stopRequested) {
                    disconnect();
                    Log.e("MainPresenter", "Vaaay");
                }
            }
        };

        timeoutHandler.postDelayed(timeoutRunnable, 20000);
    }

    /**
     * Besides removing the runnable, setting responded makes a runnable that is already running a
     * no-op.
     */
    private void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        responded = true;
    }

    /**
     * Picks a cached profile. In settings mode "0" with vpnMode other than 100, the region profile
     * is used when no server is chosen and the server profile otherwise. In every other case the
     * server profile is used for a chosen server and the default profile when none is chosen. A
     * missing cache entry triggers a request to App.
     */
    private void chooseProfile() {
        Boolean needCallGetProfile = false;

        if (App.getInstance().getSettings().mode.equals("0")) {
            if (vpnMode != 100) {
                if (selectedServerId == -1) {
                    if (ProfileCache.regionProfile != null) {
                        // Cached profiles go straight to connectProfile, skipping the
                        // getting_config gate and the two-attempt sequence, with the current
                        // fastRetry choosing the path.
                        connectProfile(ProfileCache.regionProfile);
                    } else {
                        needCallGetProfile = true;
                    }
                } else {
                    if (ProfileCache.serverProfile != null) {
                        connectProfile(ProfileCache.serverProfile);
                    } else {
                        needCallGetProfile = true;
                    }
                }
            } else {
                if (selectedServerId != -1) {
                    if (ProfileCache.serverProfile != null) {
                        connectProfile(ProfileCache.serverProfile);
                    } else {
                        needCallGetProfile = true;
                    }
                } else {
                    if (ProfileCache.defaultProfile == null) {
                        needCallGetProfile = true;
                    } else {
                        connectProfile(ProfileCache.defaultProfile);
                    }
                }
            }
        } else {
            if (selectedServerId != -1) {
                if (ProfileCache.serverProfile != null) {
                    connectProfile(ProfileCache.serverProfile);
                } else {
                    needCallGetProfile = true;
                }
            } else {
                if (ProfileCache.defaultProfile == null) {
                    needCallGetProfile = true;
                } else {
                    connectProfile(ProfileCache.defaultProfile);
                }
            }
        }

        if (needCallGetProfile) {

            // Which callback fires decides the route: one profile, one server's details, or a list
            // tried in priority order.
            App.getInstance().requestProfile(new ServerDataCallback() {
                @Override
                public void onProfileLoaded(WebService.profile.Profile configModel) {
                    connectWithProfile(configModel);
                }

                @Override
                public void onServerLoaded(WebService.server.ServerDetails configModel) {
                    connectWithConfig(configModel);
                }

                @Override
                public void onServerListLoaded(ArrayList<WebService.country.Server> profileModels) {
                    onProfilesReceived(profileModels);
                }
            });
        }
    }

    /**
     * Sent after all profiles failed, carrying the device's Android ID and app version code; the
     * reply is ignored.
     */
    private void reportConnectionEvent() {

        App.getInstance().withRetrofit(new ServiceCallback() {
            @Override
            public void onRetrofitReady(Retrofit builder) {
                builder.create(WebService.report.ConnectionReportApi.class).report(App.getInstance().getAndroidId(), App.getInstance().getVersionCode())
                        .enqueue(new Callback<Integer>() {
                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {

                            }

                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {


                            }

                        });
            }
        });
    }

    /**
     * Stops the connector path first, then binds the broadcast-path service to stop its
     * management, and only then moves to state 3, whose guards read the current label.
     */
    private void disconnect() {
        stopVpnService();

        bindVpnService();


        setState(3);
    }

    /**
     * Each connection is used once. When it connects it stops the service's management if one
     * exists and unbinds itself. BIND_AUTO_CREATE creates the service if it is not running. With
     * no context, nothing is bound.
     */
    private void bindVpnService() {
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                OpenVPNService openVPNService = ((OpenVPNService.LocalBinder) service).getService();

                k_2.a(App.getInstance().getActivity());

                if (openVPNService != null) {
                    if (openVPNService.getManagement() != null) {
                        openVPNService.getManagement().stopVPN(false);
                    }

                }

                context.unbindService(this);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

        };

        if (context != null) {
            Intent i = new Intent(context, OpenVPNService.class);
            i.setAction(OpenVPNService.START_SERVICE);
            context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Stops the connector's VPN, then stops and unbinds the connector. If unbinding throws
     * IllegalArgumentException, the field keeps its reference. The static isDisconnectAuto is
     * reset in every case.
     */
    private void stopVpnService() {

        if (connector != null) {
            if (connector.service != null) {
                connector.service.stopVPN();
            }
            try {
                connector.stop();
                connector.unbind();
                connector = null;
            } catch (IllegalArgumentException ignore) {
            }
        }


        OpenConnectManagementThread.isDisconnectAuto = false;

    }

    /**
     * stopMonitoring runs first so only one monitor is active. Mode 100 picks the connector or the
     * receiver from the current fastRetry; modes 200 and 300 force fastRetry to false and true
     * before choosing.
     */
    private void resumeVpnMonitor() {

        stopMonitoring();
        switch (vpnMode) {
            case 100:
                if (fastRetry) {
                    startConnector();
                } else {
                    registerStatusReceiver();
                }
                break;
            case 200:
                fastRetry = false;

                registerStatusReceiver();


                break;
            case 300:
                fastRetry = true;

                startConnector();


                break;
            default:
                break;
        }
    }

    /**
     * Builds a new receiver for "MESSAGE" broadcasts; callers stop the previous one first so no
     * duplicate stays registered.
     */
    private void registerStatusReceiver() {


        statusFilter = new IntentFilter("MESSAGE");

        statusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {

                // The connector handles status in mode 300, so broadcasts are ignored there.
                if (vpnMode == 300) return;

                if (intent.getAction() != null && intent.getAction().equals("MESSAGE")) {

                    // Prefixing "" turns a missing extra into the text "null", so the comparisons
                    // below cannot throw.
                    String status = "" + intent.getStringExtra("Status");

                    if (status.equals("LEVEL_CONNECTED")) {
                        setState(1);
                    } else {
                        if (status.equals("no process running")) {
                            // In mode 100 failure broadcasts are ignored so connectInSequence can
                            // go on to its next attempt; only success is acted on.
                            if (vpnMode == 100) {
                                return;
                            }
                            setState(3);
                        } else if (status.equals("LEVEL_NOTCONNECTED")) {
                            if (vpnMode == 100) {
                                return;
                            }
                            setState(3);
                        }

                    }

                }
            }
        };

        if (context != null) {
            context.registerReceiver(statusReceiver, statusFilter);
        } else {
            App.getInstance().getContext().registerReceiver(statusReceiver, statusFilter);
        }

    }

    /**
     * Uses the presenter's context, or App's when none was set. onUpdate ignores mode 200.
     * Connection state 7 means connecting. A disconnected update ends the attempt only when
     * vpnConnected is non-null; it is null while connecting, so early disconnected updates are
     * skipped. Mode 100 ignores disconnects.
     */
    private void startConnector() {
        Context context = (this.context != null) ? this.context : App.getInstance().appContext;
        connector = new VPNConnector(context, false) {

            @Override
            public void onUpdate(OpenVpnService service) {
                if (vpnMode == 200) {
                    return;
                }
                if (service.getConnectionState() == 7) {
                    setState(2);
                } else if (App.vpnConnected != null && service.getConnectionStateName().equals(App.getInstance().getContext().getString(R.string.state_disconnected))) {
                    if (vpnMode == 100) {
                        return;
                    }
                    setState(3);
                } else if (service.getConnectionStateName().equals(App.getInstance().getContext().getString(R.string.state_connected))) {
                    setState(1);
                }
            }
        };

    }

    /**
     * Tears down whichever monitor is active. A failed unregister leaves the receiver reference
     * set.
     */
    private void stopMonitoring() {
        if (connector != null) {
            try {
                connector.stop();
                connector.unbind();
                connector = null;
            } catch (IllegalArgumentException ignore) {
            }
        }
        if (statusReceiver != null) {
            try {
                context.unregisterReceiver(statusReceiver);
                statusReceiver = null;
            } catch (IllegalArgumentException ignore) {
            }
        }
    }

    /**
     * The timeout is armed after the profile is chosen or requested. From then on only
     * cancelTimeout, called by the profile callbacks or on entering state 3, or a stop request
     * keeps it from disconnecting.
     */
    private void startDelayedConnect() {
        chooseProfile();

        startTimeoutTimer();
    }

    /**
     * On RESULT_OK, builds a profile from the activity's host and starts OpenVpnService with the
     * profile's id and the activity's username and password as extras. startService can throw
     * IllegalStateException on newer Android versions, which shows a toast. Any other result code
     * moves to state 3.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            cisco.ciscotype.a_2 profile = ProfileManager.create(((MainActivity) activity).getHost());
            Intent service = new Intent(App.getInstance().getContext(), OpenVpnService.class);
            service.putExtra(OpenVpnService.EXTRA_UUID, profile.b());
            service.putExtra(OpenVpnService.EXTRA_USERNAME, ((MainActivity) activity).getUsername());
            service.putExtra(OpenVpnService.EXTRA_USERPASS, ((MainActivity) activity).getPassword());
            try {
                App.getInstance().getContext().startService(service);
            } catch (IllegalStateException e) {
                App.getInstance().showToast(App.getInstance().getContext().getString(R.string.not_connected_try_again), Toast.LENGTH_SHORT, R.color.colorPrimaryRed);
            }
        } else {
            setState(3);
        }

    }

    /**
     * Skipped once the button shows start. The receiver replaces any connector so status comes
     * from broadcasts, and stopVpnService shuts down the connector path. setState(2) arms the
     * watchdog before the start call. A RemoteException from that call is ignored, leaving the
     * watchdog or a failure broadcast to end the attempt.
     */
    private void connectOpenVpnProfile(String host, String config, String username, String password, String flagUrl, String cityName) {

        if (!view.getButtonText().equals(App.getInstance().getContext().getString(R.string.start))) {
            stopMonitoring();
            registerStatusReceiver();
            App.getInstance().saveConnectedServer(host, flagUrl, cityName);
            stopVpnService();
            setState(2);
            try {
                de.blinkt.openvpn.a_2.a(App.getInstance().getContext(), config, username, password);
            } catch (RemoteException ignore) {

            }
        }
    }

    /**
     * Polls every 4 s. Each round replaces disconnectedAd with a newly loading ad, and polling
     * stops once the current one reports loaded, or when no ad exists because the context was
     * null.
     */
    private void retryLoadingAd() {
        if (disconnectedAd != null && !disconnectedAd.isLoaded()) {
            loadDisconnectedAd();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                retryLoadingAd();
                            }
                        });
                    }
                }
            }, 4000);
        }
    }

    private void loadDisconnectedAd() {
        if (context != null) {
            disconnectedAd = new InterstitialAd(context);
            disconnectedAd.setAdUnitId(App.getInstance().getContext().getString(R.string.mInterstitialAdWhileDisconnected));
            disconnectedAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Clears the stop flag and any pending cleanup from the previous disconnect. It installs the
     * mode's monitor (mode 100 waits for connectProfile to choose), which resetConnection then
     * removes before connectProfile or connectOpenVpnProfile installs the one used.
     */
    private void restartConnection() {
        stopRequested = false;
        if (cleanupHandler != null) {
            cleanupHandler.removeCallbacksAndMessages(null);
        }
        switch (vpnMode) {
            case 100:
                break;

            case 200:
                fastRetry = false;
                registerStatusReceiver();
                break;

            case 300:
                fastRetry = true;
                startConnector();
                break;
            default:
                break;
        }
        resetConnection();
    }

    /**
     * With a loaded ad already cached, connects at once. Otherwise it starts loading connectedAd
     * and waits 8 s, giving the ad time to load before the connection reaches state 1 and
     * closeConnectedAdDelayed shows it.
     */
    private void handleConnectedAd() {
        if (ProfileCache.cachedAd != null && ProfileCache.cachedAd.isLoaded()) {
            cancelDelayedConnect();
            startDelayedConnect();
        } else {
            ProfileCache.cachedAd = null;
            cancelDelayedConnect();
            if (context != null) {
                connectedAd = new InterstitialAd(context);
                connectedAd.setAdUnitId(App.getInstance().getContext().getString(R.string.mInterstitialAdWhileConnected));
                connectedAd.loadAd(new AdRequest.Builder().build());
            }
            delayHandler = new Handler();

            delayRunnable = new Runnable() {
                @Override
                public void run() //fire after connect delay
                {
                    startDelayedConnect();
                }
            };

            delayHandler.postDelayed(delayRunnable, 8000);
        }
    }

    /**
     * Replaces the field with a new handler each time; only the latest is cleared by
     * restartConnection.
     */
    private void scheduleCleanup() {
        cleanupHandler = new Handler();
        cleanupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindVpnService();
                stopVpnService();
                stopMonitoring();
            }
        }, 4000);
    }

    /**
     * Safe to call with nothing pending; clears both fields so a later call does nothing.
     */
    private void cancelDelayedConnect() {
        if (delayHandler != null) {
            delayHandler.removeCallbacks(delayRunnable);
            delayHandler = null;
            delayRunnable = null;
        }
    }

    /**
     * Waits 400 ms, then shows the cached ad in preference to connectedAd. Each is nulled after
     * showing, so it is shown only once.
     */
    private void closeConnectedAdDelayed() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ProfileCache.cachedAd != null && ProfileCache.cachedAd.isLoaded()) {
                            ProfileCache.cachedAd.show();
                            ProfileCache.cachedAd = null;
                        } else if (connectedAd != null && connectedAd.isLoaded()) {
                            connectedAd.show();
                            connectedAd = null;
                        }

                    }
                });
            }
        }, 400);
    }

    /**
     * Shows the loaded disconnect ad once; if it has not loaded yet, starts a new load for next
     * time.
     */
    private void closeDisconnectedAdDelayed() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disconnectedAd != null && disconnectedAd.isLoaded()) {
                            disconnectedAd.show();
                            disconnectedAd = null;
                        } else {
                            loadDisconnectedAd();
                        }
                    }
                });
            }
        }, 400);
    }

    /**
     * Shows the rating dialog only when App says it is due.
     */
    private void showFeedbackIfNeeded() {

        if (App.getInstance().shouldShowRate()) {
            showFeedbackDialog();
        }
    }

    /**
     * Restores the saved server choice so chooseProfile and the flag icon match it; -1 shows the
     * earth icon.
     */
    private void loadServerFlag() {
        selectedServerId = App.getInstance().getSelectedServerId();

        if (selectedServerId == -1) {
            view.getFlagView().setImageResource(R.drawable.earth);
        } else {
            String url = App.getInstance().getSelectedServerImg();
            App.getInstance().loadImage(url, view.getFlagView());

        }

    }

    /**
     * Replays the saved state through setState. 0, the value before any state is set, does
     * nothing.
     */
    private void applyConnectionState() {
        switch (connectionState) {
            case 1:
                setState(1);
                break;
            case 2:
                setState(2);
                break;
            case 3:
                setState(3);
                break;
            case 4:
                setState(4);
                break;
            default:
                break;
        }
    }

    /**
     * Arms the connecting watchdog, replacing an existing one through a single recursive call.
     * When it fires, for example after 10 s with fastRetry, it disconnects only if the label still
     * shows connecting, an activity exists and vpnMode is not 100. In mode 100 the sequence loop
     * decides instead.
     */
    private void scheduleConnectingTimeout(long timeout) {
        if (connectTimer == null) {
            connectTimer = new Timer();

            connectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (view.getButtonText().equals(App.getInstance().getContext().getString(R.string.connecting))) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (App.getInstance().getActivity() != null && vpnMode != 100) {
                                    Log.e("MainPresenter", "setTimerConnectingState");
                                    disconnect();
                                }
                            }
                        });

                    }
                    connectTimer = null;
                }
            }, timeout);
        } else {
            connectTimer.cancel();
            connectTimer = null;
            scheduleConnectingTimeout(timeout);
        }
    }

    /**
     * Tears down both VPN paths and any monitor, shows getting_config, then hands over to the ad
     * delay and profile choice.
     */
    private void resetConnection() {
        stopVpnService();
        bindVpnService();
        stopMonitoring();
        setState(4);
        handleConnectedAd();
    }

    /**
     * The apk option hands off to App; the other sends a plain-text share intent with the store
     * link through a chooser.
     */
    public void showShareDialog() {
        App.getInstance().showDialog(R.layout.dialog_share, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true, new DialogCallback() {
            @Override
            public void onDialogReady(final Dialog dialog) {
                LinearLayout shareViaPlayStore = dialog.findViewById(R.id.container_share_via_play_store);
                LinearLayout shareViaApkFile = dialog.findViewById(R.id.container_share_via_apk_file);
                shareViaApkFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.getInstance().shareApk();
                        dialog.dismiss();
                    }
                });
                shareViaPlayStore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        String shareBody = "Tornado VPN On Google Play :  \n " + App.getInstance().getContext().getString(R.string.googlePlayUrl);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Tornado VPN App");
                        intent.putExtra(Intent.EXTRA_TEXT, shareBody);

                        App.getInstance().getActivity().startActivity(Intent.createChooser(intent, "Share via"));
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public void showHomeFragment() {
        App.getInstance().replaceFragment(R.id.frame_activity_main, true, HomeFragment.newInstance());
    }

    public void showSecondaryFragment() {
        App.getInstance().replaceFragment(R.id.frame_activity_main, true, SecondaryFragment.newInstance());
    }


    public void showFeedbackDialog() {
        new com.b.a.c_2.a_2(App.getInstance().getActivity())
                .a(App.getInstance().getContext().getResources().getDrawable(R.drawable.vpn, null))
                .a(5.0F)
                .a("How was your experience with us?")
                .a(R.color.black)
                .b("Not Now")
                .c("Never")
                .d("Submit Feedback")
                .e("Tell us where we need to improve")
                .f("Submit")
                .g("Cancel")
                .h(App.getInstance().getContext().getString(R.string.googlePlayUrl))
                .a(new com.b.a.c_2.a_2.a_3() {
                    // Posts the rating, message, device brand and model, OS release and Android ID
                    // as JSON. A reply body of 1 counts as success and turns off further rating
                    // prompts; any other reply, or a network failure, shows the failure toast.
                    @Override
                    public void a(final String message, final float rating) {
                        App.getInstance().withRetrofit(new ServiceCallback() {
                            @Override
                            public void onRetrofitReady(Retrofit builder) {
                                builder.create(WebService.feedback.FeedbackApi.class).send(new Gson().toJson(new WebService.feedback.FeedbackModel(0, Build.BRAND + " : " + Build.MODEL, Build.VERSION.RELEASE, App.getInstance().getAndroidId(), rating, message, null)))
                                        .enqueue(new Callback<Integer>() {
                                            @Override
                                            public void onFailure(Call<Integer> call, Throwable t) {
                                                App.getInstance().showToast(App.getInstance().getContext().getString(R.string.faild_to_send_report_comment), Toast.LENGTH_LONG, R.color.colorRed);
                                            }

                                            @Override
                                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                Log.e("MainPresenter", "onResponse: " + response.body());
                                                if (response.body() != null && response.body() == 1) {
                                                    App.getInstance().setShowRateEnabled(false);
                                                    App.getInstance().showToast(App.getInstance().getContext().getString(R.string.tnx_for_send_report_comment), Toast.LENGTH_LONG, R.color.colorGreen);
                                                } else {
                                                    App.getInstance().showToast(App.getInstance().getContext().getString(R.string.faild_to_send_report_comment), Toast.LENGTH_LONG, R.color.colorRed);
                                                }

                                            }
                                        });
                            }
                        });

                    }
                })
                .a(new com.b.a.a_2() {
                    // Turns off further rating prompts.
                    @Override
                    public void a() {
                        App.getInstance().setShowRateEnabled(false);
                    }
                }).show();
    }
}
