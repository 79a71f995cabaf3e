/*
 * Builds and shows the filter, sort and statistics dialogs, and flips the selection of all
 * entries. The filter dialog creates fresh views and FilterToggle objects on each opening. It
 * keeps one FilterSettings and the last target in static fields, so text, spinner, group and
 * toggle states survive between openings for the same target. Both the filter and the sort dialog
 * apply their result in a dismiss listener, so nothing changes while the dialog is open.
 */
package app.filter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.privino.optimizer.MenuDesigner;
import com.privino.optimizer.R;

import app.contact.Contact;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.steps.OptimizationStep;

import java.util.List;

public abstract class OptimizerDialogs {
    /**
     * Shared by every filter dialog opening; it is created on first use.
     */
    private static FilterSettings filterSettings;
    /**
     * Target of the last filter dialog; a different target clears the toggle states.
     */
    private static OptimizationStep currentTarget;

    /**
     * With highlightAll, checked items always pass the filter, and selectAll runs after the filter
     * is applied. Otherwise the filter is applied with true and selectAll is not called.
     */
    public static void showFilterDialog(final InternalData coad, final OptimizationStep target, final View rootView, final boolean highlightAll) {
        final Dialog dialog = new Dialog(Helper.getOptimizer(), android.R.style.Theme_Holo_Dialog_NoActionBar);
        dialog.setContentView(R.layout.opt_dialog_filter);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setCancelable(true);
        MenuDesigner.applyStyle((TextView)dialog.findViewById(R.id.opt_filter_header), 0.85f);

        CheckBox cbText = (CheckBox)dialog.findViewById(R.id.opt_filter_search_checkbox);
        CheckBox cbField = (CheckBox)dialog.findViewById(R.id.opt_filter_contains_checkbox);
        CheckBox cbGroup = (CheckBox)dialog.findViewById(R.id.opt_filter_group_checkbox);

        final EditText edsearch = (EditText)dialog.findViewById(R.id.opt_filter_search);
        final Spinner contains = (Spinner)dialog.findViewById(R.id.opt_filter_contains);
        final Spinner groups = (Spinner)dialog.findViewById(R.id.opt_filter_group);

        // The same list backs the spinner and the restore loop below, so spinner positions match
        // list indexes.
        final List<InternalData.GroupEntry> groupList = coad.collectGroups();
        groups.setAdapter(new ArrayAdapter<InternalData.GroupEntry>(Helper.getOptimizer(),
                android.R.layout.simple_list_item_1, groupList));

        // Label ids come in positive, negative, disabled order, as FilterToggle.setState reads
        // them.
        final FilterToggle toggleText = new FilterToggle(cbText, (TextView)dialog.findViewById(R.id.opt_filter_search_title),
                new int[]{R.string.opt_filter_descr1_with, R.string.opt_filter_descr1_without, R.string.opt_filter_descr1});

        final FilterToggle toggleField = new FilterToggle(cbField, (TextView)dialog.findViewById(R.id.opt_filter_contains_title),
                new int[]{R.string.opt_filter_descr2_with, R.string.opt_filter_descr2_without, R.string.opt_filter_descr2});

        final FilterToggle toggleGroup = new FilterToggle(cbGroup, (TextView)dialog.findViewById(R.id.opt_filter_group_title),
                new int[]{R.string.opt_filter_descr3_with, R.string.opt_filter_descr3_without, R.string.opt_filter_descr3});

        final FilterSettings filterSettings;
        // The settings are created only once. filterEnabled is set from each call's highlightAll.
        if (OptimizerDialogs.filterSettings == null) {
            OptimizerDialogs.filterSettings = new FilterSettings(highlightAll);
        }
        OptimizerDialogs.filterSettings.filterEnabled = highlightAll;

        filterSettings = OptimizerDialogs.filterSettings;
        // The new toggles take over the states held by the previous opening's toggles, or Disabled
        // on the first opening.
        filterSettings.setToggle(toggleText, 0);
        filterSettings.setToggle(toggleField, 1);
        filterSettings.setToggle(toggleGroup, 2);
        // The toggle states are kept only while the dialog is opened for the same target.
        if (OptimizerDialogs.currentTarget != target) {
            // Targets are compared by reference, so only the same step object keeps the states;
            // the reset itself does not touch the views.
            filterSettings.resetToggles();
            OptimizerDialogs.currentTarget = target;
        }

        // Must follow the reset so the checkboxes and labels show the final states.
        filterSettings.applyToggles();

        edsearch.setText(filterSettings.searchText);
        // Restores the last spinner position without animation; the field filter reads fieldOrder
        // at this position.
        contains.setSelection(filterSettings.spinnerPosition, false);

        // Selects the entry whose id matches the stored one. With no match the spinner keeps its
        // first entry, and with several matches the last one wins.
        for (int i = 0; i < groupList.size(); ++i) {
            if (groupList.get(i).groupId == filterSettings.groupId) {
                groups.setSelection(i, false);
            }
        }

        // Tapping a whole row or its checkbox advances the same toggle.
        dialog.findViewById(R.id.opt_filter_search_holder).setOnClickListener(toggleText);
        dialog.findViewById(R.id.opt_filter_contains_holder).setOnClickListener(toggleField);
        dialog.findViewById(R.id.opt_filter_group_holder).setOnClickListener(toggleGroup);
        cbText.setOnClickListener(toggleText);
        cbField.setOnClickListener(toggleField);
        cbGroup.setOnClickListener(toggleGroup);
        // Touching the search field switches the text toggle on if it was off.
        edsearch.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                toggleText.enableIfDisabled();
            }
        });

        // Listeners are attached after layout so the initial selection does not enable the toggles.
        contains.post(new Runnable() {
            public void run() {
                contains.setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        toggleField.enableIfDisabled();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        toggleField.enableIfDisabled();
                    }

                });
            }
        });

        groups.post(new Runnable() {
            public void run() {
                groups.setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        toggleGroup.enableIfDisabled();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        toggleGroup.enableIfDisabled();
                    }
                });
            }
        });

        // Returning false leaves the editor action to the default handling.
        edsearch.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        // OK only dismisses. The filter is built in the dismiss listener, which also runs when the
        // dialog is cancelled with back.
        dialog.findViewById(R.id.opt_filter_ok).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Reads the views at close time. getSelectedItem is null when the group list is
                // empty, and buildFilter turns that into id 0.
                Filter filter = filterSettings.buildFilter(edsearch.getText().toString(), contains.getSelectedItemPosition(), (InternalData.GroupEntry) groups.getSelectedItem());
                if (highlightAll) {
                    coad.changeTracker.applyFilter(filter, false);
                    coad.changeTracker.selectAll();
                } else {
                    coad.changeTracker.applyFilter(filter, true);
                }

                // The header is refreshed only after the filter has been applied.
                target.updateHeader();

                ImageView butSearch = (ImageView) rootView.findViewById(R.id.opt_header_butsearch);
                // A checked box means a positive or negative toggle is on, so the active icon is
                // shown.
                if (cbText.isChecked() || cbField.isChecked() || cbGroup.isChecked()) {
                    butSearch.setImageResource(R.drawable.header_filter_active);
                } else {
                    butSearch.setImageResource(R.drawable.header_filter);
                }
            }
        });

        dialog.show();
    }

    /**
     * Selects none when every item is already checked, and selects all otherwise: with 3 of 5
     * checked, all 5 become checked. An empty list has 0 of 0 checked and takes the select-none
     * branch.
     */
    public static void toggleAll(InternalData coad, OptimizationStep target) {
        if (coad.changeTracker.countChecked() == coad.changeTracker.getCount()) {
            coad.changeTracker.selectNone();
        } else {
            coad.changeTracker.selectAll();
        }
    }

    /**
     * Preselects the spinners from the current sort key and order. On dismiss it sorts with a
     * comparator built from their positions, where position 0 of the order spinner means
     * ascending.
     */
    public static void showSortDialog(final InternalData coad) {
        final Dialog dialog = new Dialog(Helper.getOptimizer(), android.R.style.Theme_Holo_Dialog_NoActionBar);
        dialog.setContentView(R.layout.opt_dialog_sort);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setCancelable(true);
        MenuDesigner.applyStyle((TextView)dialog.findViewById(R.id.opt_sort_header), 0.85f);

        final int sortIndex = coad.changeTracker.getSortKey();
        final int ascDescIndex = coad.changeTracker.getSortOrder();

        final Spinner sortSpinner = (Spinner)dialog.findViewById(R.id.opt_sort_spinner);
        sortSpinner.setSelection(sortIndex);

        final Spinner ascDescSpinner = (Spinner)dialog.findViewById(R.id.opt_sort_ascdesc);
        ascDescSpinner.setSelection(ascDescIndex);

        ((Button)dialog.findViewById(R.id.opt_filter_ok)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Dismiss also follows a back-press cancel, so the chosen order is applied either
                // way.
                boolean asc = ascDescSpinner.getSelectedItemPosition() == 0;
                SortComparator comparator = new SortComparator(sortSpinner.getSelectedItemPosition(), asc);
                coad.changeTracker.sortBy(comparator);
            }
        });

        dialog.show();
    }

    /**
     * Counts contacts not marked deleted as the total and, among them, those flagged dirty. It
     * then shows the selection count, the total and the dirty count on three lines.
     */
    public static void showStatisticsDialog(InternalData coad, List<OptimizationStep> contactEditCallbacks) {
        int i = 0;
        int selected = 0;
        int total = 0;

        try {
            for (; i < coad.contacts.size(); ++i) {
                if (!coad.contacts.get(i).data.deleted && !coad.contacts.get(i).data.deleted && coad.contacts.get(i).data.dirty) {
                    ++selected;
                }

                if (!coad.contacts.get(i).data.deleted) {
                    ++total;
                }
            }

            Dialog dialog1 = new Dialog(Helper.getOptimizer(), android.R.style.Theme_Holo_Dialog_NoActionBar);
            dialog1.setContentView(R.layout.opt_dialog_statistics);
            dialog1.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dialog1.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog1.setCancelable(true);
            MenuDesigner.applyStyle((TextView)dialog1.findViewById(R.id.opt_statistics_header), 0.85f);
            ((TextView)dialog1.findViewById(R.id.opt_statistics_resultsoptimalization)).setText(coad.getSelection().count + "\n" + total + "\n" + selected);

            for (int j = 0; j < contactEditCallbacks.size(); ++j) {
                int blockId = ((OptimizationStep) contactEditCallbacks.get(j)).getStatisticsLayoutId();
                int viewId = ((OptimizationStep) contactEditCallbacks.get(j)).getStatisticsTextId();
                // A step that returns -1 for either id gets no statistics block, which stays as
                // the layout defines it. The other steps show their found and fixed counts on two
                // lines.
                if (blockId != -1 && viewId != -1) {
                    ((LinearLayout) dialog1.findViewById(blockId)).setVisibility(View.VISIBLE);
                    ((TextView) dialog1.findViewById(viewId)).setText(((OptimizationStep) contactEditCallbacks.get(j)).getFoundCount() + "\n" + ((OptimizationStep) contactEditCallbacks.get(j)).getFixedCount());
                }
            }

            dialog1.show();
        } catch (Exception e) {
            Log.e("Optimizer", "OnSummaryClicked", e);
            Helper.getOptimizer().showToast(R.string.opt_exception_loaddialog);
        }
    }
}
