/*
 * Asks a web service for update details about this app's package. When the reported version code
 * is higher than the installed one, it shows a dialog listing the changes. checkForUpdates gets a
 * Retrofit instance from App through a ServiceCallback, builds the ServiceRequest interface and
 * enqueues the call. The response callback does the version check and passes the parsed fields to
 * showUpdateDialog, which can also be called on its own with a prepared change list. A failed
 * request gives no visible result.
 */
package Custom;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarilia.tornadovpn.free.App;
import com.drarilia.tornadovpn.free.R;

import WebService.update.ServiceRequest;
import WebService.update.UpdateInfo;
import adapters.ChangeListAdapter;
import callbacks.DialogCallback;
import callbacks.ServiceCallback;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UpdateChecker {

    private Handler handler;

    public void checkForUpdates() {
        handler = new Handler(Looper.getMainLooper());

        // checkForUpdates returns without waiting for the answer, because enqueue delivers the
        // response later to the Callback below.
        App.getInstance().withRetrofit(new ServiceCallback() {
            @Override
            public void onRetrofitReady(Retrofit builder) {
                // The running app's package name is the only request argument, so the answer is
                // specific to this package.
                builder.create(ServiceRequest.class)
                        .getUpdateInfo(App.getInstance().getPackageName())
                        .enqueue(new Callback<UpdateInfo>() {
                            @Override
                            public void onFailure(Call<UpdateInfo> call, Throwable t) {

                            }

                            @Override
                            public void onResponse(Call<UpdateInfo> call, Response<UpdateInfo> response) {
                                // Nothing is shown when response.body() returns null.
                                if (response.body() != null) {
                                    UpdateInfo updateInfo = response.body();
                                    int currentVersionCode = App.getInstance().getVersionCode();

                                    // An installed code of 0 skips the check, so no dialog
                                    // appears. Nine digits at most keeps parseInt inside int
                                    // range, since 999999999 is below 2147483647. With an
                                    // installed code of 41, "42" shows the dialog and "41" does
                                    // not.
                                    if (currentVersionCode != 0) {
                                        // versionCode arrives as a string. Surrounding spaces are
                                        // dropped, and a value that is no whole number, such as a
                                        // dotted version, is not taken as newer.
                                        if (updateInfo.versionCode != null && updateInfo.versionCode.trim().matches("\\d{1,9}") && Integer.parseInt(updateInfo.versionCode.trim()) > currentVersionCode) {
                                            // Only the value 1 counts as forced, and any other
                                            // number makes the update optional.
                                            Boolean forceUpdate = updateInfo.forceUpdate == 1;

                                            // The changes arrive as one string with entries
                                            // separated by "~". "Fix A~Fix B" becomes two rows,
                                            // and a string with no "~" becomes one row.
                                            ArrayList<String> updateChangeList = new ArrayList<>(Arrays.asList(updateInfo.changes.split("~")));

                                            // The dialog is requested at full width and at the
                                            // height of its content.
                                            showUpdateDialog(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, forceUpdate, updateInfo.downloadUrl, updateChangeList);
                                        }
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * App shows R.layout.dialog_update and hands the built dialog to onDialogReady, where the
     * views are filled. width and height are passed straight on to App.
     */
    public void showUpdateDialog(int width, int height, Boolean forceUpdate, final String downloadUrl, ArrayList<String> changes) {
        App.getInstance().showDialog(R.layout.dialog_update,
                width, height, false, new DialogCallback() {
                    @Override
                    public void onDialogReady(final Dialog dialog) {
                        TextView forceTxt = dialog.findViewById(R.id.txt_update_force_dialog_update);

                        RecyclerView changeListRecycler = dialog.findViewById(R.id.recycler_change_list_dialog_update);

                        Button acceptBtn = dialog.findViewById(R.id.btn_accept_dialog_update);
                        Button denyBtn = dialog.findViewById(R.id.btn_deny_dialog_update);

                        LinearLayout percentageContainer = dialog.findViewById(R.id.container_percentage_download_dialog_update);
                        LinearLayout waitingContainer = dialog.findViewById(R.id.container_waiting_responce);

                        LinearLayout actionsContainer = dialog.findViewById(R.id.container_actions_dialog_update);

                        AppCompatSeekBar downloadPer = dialog.findViewById(R.id.seek_bar_percentage_download_dialog_update);
                        TextView downloadPerTxt = dialog.findViewById(R.id.txt_percentage_download_dialog_update);

                        // A forced update shows the notice text and hides the deny button, so the
                        // only action offered is accept.
                        forceTxt.setVisibility(forceUpdate ? View.VISIBLE : View.GONE);

                        changeListRecycler.setLayoutManager(new LinearLayoutManager(App.getInstance().getContext()));
                        changeListRecycler.setAdapter(new ChangeListAdapter(changes));
                        denyBtn.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);

                        // This listener opens the download URL through App and does not dismiss
                        // the dialog. The deny listener is the only one here that closes it.
                        acceptBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                App.getInstance().openUrl(downloadUrl);
                            }
                        });

                        denyBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }

}
