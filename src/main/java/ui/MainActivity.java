/*
 * The single activity: it owns one MainPresenter for its whole life, shows the home fragment only
 * on a first creation, and keeps the host and credentials of the last connect call. connect either
 * opens the system VPN consent screen or, when consent already stands, calls the presenter's
 * onActivityResult itself with RESULT_OK, so both paths end in that one method, which reads the
 * details back through the getters.
 */
package ui;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.drarilia.tornadovpn.free.R;

import app.vpn.main.MainPresenter;

public class MainActivity extends BaseActivity {

    /**
     * Created with the activity, so a new activity after a restart gets a new presenter.
     */
    private final MainPresenter presenter = new MainPresenter();

    private String host;
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        presenter.setContext(this);
        // Only on a first creation; after a restore the fragment manager has already brought the
        // fragments back.
        if (savedInstanceState == null) {
            presenter.showHomeFragment();
        }
    }

    public MainPresenter getPresenter() {
        return presenter;
    }

    // Asks for the VPN permission once; the presenter starts the engine in onActivityResult
    public void connect(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;

        Intent intent = VpnService.prepare(this);
        // prepare returns null when the app already has consent, and then no screen is shown.
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            // Request code 0 and null data, the same values a real result from the consent screen
            // would carry here.
            presenter.onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    // Home stands on the back stack too: Back there leaves the app instead of emptying the screen
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentById(R.id.frame_activity_main) instanceof HomeFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
