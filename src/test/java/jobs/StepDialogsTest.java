package jobs;

import static jobs.EditContactsTest.header;
import static jobs.EditContactsTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import host.App;
import host.DialogLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The step list's dialogs opened from a step's header buttons (filter, sort, select all or
 * none, statistics) and the final overwrite's preview of changes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DialogLooper.class)
public class StepDialogsTest {
	/**
	 * The names (first line) of the list's rows, in order.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(App.texts(list.getAdapter().getView(i, null, list)).get(0));
		}
		return names;
	}

	/**
	 * Clicks the button and returns the dialog it opens, laid out once before the main looper runs
	 * what the dialog posted, as a phone's first frame does (the filter dialog posts its spinner
	 * listeners so that the spinners' first selection does not turn their filters on).
	 */
	static Dialog open(View button) {
		button.performClick();
		View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * From the start to a toolbox tool (its group and title) on the first account, unpaid: yes to
	 * going on without searching duplicates, OK to the note that writing needs the full version.
	 */
	static Optimizer openTool(int group, String title) throws Exception {
		Optimizer opt = EditContactsTest.openMenuWithAccount();
		opt.findViewById(R.id.opt___menu_advanced_toolbox).performClick();
		App.waitFor(() -> true);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		ViewGroup tools = opt.findViewById(group);
		for (int i = 0; i < tools.getChildCount(); i++) {
			if (App.texts(tools.getChildAt(i)).contains(title)) {
				tools.getChildAt(i).performClick();
				App.waitFor(() -> true);
			}
		}
		EditContactsTest.waitForStep(opt);
		return opt;
	}

	@Test
	public void selectAllMakesAPartialSelectionFullAndAFullOneEmpty() throws Exception {
		Optimizer opt = openTool(R.id.opt_toolbox_others, "Delete contacts");
		EditContactsTest.row(list(opt), "Tom Becker").performClick();
		App.waitFor(() -> true);
		assertEquals("1 of 8 contacts selected", header(opt));

		opt.findViewById(R.id.opt_header_butselectall).performClick();
		App.waitFor(() -> true);
		assertEquals("8 of 8 contacts selected", header(opt));
		opt.findViewById(R.id.opt_header_butselectall).performClick();
		App.waitFor(() -> true);
		assertEquals("0 of 8 contacts selected", header(opt));
	}

	@Test
	public void previewShowsTheChangedContactsAndDeletesFromThem() throws Exception {
		Optimizer opt = openTool(R.id.opt_toolbox_optimisations, "Capitalization");
		// The step's own name, title and search text.
		assertEquals(List.of(opt.getString(R.string.opt_steps_capitalization), opt.getString(R.string.opt_screentext_capitalization)),
				List.of(App.texts(opt.optMainView.findViewById(R.id.opt_main_layoutStepname)).get(0), App.texts(opt.optMainView.findViewById(R.id.opt_main_layoutTitle)).get(0)));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& opt.getString(R.string.opt_screentext__searchingcapitalization).equals(shadowOf((ProgressDialog) d).getMessage().toString())));
		EditContactsTest.row(list(opt), "peter miller").performClick();
		App.waitFor(() -> true);
		opt.findViewById(R.id.opt_main_next).performClick();
		App.waitFor(() -> true);
		View previewButton = opt.findViewById(R.id.opt_finaloverwrite_preview);
		App.waitFor(() -> previewButton.getVisibility() == View.VISIBLE);
		assertEquals("Buy full version", ((TextView) opt.findViewById(R.id.opt_finaloverwrite_write)).getText().toString());

		previewButton.performClick();
		App.waitFor(() -> true);
		Dialog preview = ShadowDialog.getLatestDialog();
		ListView changes = preview.findViewById(R.id.opt_advancedstep_list);
		assertEquals(List.of("<empty>", "John Smith", "John Smith", "Lisa Wong", "Maria Garcia", "Maria Garcia", "Peter Miller", "Tom Becker"), names(changes));
		assertEquals(List.of("Preview of changes", "These contacts will be changed when you write the changes.", "Showing 8 contacts"),
				App.texts(preview.getWindow().getDecorView()).subList(0, 3));
		List<String> texts = App.texts(preview.getWindow().getDecorView());
		assertEquals("Close", texts.get(texts.size() - 1));

