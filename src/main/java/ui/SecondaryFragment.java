/*
 * A second screen from fragment_secondary: its toolbar is titled my_ip and its navigation pops the
 * back stack to return to the screen below. The IP text and flag come from App's saved IpInfo.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarilia.tornadovpn.free.App;
import com.drarilia.tornadovpn.free.R;

import Custom.AppToolbar;
import WebService.ip.IpInfo;
import fragments.BaseFragment;
import listeners.ToolbarCallback;

// Shows the personal IP address that App saved, with its flag
public class SecondaryFragment extends BaseFragment {

    public static SecondaryFragment newInstance() {
        return new SecondaryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_secondary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppToolbar.create()
                .attach(view, true, -1, -1)
                .setTitle(getString(R.string.my_ip))
                .apply(new ToolbarCallback() {
                    @Override
                    public void onViewsReady(TextView title, ImageView mainIcon, ImageView toolsOneIcon, ImageView toolsTwoIcon) {
                    }

                    @Override
                    public void onNavigationClick() {
                        // Popping the back stack returns to the screen beneath, which is home when
                        // it was opened from there.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });

        // Read once at view creation; the text and flag are not updated while the screen stays
        // open.
        IpInfo ipInfo = App.getInstance().getPersonalIpInfo();
        ((TextView) view.findViewById(R.id.txt_ip_secondary)).setText(ipInfo.ip);
        // The flag is loaded through App.loadImage from the country code, the same loader the
        // region list uses.
        App.getInstance().loadImage(ipInfo.countryCode, view.findViewById(R.id.img_flag_secondary));
    }
}
