/*
 * Finds contacts whose fields contain a user-entered text, ignoring case, and proposes replacing
 * each occurrence. execute needs a pattern: without one it opens a forced pattern dialog. With one
 * it scans the non-deleted contacts through findMatches and addMatch, which run
 * SearchPattern.highlight on each field and collect the rewritten text and an HTML preview into a
 * ContactItem for the change tracker. savePattern stores a new pattern, then repeats onEnter's
 * restore-and-clear steps and redisplays the current step.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.DialogHelper;
import com.privino.optimizer.DialogHelper.DialogResult;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import app.contact.Contact;
import app.contactdata.Organization;
import app.contactdata.PostalAddress;
import app.contacts.CommonMethods;
import app.contacts.CommonMethods.CleanupMode;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactedit.ContactItem;
import app.contactedit.ContactItem.ContactField;
import app.contactedit.ContactListAdapter.DisplayMode;
import app.contactedit.HeaderManager;
import app.logging.DebugLog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchReplaceStep extends BaseStep {
	/**
	 * Current find/replace pair; init creates it empty, so find is null until savePattern stores a
	 * non-empty text.
	 */
	SearchPattern pattern;
	InternalData session;
	/**
	 * Container set by setContainer; updateHeader reads its views, so it must be set first.
	 */
	LinearLayout view;

	public static class SearchPattern {
		/**
		 * find is what the dialog prefills and what savePattern compares with to detect an
		 * unchanged entry.
		 */
		String find, findLower;
		String replace;
		/**
		 * Results of the last highlight call that found a match; a later match overwrites them, so
		 * addMatch copies them at once.
		 */
		public String replacedText, highlightedText;
		
		public void set(String find, String replace) {
			this.find = find;
			// This uses the default locale; addMatch reads it to skip an empty pattern.
			this.findLower = find.toLowerCase(Locale.getDefault());
			this.replace = replace;
		}
		
		// Replaces every case-insensitive occurrence; also builds an HTML variant with the replacements marked
		public boolean highlight(String value) {
			StringBuilder replaced = new StringBuilder();
			StringBuilder highlighted = new StringBuilder();
			int p = 0;
			int lastPointer = 0;
			// Pattern.quote makes regex characters in the user's text literal, and UNICODE_CASE
			// extends case folding beyond ASCII.
			Matcher matcher = Pattern.compile(Pattern.quote(find), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value);
			// Matching runs case-insensitively on the original value, so its offsets always fit
			// it. findLower must not be empty: an empty pattern matches at p every time, so the
			// loop would never end. addMatch checks this before calling.
			while(true) {
				if (!matcher.find(p))
					break;
				int pos = matcher.start();

				// Example: find "st", replace "Street", value "Main St": the match spans 5 to 7,
				// so "Main " is copied and then "Street" is added; the matched text's own casing
				// is dropped.
				replaced.append(value, lastPointer, pos);
				replaced.append(replace);
				highlighted.append(value, lastPointer, pos);
				highlighted.append("<font color='#fb605e'>" + replace + "</font>");
				
				// Searching resumes after the match, so overlapping occurrences are not replaced
				// twice: "aaa" with find "aa" yields one replacement.
				p = matcher.end();
				lastPointer = p;
			}
			// lastPointer stays 0 only when nothing matched, because a non-empty match ends after
			// position 0; the earlier results are then left unchanged.
			if (lastPointer == 0)
				return false;
			replaced.append(value, lastPointer, value.length());
			highlighted.append(value, lastPointer, value.length());
			
			replacedText = replaced.toString();
			highlightedText = highlighted.toString();
			return true;
		}

	}

	@Override
	public void init(InternalData session, Context activity) {
		this.session = session;
		pattern = new SearchPattern();
		loadStrings(activity, R.string.opt_steps_searchreplace, R.string.opt_screentext_searchreplace, R.string.opt_screentext_searchreplace_short);
	}

	@Override
	public void applyItem(final ContactItem item) {
		// Long-click menu with a single entry, relabeled to open the merge preview; checked items
		// preview the suggested change, unchecked ones the original.
		try {
			final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_edit);

			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_edit)).setText(R.string.opt_longclick_original);
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_edit)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While the optimizer is busy the click is ignored and the dialog stays open;
					// clearBusy runs only after the preview has been started.
					if (Optimizer.isBusyBlocked())
						return;
					dialog.dismiss();
		
					if (item.isChecked())
						CommonMethods.showMergePreview(item, ActionType.Suggested);
					else
						CommonMethods.showMergePreview(item, ActionType.Original);
					
					Optimizer.clearBusy();
				}
			});
				
			dialog.show();
		} catch (Exception ex) {
			if (DebugLog.enabled) DebugLog.logMessage("SearchReplaceStep", "lc_10", DebugLog.formatException(ex));
		}
	}

	@Override
	public DisplayMode getItemType() {
		return DisplayMode.SuggestedChangesAll;
	}

	@Override
	public void updateHeader() {
		TextView found = (TextView)view.findViewById(R.id.opt__header_found);
		found.setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, session.changeTracker.countChecked(), session.changeTracker.getCount()));
	}

	/**
	 * Adds a ContactField only when the field has text, the pattern is non-empty and highlight
	 * finds at least one occurrence; otherwise matches is left as it is.
	 */
	private void addMatch(String field, byte type, int subIndex, ArrayList<ContactField> matches) {
		if (!CommonMethods.isEmpty2(field) && !CommonMethods.isEmpty2(pattern.findLower)) {
			if (pattern.highlight(field))
				matches.add(new ContactField(type, subIndex, pattern.replacedText, pattern.highlightedText));
		}
	}

	private ContactItem findMatches(Contact contact, boolean showProgress) {
		ArrayList<ContactField> matches = new ArrayList<ContactField>();

		// Each field is tagged with a constant byte type and an index: single-valued fields use
		// -1, list entries their list position.
		addMatch(contact.getDisplayName(), (byte) 18, -1, matches);
		addMatch(contact.getFirstName(), (byte) 16, -1, matches);
		addMatch(contact.getLastName(), (byte) 17, -1, matches);
		addMatch(contact.getMiddleName(), (byte) 15, -1, matches);
		addMatch(contact.getNamePrefix(), (byte) 13, -1, matches);
		addMatch(contact.getNameSuffix(), (byte) 14, -1, matches);

		// Deleted entries are skipped, but the loop index still counts them, so subIndex stays the
		// entry's position in the full list.
		for (int i = 0; i < contact.getPhones().size(); i++)
			if (!contact.getPhones().get(i).deleted)
				addMatch(contact.getPhones().get(i).value, (byte) 0, i, matches);
		for (int i = 0; i < contact.getEmails().size(); i++)
			if (!contact.getEmails().get(i).deleted)
				addMatch(contact.getEmails().get(i).address, (byte) 1, i, matches);
		for (int i = 0; i < contact.getAddresses().size(); i++)
			if (!contact.getAddresses().get(i).deleted) {
				PostalAddress address = contact.getAddresses().get(i);
				addMatch(address.getNeighborhood(), (byte) 26, i, matches);
				addMatch(address.getCity(), (byte) 22, i, matches);
				addMatch(address.getCountry(), (byte) 24, i, matches);
				addMatch(address.getPoBox(), (byte) 21, i, matches);
				addMatch(address.getState(), (byte) 25, i, matches);
				addMatch(address.getStreet(), (byte) 20, i, matches);
				addMatch(address.getZipCode(), (byte) 23, i, matches);
			}
		for (int i = 0; i < contact.getOrganizations().size(); i++)
			if (!contact.getOrganizations().get(i).deleted) {
				Organization org = contact.getOrganizations().get(i);
				addMatch(org.getCompany(), (byte) 40, i, matches);
				addMatch(org.getDepartment(), (byte) 44, i, matches);
				addMatch(org.getAddress(), (byte) 43, i, matches);
				addMatch(org.getPosition(), (byte) 41, i, matches);
				addMatch(org.getTitle(), (byte) 42, i, matches);
			}
		for (int i = 0; i < contact.getRelations().size(); i++)
			if (!contact.getRelations().get(i).deleted)
				addMatch(contact.getRelations().get(i).value, (byte) 5, i, matches);
		for (int i = 0; i < contact.getWebsites().size(); i++)
			if (!contact.getWebsites().get(i).deleted)
				addMatch(contact.getWebsites().get(i).value, (byte) 6, i, matches);


		addMatch(contact.getBirthday(), (byte) 10, -1, matches);
		addMatch(contact.getAnniversary(), (byte) 9, -1, matches);
		addMatch(contact.getNickname(), (byte) 11, -1, matches);
		addMatch(contact.getNote(), (byte) 12, -1, matches);

		// With showProgress true, only contacts with a match produce an item, and a copy of the
		// contact is kept in original; with false, an item is returned even when matches is empty.
		if (matches.size() > 0 || !showProgress) {
			if (showProgress)
				contact.original = contact.copy();
			return new ContactItem(contact, matches, false);
		} else
			return null;
	}

	@Override
	public void onEnter() {
		// Calls restoreContacts and then clearCache(true) before the scan; savePattern makes the
		// same two calls when the pattern changes.
		CommonMethods.restoreContacts(session);
		session.clearCache(true);
	}
	
	@Override
	public void onExit() {
		// Runs applyCleanup in SuggestedChanges mode and stores its result in session.titleCount.
		session.titleCount = CommonMethods.applyCleanup(session, CleanupMode.SuggestedChanges);
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public StepKind getStepKind() {
		return StepKind.Step;
	}
	
	@Override
	public boolean hasChanges() {
		return session.hasContactChanges();
	}

	@Override
	public boolean isCancelEnabled() {
		return true;
	}

	@Override
	public int getErrorResId() {
		return 0;
	}

	@Override
	public int getFoundCount() {
		return 0;
	}

	@Override
	public int getFixedCount() {
		return 0;
	}

	@Override
	public StepGroup getGroup() {
		return StepGroup.Other;
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public void reset() {
	}

	@Override
	public StepCategory getCategory() {
		return StepCategory.Others;
	}

	@Override
	public boolean isBackEnabled() {
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_advancedstep;
	}

	@Override
	public int getStatisticsTextId() {
		return -1;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public int getStatisticsLayoutId() {
		return -1;
	}

	@Override
	public int getListId() {
		return R.id.opt_advancedstep_list;
	}

	@Override
	public boolean isSkipEnabled() {
		return session.changeTracker.getCount() > 0;
	}

	@Override
	public String getProgressText() {
		return Helper.getString(R.string.opt_screentext__searchingsearchreplace);
	}

	@Override
	public void setContainer(LinearLayout view) {
		this.view = view;
	}

	@Override
	public void executeAction(ContactItem item, ActionType mode) {
	}

	@Override
	public void onSaved(ContactItem ci) {
	}

	final void savePattern(EditText findET, EditText replaceET, Dialog dialog, boolean forced) {
		// Only a zero-length find text is rejected; the replace text may be empty, in which case
		// each match is removed.
		String finding = findET.getEditableText().toString(), replacing = replaceET.getEditableText().toString();
		if (finding.length() == 0) {
			// The dialog stays open after the toast so the user can correct the entry.
			Helper.getOptimizer().showToast(R.string.opt_screentext__emptypattern);
		} else {
			// In forced mode there is no earlier pattern to compare with, so the entry is applied
			// at once.
			if (forced) {
				pattern.set(finding, replacing);
				dialog.dismiss();
				CommonMethods.restoreContacts(session);
				session.clearCache(true);
				Helper.getOptimizer().showCurrentStep();
			} else {
				if (finding.equals(pattern.find) && replacing.equals(pattern.replace)) {
					dialog.dismiss();
				} else {
					// Asks for confirmation before reloading, passing No as the default; on any
					// answer but Yes the dialog stays open with the edited text.
					DialogResult result = DialogHelper.showChoiceDialog("", Helper.getString(R.string.opt_screentext__internationalization_reload), DialogResult.No, true);
					if (result == DialogResult.Yes) {
						pattern.set(finding, replacing);
						dialog.dismiss();
						CommonMethods.restoreContacts(session);
						session.clearCache(true);
						Helper.getOptimizer().showCurrentStep();
					}
				}
			}
		}
	}
	
	public void showPatternDialog(boolean forced) {
		if (DebugLog.enabled) DebugLog.logMessage("SearchReplaceStep", "scd_10", "");
		// runOnUiThread runs the task on the UI thread, at once if the caller is already on it, so
		// this method can be called from other threads.
		Helper.getOptimizer().runOnUiThread(new PatternDialogTask(this, forced));
	}

	@Override
	public void execute() {
		if (DebugLog.enabled) DebugLog.logMessage("SearchReplaceStep", "pc_10", String.valueOf(pattern.find));
		
		// Without a pattern the user has to enter one first
		if (CommonMethods.isEmpty2(pattern.find)) {
			// Forced, so the dialog cannot be cancelled; its OK path reloads the contacts and
			// calls showCurrentStep.
			showPatternDialog(true);
		} else {
			// Progress is reported for every index, deleted contacts included, so it reaches the
			// full list size; a failure on one contact is logged and the scan goes on.
			for (int i = 0; i < session.contacts.size(); i++) {
				if (!session.contacts.get(i).data.deleted) {
					try {
						ContactItem result = findMatches(session.contacts.get(i), true);
						if (result != null)
							session.changeTracker.addItem(result);
					} catch (Exception ex) {
						if (DebugLog.enabled) DebugLog.logMessage("SearchReplaceStep", "li_10", DebugLog.formatException(ex));
					}
				}
				reportProgress(i);
			}
		}
	}

	@Override
	public void accept(HeaderManager headers) {
		headers.addSortSearchReplaceHeader(this, session);
	}

}
