/*
 * The two outcomes of a confirmation dialog, each handed the dialog.
 */
package callbacks;

import android.content.DialogInterface;

public interface ConfirmDialogCallback {
    void onNegative(DialogInterface dialog);

    void onPositive(DialogInterface dialog);
}
