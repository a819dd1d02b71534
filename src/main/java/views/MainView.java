/*
 * What a presenter may do to the home screen: read and set the button's text, set its enabled
 * state and colour, and reach the flag, animation, gauge and ad views.
 */
package views;

import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdView;

import Custom.SpeedMotorCustom;

public interface MainView extends BaseView {
    String getButtonText();

    void setButtonText(String text);

    void setButtonEnabled(boolean enabled);

    void setButtonColor(int color);

    ImageView getFlagView();

    LottieAnimationView getAnimationView();

    SpeedMotorCustom getStateView();

    AdView getAdView();
}