		// The row's delete button goes through the final step to the preview: asks, then drops it.
		EditContactsTest.row(changes, "Tom Becker").findViewById(R.id.opt_contactsrow_delete).performClick();
		App.waitFor(() -> true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> true);
		assertEquals(false, names(changes).contains("Tom Becker"));
		assertEquals("Showing 7 contacts", ((TextView) preview.findViewById(R.id.opt__header_found)).getText().toString());
	}

	@Test
	public void statisticsShowTheWizardsCounts() throws Exception {
		a_2.purchases.add(new Purchase("token", List.of("optimizer_pro")));
		try {
			Optimizer opt = EditContactsTest.openMenuWithAccount();
			opt.findViewById(R.id.opt___menu_advanced_wizard).performClick();
			App.waitFor(() -> true);
			// The step chooser: only capitalization stays checked.
			DialogLooper.answers.add(() -> {
				Dialog chooser = ShadowDialog.getLatestDialog();
				ListView steps = chooser.findViewById(R.id.opt_stepschoosing_list);
				for (int i = 0; i < steps.getAdapter().getCount(); i++) {
					View row = steps.getAdapter().getView(i, null, steps);
					if (App.texts(row).contains("Capitalization") != ((CheckBox) row.findViewById(R.id.opt_stepschoosing_item_checkbox)).isChecked()) {
						row.performClick();
					}
				}
				chooser.findViewById(R.id.opt_stepschoosing_but).performClick();
			});
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			App.waitFor(() -> true);
			EditContactsTest.waitForStep(opt);
			EditContactsTest.row(list(opt), "peter miller").performClick();
			App.waitFor(() -> true);
			opt.findViewById(R.id.opt_main_next).performClick();
			App.waitFor(() -> true);
			View summary = opt.findViewById(R.id.opt_finaloverwrite_summary);
			App.waitFor(() -> summary.getVisibility() == View.VISIBLE);
			summary.performClick();
			App.waitFor(() -> true);
			// The account's 8 contacts, all kept, 1 of them changed; the block of the one step run, its 1 found and fixed.
			assertEquals(List.of("Summary", "Contacts in the account:\nContacts kept:\nContacts selected:", "8\n8\n1", "Capitalization", "Found:\nFixed:", "1\n1"),
					App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		} finally {
			a_2.purchases.clear();
		}
	}

	@Test
	public void filterShowsTheContactsWithAndThenWithoutTheText() throws Exception {
		Optimizer opt = EditContactsTest.openEditContactsStep();
		Dialog filter = open(opt.findViewById(R.id.opt_header_butsearch));
		EditText search = filter.findViewById(R.id.opt_filter_search);
		search.performClick();
		App.waitFor(() -> true);
		search.setText("Lisa");
		filter.findViewById(R.id.opt_filter_ok).performClick();
		App.waitFor(() -> true);
		assertEquals(List.of("Lisa Wong"), names(list(opt)));
		assertEquals("Showing 1 contacts", header(opt));

		// The dialog opens again with the text; a second click on the box turns "with" into
		// "without".
		filter = open(opt.findViewById(R.id.opt_header_butsearch));
		assertEquals("Lisa", ((EditText) filter.findViewById(R.id.opt_filter_search)).getText().toString());
		filter.findViewById(R.id.opt_filter_search_checkbox).performClick();
		App.waitFor(() -> true);
		filter.findViewById(R.id.opt_filter_ok).performClick();
		App.waitFor(() -> true);
		assertEquals("Showing 7 contacts", header(opt));
		assertEquals(false, names(list(opt)).contains("Lisa Wong"));
	}

	@Test
	public void sortOrdersTheListByTheChosenFieldAndOrder() throws Exception {
		Optimizer opt = EditContactsTest.openEditContactsStep();
		Dialog sort = open(opt.findViewById(R.id.opt_header_butsort));
		((Spinner) sort.findViewById(R.id.opt_sort_spinner)).setSelection(6);
		((Spinner) sort.findViewById(R.id.opt_sort_ascdesc)).setSelection(1);
		sort.findViewById(R.id.opt_filter_ok).performClick();
		App.waitFor(() -> true);
		// Times contacted, descending: John Smith 5 times, Lisa Wong twice, the others never.
		assertEquals(List.of("John Smith", "Lisa Wong"), names(list(opt)).subList(0, 2));

		sort = open(opt.findViewById(R.id.opt_header_butsort));
		assertEquals(6, ((Spinner) sort.findViewById(R.id.opt_sort_spinner)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) sort.findViewById(R.id.opt_sort_ascdesc)).getSelectedItemPosition());
	}
}
