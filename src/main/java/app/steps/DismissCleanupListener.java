/*
 * Calls clearBusy when the account picker from CopyToAccountListener closes, whether after a
 * chosen row or by being cancelled.
 */
package app.steps;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

import com.privino.optimizer.Optimizer;

class DismissCleanupListener implements OnDismissListener {

    final CopyToAccountListener parent;

    DismissCleanupListener(CopyToAccountListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Optimizer.clearBusy();
    }
}
