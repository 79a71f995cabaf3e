/*
 * Proposes cleaned-up phone numbers for the non-deleted contacts. execute calls buildChanges for
 * each contact: each live phone value is normalized by Helper.extractPhoneNumber, repeated
 * separators are collapsed, and values spelled with letters are turned into keypad digits by
 * pickVariant. Values that differ become ContactFields in a ContactItem for the change tracker.
 * addedCount and updatedCount hold the values returned by getFoundCount and getFixedCount, and
 * onSaved rebuilds an edited item's changes.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import app.contact.Contact;
import app.contacts.CommonMethods;
import app.contacts.CommonMethods.CleanupMode;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactedit.ContactEditDialog;
import app.contactedit.ContactItem;
import app.contactedit.ContactItem.ContactField;
import app.contactedit.ContactListAdapter.DisplayMode;
import app.contactedit.HeaderManager;
import app.logging.DebugLog;

import java.util.ArrayList;

public class SimplifyNumbersStep extends BaseStep {
	InternalData session;
	LinearLayout view;
	
	@Override
	public void init(InternalData session, Context activity) {
		this.session = session;
		loadStrings(activity, R.string.opt_steps_simplifynumbers, R.string.opt_screentext_simplifynumbers, R.string.opt_screentext_simplifynumbers_short);
	}

	private ContactItem buildChanges(Contact contact, boolean showProgress) {
		ArrayList<ContactField> changes = new ArrayList<ContactField>();
		// Only phone entries (type 0) are examined. Deleted ones are skipped but keep their
		// index.
		for (int i = 0; i < contact.getPhones().size(); i++) {
			if (!contact.getPhones().get(i).deleted) {
				String normalized = Helper.extractPhoneNumber(contact.getPhones().get(i).value);
				// Collapsing runs only on results longer than 4 characters; shorter ones are
				// compared exactly as returned.
				if (normalized != null && normalized.length() > 4) {
					// Drop a separator that repeats the previous character
					StringBuilder formatted = new StringBuilder();
					formatted.append(normalized.charAt(0));
					// A character is dropped only when isSeparator accepts it and it equals the
					// character before it in normalized. If '-' is a separator, "030--1234"
					// becomes "030-1234", and longer runs also shrink to one, because each
					// character is compared with its unfiltered predecessor.
					for (int k = 1; k < normalized.length(); k++)
						if (!CommonMethods.isSeparator(normalized.charAt(k)) || normalized.charAt(k-1) != normalized.charAt(k))
							formatted.append(normalized.charAt(k));
					normalized = formatted.toString();
				}
				// A change is proposed only when the result differs from the stored value, so a
				// number that is already in normalized form adds nothing.
				if (!contact.getPhones().get(i).value.equals(normalized)) {
					// Three letters in a row mean the number is spelled out in letters
					boolean hasText = false;
					int textCount = 0;
					// The letter run is measured on the original value, and any non-letter resets
					// it, so "AB1C" never qualifies.
					for (int k = 0; k < contact.getPhones().get(i).value.length(); k++) {
						if (Character.isLetter(contact.getPhones().get(i).value.charAt(k))) {
							textCount ++;
							if (textCount >= 3) {
								hasText = true;
								break;
							}
						} else {
							textCount = 0;
						}
					}
					// Three letters in a row select variant 2, keypad digits built from the
					// original; otherwise variant 1 keeps the normalized number.
					String entire = pickVariant(contact.getPhones().get(i).value, normalized, hasText ? 2 : 1); 
					changes.add(new ContactField((byte) 0, i, entire));
				}
			}
		}

		// showProgress true returns null for a contact without changes, while false always returns
		// an item, so onSaved has something to replace the tracked one with.
		if (changes.size() > 0 || !showProgress) {
			if (showProgress)
				session.addedCount++;
			if (showProgress)
				contact.original = contact.copy();
			return new ContactItem(contact, changes, false);
		} else
			return null;
	}
	
	/**
	 * Selects the value for a phone: 0 gives the original, 1 the recommended text, 2 a keypad
	 * translation, and any other number an empty string; buildChanges passes only 1 or 2.
	 */
	private String pickVariant(String original, String recommended, int variant) {
		if (DebugLog.enabled) DebugLog.logAtLevel("SimplifyNumbersStep", "cn_10", original + ";;;" + recommended + ";;;" + String.valueOf(variant), 2);
		String value;
		if (variant == 0)
			value = original;
		else if (variant == 1)
			value = recommended;
		else if (variant == 2) {
			// Letters become the digits of a phone keypad
			StringBuilder sb = new StringBuilder();
			// normalizeName is applied to the original before mapping, and the letter mapping
			// covers only ASCII a to z after lower-casing.
			String normalized = Helper.normalizeName(original);
			for (int i = 0; i < normalized.length(); i++) {
				char ch = Character.toLowerCase(normalized.charAt(i));
				// Letters map to the standard keypad groups, with p to s and w to z holding four
				// letters each: a normalized "flowers" becomes "3569377".
				if (ch >= 'a' && ch <= 'c')
					sb.append('2');
				else if (ch >= 'd' && ch <= 'f')
					sb.append('3');
				else if (ch >= 'g' && ch <= 'i')
					sb.append('4');
				else if (ch >= 'j' && ch <= 'l')
					sb.append('5');
				else if (ch >= 'm' && ch <= 'o')
					sb.append('6');
				else if (ch >= 'p' && ch <= 's')
					sb.append('7');
				else if (ch >= 't' && ch <= 'v')
					sb.append('8');
				else if (ch >= 'w' && ch <= 'z')
					sb.append('9');
				else { 
					sb.append(normalized.charAt(i));
				}
			}
			value = sb.toString();
			if (DebugLog.enabled) DebugLog.logAtLevel("SimplifyNumbersStep", "cn_20", value, 2);
		} else
			value = "";
		return value;
	}

	@Override
	public void onEnter() {
		CommonMethods.restoreContacts(session);
		session.clearCache(true);
	}
	
	@Override
	public void onExit() {
		// The count returned by applyCleanup is what getFixedCount reports afterwards.
		session.updatedCount = CommonMethods.applyCleanup(session, CleanupMode.SuggestedChanges);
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
		return session.addedCount;
	}

	@Override
	public int getFixedCount() {
		return session.updatedCount;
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
		return StepCategory.Optimisation;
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
		return R.id.opt_statistics_simplify;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public int getStatisticsLayoutId() {
		return R.id.opt_statisticsholder_simplifynumbers;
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
		return Helper.getString(R.string.opt_screentext__searchingsimplifynumbers);
	}

	@Override
	public void setContainer(LinearLayout view) {
		this.view = view;
	}

	@Override
	public DisplayMode getItemType() {
		return DisplayMode.SuggestedChanges;
	}

	@Override
	public void updateHeader() {
		TextView found = (TextView)view.findViewById(R.id.opt__header_found);
		found.setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, session.changeTracker.countChecked(), session.changeTracker.getCount()));
	}

	@Override
	public void execute() {
		for (int i = 0; i < session.contacts.size(); i++) {
			// Deleted contacts are skipped, yet reportProgress still runs for their index; a
			// failing contact is logged without stopping the scan.
			if (!session.contacts.get(i).data.deleted) {
				try {
					ContactItem result = buildChanges(session.contacts.get(i), true);
					if (result != null)
						session.changeTracker.addItem(result);
				} catch (Exception ex) {
					if (DebugLog.enabled) DebugLog.logMessage("SimplifyNumbersStep", "pc_10", DebugLog.formatException(ex));
				}
			}
			reportProgress(i);
		}
	}

	@Override
	public void accept(HeaderManager headers) {
		headers.addSortSearchHeader(this, session);
	}

	@Override
	public void executeAction(final ContactItem item, ActionType mode) {
		new ContactEditDialog(item, 1, this, mode).show(false);
	}

	@Override
	public void onSaved(ContactItem ci) {
		try {
			// Recomputes the changes for the item's contact with showProgress false, so an item is
			// always returned while addedCount and the stored original stay untouched; on failure
			// the user sees an error toast.
			session.changeTracker.replaceItem(ci, buildChanges(ci.getType(), false));
		} catch (Exception ex) {
			if (DebugLog.enabled) DebugLog.logMessage("SimplifyNumbersStep", "rci_10", DebugLog.formatException(ex));
			Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
		}
	}

	@Override
	public void applyItem(final ContactItem item) {
		try {
			// Two-entry long-click menu: the edit entry opens the editor, and the second entry,
			// relabeled, opens the merge preview.
			final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_editdelete);
	
			// Checked items are edited in Suggested mode and unchecked ones in Original mode; the
			// preview entry makes the same choice.
			if (item.isChecked()) {
				((TextView)dialog.findViewById(R.id.opt_dialog_longclick_edit)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click while busy is ignored and leaves the dialog open; clearBusy
						// follows the action.
						if (Optimizer.isBusyBlocked())
							return;
						dialog.dismiss();
						executeAction(item, ActionType.Suggested);
						Optimizer.clearBusy();
					}
				});
			} else {
				((TextView)dialog.findViewById(R.id.opt_dialog_longclick_edit)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Optimizer.isBusyBlocked())
							return;
						dialog.dismiss();
						executeAction(item, ActionType.Original);
						Optimizer.clearBusy();
					}
				});
			}
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_delete)).setText(R.string.opt_longclick_original);
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_delete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
			if (DebugLog.enabled) DebugLog.logMessage("SimplifyNumbersStep", "lc_10", DebugLog.formatException(ex));
		}
	}

}
