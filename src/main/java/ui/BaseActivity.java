/*
 * Every activity that extends it registers itself with App right after the platform's onCreate.
 */
package ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.drarilia.tornadovpn.free.App;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().setActivity(this);
    }
}
