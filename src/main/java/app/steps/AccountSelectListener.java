/*
 * Moves the long-pressed contact into the account tapped in the picker. CopyToAccountListener
 * builds the picker and passes itself in, so the contact, the step's account list, the session and
 * the writer are all reached through parent.
 */
package app.steps;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import app.contact.Contact;
import app.contactdata.ChangeFlag;
import app.contacts.AccountInfo;
import app.contacts.Helper;
import app.logging.DebugLog;
import com.privino.optimizer.R;

class AccountSelectListener implements OnItemClickListener {

    final CopyToAccountListener parent;
    final ListView list;
    final Dialog dialog;

    AccountSelectListener(CopyToAccountListener parent, ListView list, Dialog dialog) {
        this.parent = parent;
        this.list = list;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView view1, View view, int index, long l) {
        // The list is disabled at once so a second tap cannot start another move; the picker is
        // dismissed at the end.
        list.setEnabled(false);
        // The row index is used directly on step.accounts, the same list the picker rows were
        // built from.
        AccountInfo target = parent.step.accounts.get(index);
        AccountInfo src = parent.step.session.getSelection();
        // Picking the contact's current account saves nothing and only closes the picker.
        if (!src.matches(target.accountName, target.accountType)) {
            parent.item.getType().setAccountName(target.accountName);
            parent.item.getType().setAccountType(target.accountType);
            parent.item.getType().data.dirty = true;
            parent.item.getType().data.flags.set(ChangeFlag.ACCOUNT_NAME, true);
            parent.item.getType().data.flags.set(ChangeFlag.ACCOUNT_TYPE, true);
            try {
                parent.step.contactWriter.save(parent.item.getType());
                // Counts move only after a successful save, e.g. 5 and 2 become 4 and 3, and
                // refreshAfterEdit then removes the item from the list.
                src.count--;
                target.count++;
                Contact.clear(parent.item.getType());
                parent.step.refreshAfterEdit(parent.item);
            } catch (Exception e) {
                if (DebugLog.enabled) {
                    DebugLog.logMessage("EditContactStep", "lc_20", DebugLog.formatException(e));
                }
                Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
            }
        }
        dialog.dismiss();
    }
}
