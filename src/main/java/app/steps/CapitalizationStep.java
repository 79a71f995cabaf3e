/*
 * Finds contacts whose name parts have the wrong letter case, proposes recapitalized versions and
 * lets the user review them as a wizard step. execute runs each non-deleted contact through
 * buildChangedContact, which applies capitalizeName to each name field and adds the resulting
 * items to the shared change tracker. capitalizeName splits a name at separators and hands each
 * word to capitalizeWord. That method upper-cases the first letter, lower-cases the rest and
 * treats letters after Mc/O'/D' and Mac/Nic/Van/Von specially. init must set state before any
 * other call, and onExit applies the suggestions and stores the fixed count.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.util.ArrayList;

import app.contact.Contact;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.ContactEditDialog;
import app.contactedit.HeaderManager;
import app.logging.DebugLog;

public class CapitalizationStep extends BaseStep {
	/**
	 * These are compared case-sensitively and by exact length, and a listed word is left unchanged
	 * only when a period follows it, as in "prof.".
	 */
	private static final String[] skipWords = new String[] { "ml", "st", "nejml", "nejst", "arch", "art", "doc", "prof" };
	/**
	 * Once the built word equals one of these, the next letter is forced to upper case, so
	 * "mcdonald" becomes "McDonald".
	 */
	private static final String[] irregularPrefixes = new String[] { "Mc", "O'", "D'", "O`", "D`" };
	/**
	 * Once the built word equals one of these, the next letter keeps its case, so "VANDERBILT"
	 * becomes "VanDerbilt" while "vanderbilt" becomes "Vanderbilt".
	 */
	private static final String[] particlePrefixes = new String[] { "Mac", "Nic", "Van", "Von" };

	/**
	 * Shared step data set in init; it holds the contacts, the change tracker and the found and
	 * fixed counters.
	 */
	InternalData state;
	LinearLayout listContainer;

	// Returns the recapitalized name, or null when nothing needs to change.
	public static String capitalizeName(String displayName) {
		if (displayName == null)
			return null;
		// Names that start with an academic title and names containing @ are kept exactly as
		// typed.
		if (hasTitlePrefix(displayName))
			return null;
		if (displayName.contains("@"))
			return null;
		StringBuilder result = new StringBuilder();
		boolean changed = false;
		int position = 0;
		while (position < displayName.length()) {
			// Separators are copied unchanged, and each run of characters up to the next separator
			// is one word.
			if (CommonMethods.isSeparator(displayName.charAt(position))) {
				result.append(displayName.charAt(position));
				position++;
				continue;
			}
			int nextSeparatorIndex = position;
			while ((nextSeparatorIndex < displayName.length())
					&& !CommonMethods.isSeparator(displayName.charAt(nextSeparatorIndex))) {
				nextSeparatorIndex++;
			}
			// Example, if space is a separator: "jOHN mcdonald" gives "John" and "McDonald", so
			// the result is "John McDonald".
			String capitalized = CapitalizationStep.capitalizeWord(displayName, position, nextSeparatorIndex - position);
			if (capitalized != null) {
				result.append(capitalized);
				changed = true;
			} else {
				result.append(displayName, position, nextSeparatorIndex);
			}
			position = nextSeparatorIndex;
		}
		if (changed) {
			if (DebugLog.enabled) {
				DebugLog.logAtLevel("CapitalizationStep", "ce_10", displayName + ";" + result.toString(),
						2);
			}
			return result.toString();
		}
		return null;
	}

	/**
	 * With increaseCount true (the scan), it returns null when no field changed, and otherwise
	 * counts the contact in prefixCount and snapshots it as original. With false (after an edit),
	 * it always returns an item, even with no fields, and leaves the counters alone.
	 */
	private ContactItem buildChangedContact(Contact contact, boolean increaseCount) {
		ArrayList fields = new ArrayList();
		// A name part is looked at only when isEmpty2 reports its Alt counterpart as non-empty;
		// the main value is what gets recapitalized.
		if (!CommonMethods.isEmpty2(contact.getDisplayNameAlt())) {
			String displayName = capitalizeName(contact.getDisplayName());
			if (displayName != null) {
				// Each change becomes a ContactField with a fixed type code per name part and
				// index -1.
				fields.add(new ContactItem.ContactField((byte) 18, -1, displayName));
			}
		}
		if (!CommonMethods.isEmpty2(contact.getFirstNameAlt())) {
			String firstName = capitalizeName(contact.getFirstName());
			if (firstName != null) {
				fields.add(new ContactItem.ContactField((byte) 16, -1, firstName));
			}
		}
		if (!CommonMethods.isEmpty2(contact.getMiddleNameAlt())) {
			String middleName = capitalizeName(contact.getMiddleName());
			if (middleName != null) {
				fields.add(new ContactItem.ContactField((byte) 15, -1, middleName));
			}
		}
		if (!CommonMethods.isEmpty2(contact.getLastNameAlt())) {
			String lastName = capitalizeName(contact.getLastName());
			if (lastName != null) {
				fields.add(new ContactItem.ContactField((byte) 17, -1, lastName));
			}
		}
		if (fields.size() > 0 || !increaseCount) {
			if (increaseCount) {
				state.prefixCount++;
				// The snapshot is taken before the item is built, so the contact keeps its
				// pre-change values.
				contact.original = contact.copy();
			}
			return new ContactItem(contact, fields, false);
		}
		return null;
	}

	/**
	 * True when the slice of the given length at position equals one of words exactly, case
	 * included; words of another length are skipped without comparing characters.
	 */
	private static boolean matchesAnyWord(CharSequence surrogate, int position, int length, String[] words) {
		boolean matches = false;
		for (int j = 0; j < words.length; j++) {
			String referenceWord = words[j];
			if (length == referenceWord.length()) {
				matches = true;
				for (int k = 0; k < length; k++) {
					if (surrogate.charAt(position + k) != referenceWord.charAt(k)) {
						matches = false;
						break;
					}
				}
				if (matches) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the recased word, or null for an empty word, for a skip word followed by a period,
	 * or for a word whose case is already right.
	 */
	private static String capitalizeWord(CharSequence surrogate, int position, int length) {
		if (length == 0) {
			return null;
		}
		if (matchesAnyWord(surrogate, position, length, skipWords)) {
			if (position + length < surrogate.length() && surrogate.charAt(position + length) == '.') {
				return null;
			}
		}
		StringBuilder result = new StringBuilder();
		result.append(Character.toUpperCase(surrogate.charAt(position)));
		// Upper-casing the first letter alone counts as a change, e.g. "john" starts as "J".
		boolean changed = result.charAt(0) != surrogate.charAt(position);
		for (int i = 1; i < length; i++) {
			char c = surrogate.charAt(position + i);
			// The prefix test looks at the whole built result from the word start, so it affects
			// only the letter directly after a two-character prefix at the start of the word.
			if (matchesAnyWord(result, 0, result.length(), irregularPrefixes)) {
				if (Character.isLowerCase(c)) {
					c = Character.toUpperCase(c);
					changed = true;
				}
			} else if (!matchesAnyWord(result, 0, result.length(), particlePrefixes)) {
				if (Character.isUpperCase(c)) {
					c = Character.toLowerCase(c);
					changed = true;
				}
			}
			result.append(c);
		}
		if (changed) {
			return result.toString();
		}
		return null;
	}

	private static boolean hasTitlePrefix(String displayName) {
		// These are checked with case-sensitive startsWith, so any name beginning with these
		// letters is skipped, not only names with a separate title.
		String[] prefixes = { "Ed.D", "Ph.D", "BcA", "MgA", "JUDr", "MUDr", "RNDr", "CSc", "DrSc", "DSc", "prof", "doc" };

		for (int i = 0; i < prefixes.length; i++)
			if (displayName.startsWith(prefixes[i])) {
				return true;
			}
		return false;
	}

	@Override
	public void updateHeader() {
		TextView view = (TextView) this.listContainer.findViewById(R.id.opt__header_found);
		view.setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, state.changeTracker.countChecked(), state.changeTracker.getCount()));
	}

	@Override
	public void onEnter() {
		CommonMethods.restoreContacts(state);
		state.clearCache(true);
	}

	@Override
	public StepCategory getCategory() {
		return StepCategory.Optimisation;
	}

	@Override
	public int getStatisticsTextId() {
		return R.id.opt_statistics_capitalization;
	}

	@Override
	public void onExit() {
		// The count that applyCleanup returns for the suggested changes becomes the value
		// getFixedCount reports.
		state.suffixCount = CommonMethods.applyCleanup(this.state, CommonMethods.CleanupMode.SuggestedChanges);
	}

	@Override
	public StepKind getStepKind() {
		return StepKind.Step;
	}

	@Override
	public void setContainer(LinearLayout list) {
		this.listContainer = list;
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_advancedstep;
	}

	@Override
	public String getProgressText() {
		return Helper.getString(R.string.opt_screentext__searchingcapitalization);
	}

	@Override
	public int getErrorResId() {
		return 0;
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public StepGroup getGroup() {
		return StepGroup.Other;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public void reset() {
	}

	@Override
	public int getStatisticsLayoutId() {
		return R.id.opt_statisticsholder_capitalization;
	}

	@Override
	public void execute() {
		// Deleted contacts are skipped, but reportProgress still runs for every index, so progress
		// follows list positions.
		for (int i = 0; i < state.contacts.size(); i++) {
			if (!state.contacts.get(i).data.deleted)
				try {
					ContactItem contact = buildChangedContact(state.contacts.get(i), true);
					if (contact != null) {
						state.changeTracker.addItem(contact);
					}
				} catch (Exception ex) {
					// A failure on one contact is logged, and the scan goes on with the next.
					if (DebugLog.enabled) {
						DebugLog.logMessage("CapitalizationStep", "pc_10", DebugLog.formatException(ex));
					}
				}
			reportProgress(i);
		}
	}

	@Override
	public void applyItem(final ContactItem item) {
		try {
			// Long-click menu: the edit entry opens the editor, and the delete entry is relabelled
			// with opt_longclick_original and shows the merge preview instead.
			final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_editdelete);

			TextView edit = (TextView) dialog.findViewById(R.id.opt_dialog_longclick_edit);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap is ignored while isBusyBlocked returns true; otherwise busy is
					// cleared after the action.
					if (Optimizer.isBusyBlocked())
						return;

					dialog.dismiss();
					// Checked items open with the suggested values, unchecked ones with the
					// original values.
					if (item.isChecked()) {
						executeAction(item, ActionType.Suggested);
					} else {
						executeAction(item, ActionType.Original);
					}
					Optimizer.clearBusy();
				}
			});

			TextView restore = (TextView) dialog.findViewById(R.id.opt_dialog_longclick_delete);
			restore.setText(R.string.opt_longclick_original);
			restore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Optimizer.isBusyBlocked())
						return;

					dialog.dismiss();
					if (item.isChecked()) {
						CommonMethods.showMergePreview(item, ActionType.Suggested);
					} else {
						CommonMethods.showMergePreview(item, ActionType.Original);
					}
					Optimizer.clearBusy();
				}
			});
			dialog.show();
		} catch (Exception ex) {
			if (DebugLog.enabled) {
				DebugLog.logMessage("CapitalizationStep", "lc_10", DebugLog.formatException(ex));
			}
		}
	}

	@Override
	public ContactListAdapter.DisplayMode getItemType() {
		return ContactListAdapter.DisplayMode.SuggestedChangesNames;
	}

	@Override
	public boolean hasChanges() {
		return state.hasContactChanges();
	}

	@Override
	public boolean isCancelEnabled() {
		return true;
	}

	@Override
	public void accept(HeaderManager handler) {
		handler.addSortSearchHeader(this, state);
	}

	@Override
	public int getFoundCount() {
		return state.prefixCount;
	}

	@Override
	public int getFixedCount() {
		return state.suffixCount;
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public boolean isBackEnabled() {
		return false;
	}

	@Override
	public void executeAction(ContactItem contact, ActionType origin) {
		ContactEditDialog dialog = new ContactEditDialog(contact, 1, this, origin);
		// Only Suggested sets readOnly, so suggested values can be viewed but not edited here.
		if (origin == ActionType.Suggested) {
			dialog.readOnly = true;
		}
		dialog.show(true);
	}

	@Override
	public boolean isSkipEnabled() {
		// Skip is offered only when the scan put at least one item into the tracker.
		return this.state.changeTracker.getCount() > 0;
	}

	@Override
	public void onSaved(ContactItem contact) {
		try {
			// It is rebuilt with increaseCount false, so a saved contact always yields a
			// replacement item and the found count stays the same.
			ContactItem modified = buildChangedContact(contact.getType(), false);
			state.changeTracker.replaceItem(contact, modified);
		} catch (Exception ex) {
			if (DebugLog.enabled) {
				DebugLog.logMessage("CapitalizationStep", "rci_10", DebugLog.formatException(ex));
			}
			// The toast is shown on any failure, whether or not logging is enabled.
			Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
		}
	}

	@Override
	public int getListId() {
		return R.id.opt_advancedstep_list;
	}

	@Override
	public void init(InternalData state, Context context) {
		// state must be set here before execute, onEnter, onExit or any list callback runs, since
		// all of them read it.
		this.state = state;
		loadStrings(context, R.string.opt_steps_capitalization, R.string.opt_screentext_capitalization, R.string.opt_screentext_capitalization_short);
	}
}
