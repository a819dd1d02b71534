/*
 * The home screen: it inflates fragment_home, finds the connect button, flag, animation, gauge and
 * ad views, and hands itself to the activity's MainPresenter as the MainView, so the presenter
 * drives those views through the getters and setters here. Clicks only forward: the connect
 * button, the flag and the two toolbar icons each call one presenter method. In onViewCreated the
 * views are found and the listeners set before attach and start, so the presenter gets a ready
 * view. When the view goes, the presenter is released and detached before the fragment's own
 * teardown.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.drarilia.tornadovpn.free.R;
import com.google.android.gms.ads.AdView;

import Custom.AppToolbar;
import Custom.SpeedMotorCustom;
import app.vpn.main.MainPresenter;
import fragments.BaseFragment;
import listeners.ToolbarCallback;
import views.MainView;

public class HomeFragment extends BaseFragment implements MainView {

    private MainPresenter presenter;
    private Button connectButton;
    private ImageView flagView;
    private LottieAnimationView animationView;
    private SpeedMotorCustom stateView;
    private AdView adView;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires a MainActivity host. The presenter belongs to the activity, so it
        // outlives this view and is shared with it.
        presenter = ((MainActivity) getActivity()).getPresenter();

        connectButton = view.findViewById(R.id.btn_connect_home);
        flagView = view.findViewById(R.id.img_flag_home);
        animationView = view.findViewById(R.id.animation_home);
        stateView = view.findViewById(R.id.gauge_home);
        adView = view.findViewById(R.id.ad_view_home);

        // The two tool icons get the share and info drawables; onViewsReady wires them to the
        // share dialog and to the secondary screen.
        AppToolbar.create()
                .attach(view, false, R.drawable.share, R.drawable.info)
                .setTitle(getString(R.string.app_name))
                .setMainIcon(R.drawable.vpn)
                .apply(new ToolbarCallback() {
                    @Override
                    public void onViewsReady(TextView title, ImageView mainIcon, ImageView toolsOneIcon, ImageView toolsTwoIcon) {
                        toolsOneIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                presenter.showShareDialog();
                            }
                        });
                        toolsTwoIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                presenter.showSecondaryFragment();
                            }
                        });
                    }

                    @Override
                    public void onNavigationClick() {
                    }
                });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onConnectClick();
            }
        });
        flagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.changeServerRegion();
            }
        });

        // BasePresenter stores the activity, root view and this view here, so start, called next,
        // finds them in place.
        presenter.attach((BaseActivity) getActivity(), view, this);
        presenter.start();
    }

    @Override
    public void onDestroyView() {
        // release, then onViewDetached, both before super, so the presenter stops while the views
        // still exist.
        presenter.release();
        presenter.onViewDetached();
        super.onDestroyView();
    }

    @Override
    public String getButtonText() {
        // Read from the button itself, so it returns whatever text the presenter set last.
        return connectButton.getText().toString();
    }

    @Override
    public void setButtonText(String text) {
        connectButton.setText(text);
    }

    @Override
    public void setButtonEnabled(boolean enabled) {
        connectButton.setEnabled(enabled);
    }

    @Override
    public void setButtonColor(int color) {
        connectButton.setBackgroundColor(color);
    }

    @Override
    public ImageView getFlagView() {
        return flagView;
    }

    @Override
    public LottieAnimationView getAnimationView() {
        return animationView;
    }

    @Override
    public SpeedMotorCustom getStateView() {
        return stateView;
    }

    @Override
    public AdView getAdView() {
        return adView;
    }
}
