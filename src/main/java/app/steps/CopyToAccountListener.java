/*
 * Opens the account picker for moving one contact after the user taps move in the long-press menu.
 * The menu is closed first and the picker lists the step's accounts. A tapped row is handled by
 * AccountSelectListener, and DismissCleanupListener calls clearBusy when the picker is dismissed.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contactedit.ContactItem;
import com.privino.optimizer.MenuDesigner;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

class CopyToAccountListener implements OnClickListener {

    final ContactItem item;
    final Dialog dialog;
    final EditContactStep step;

    CopyToAccountListener(EditContactStep step, Dialog dialog, ContactItem item) {
        this.step = step;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // While isBusyBlocked reports true, the tap is ignored and the menu stays open.
        if (Optimizer.isBusyBlocked()) {
            return;
        }
        dialog.dismiss();
        final Context context = view.getContext();
        final Dialog accDialog = new Dialog(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        accDialog.setContentView(R.layout.opt_dialog_selectaccount);
        // The picker is sized to its content and flagged full-screen, the same set-up as the copy
        // picker in EditContactStep.
        accDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        accDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        accDialog.setCancelable(true);
        MenuDesigner.applyStyle((TextView) accDialog.findViewById(R.id.opt_selectaccount_header), 0.85f);
        // Keys line1 and line2 of each row from buildHeaderRows fill the item layout's two text
        // views. The row position is what AccountSelectListener uses as an index into
        // step.accounts.
        final SimpleAdapter adapter = new SimpleAdapter(Helper.getOptimizer(), CommonMethods.buildHeaderRows(context, step.accounts), R.layout.opt_dialog_selectaccount_item, new String[]{"line1", "line2"}, new int[]{R.id.opt_dialog_select_item_line1, R.id.opt_dialog_select_item_line2});
        final ListView list = (ListView) accDialog.findViewById(R.id.opt_selectaccount_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AccountSelectListener(this, list, accDialog));
        accDialog.setOnDismissListener(new DismissCleanupListener(this));
        try {
            accDialog.show();
        } catch (BadTokenException e) {
            android.util.Log.e("EditContactStep", "accDialog", e);
        }
    }
}
