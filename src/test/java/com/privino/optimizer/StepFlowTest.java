package com.privino.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.contactedit.ContactItem;
import app.contacts.AccountInfo;
import app.contacts.Helper;
import app.steps.CapitalizationStep;
import app.steps.FinalOverwriteStep;
import host.App;
import host.DialogLooper;

/**
 * One toolbox step driven through Optimizer's own flow: its execute fills the list it shows, the
 * header and progress texts are its own, and Next leads to the final overwrite.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@Config(shadows = DialogLooper.class)
public class StepFlowTest {
	private Optimizer app;

	@Before
	public void setUp() throws Exception {
		app = App.start();
		app.findViewById(R.id.opt_welcome_next).performClick();
		App.waitFor(() -> app.screenState.isState(ScreenStateMachine.Screen.IntroScreenLoadedAccounts));
	}

	private String text(int id) {
		return ((TextView) app.optMainView.findViewById(id)).getText().toString();
	}

	/**
	 * Chooses the account on the accounts screen, which loads its contacts.
	 */
	private void chooseAccount(String name, String type) throws Exception {
		app.accountsButton.performClick();
		ListView list = app.findViewById(R.id.opt_accountcontacts_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			Object tag = row.getTag(R.string.opt_tagid_accountindex);
			if (tag instanceof AccountInfo && ((AccountInfo) tag).matches(name, type))
				list.performItemClick(row, i, i);
		}
		App.waitFor(() -> app.screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed));
	}

	@Test
	public void toolboxStepShowsItsOwnListAndTextsThenNextLeadsToFinalOverwrite() throws Exception {
		chooseAccount("anna@example.com", "com.google");

		// unpaid, the toolbox step still runs after the notice is confirmed
		App.answer(AlertDialog.BUTTON_POSITIVE);
		ToolboxHelper.runToolboxItem(app.session, new CapitalizationStep(), false);
		App.waitFor(() -> app.optMainView.findViewById(R.id.opt_advancedstep_list) != null
			&& ((ListView) app.optMainView.findViewById(R.id.opt_advancedstep_list)).getAdapter() != null);
		ListView list = app.optMainView.findViewById(R.id.opt_advancedstep_list);

		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ContactItem) list.getAdapter().getItem(i)).getType().getDisplayName());
		assertEquals(List.of("peter miller"), names);
		assertEquals(Helper.getString(R.string.opt_steps_capitalization), text(R.id.opt_main_layoutStepname));
		assertEquals(Helper.getString(R.string.opt_screentext_capitalization), text(R.id.opt_main_layoutTitle));
		List<CharSequence> progress = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				progress.add(shadowOf((ProgressDialog) d).getMessage());
		assertTrue(progress.toString(), progress.contains(Helper.getString(R.string.opt_screentext__searchingcapitalization)));

		// the row's check box, then Next
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, 1, 1), text(R.id.opt__header_found));
		app.optMainView.findViewById(R.id.opt_main_next).performClick();
		App.waitFor(() -> app.stepIndex == 1);
		assertTrue(app.steps.get(1) instanceof FinalOverwriteStep);
		assertEquals(Helper.getString(R.string.opt_steps_finaloverwrite), text(R.id.opt_main_layoutStepname));
		Button write = app.optMainView.findViewById(R.id.opt_finaloverwrite_write);
		assertEquals(View.VISIBLE, write.getVisibility());
		assertEquals(Helper.getString(R.string.opt_button_pay), write.getText().toString());
	}
}
