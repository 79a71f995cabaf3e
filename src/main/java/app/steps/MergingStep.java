/*
 * Finds groups of similar contacts and lets the user merge each group, one page per group. execute
 * compares every pair of non-deleted contacts with isMergeable and joins matches into groups
 * transitively. Each group of two or more goes into the session's change tracker as one page, with
 * a snapshot copy of every contact. The navigation methods move currentPage between 0 and
 * pageCount, and reset and skipPage apply a KindFilter built from the page index. A confirmed
 * delete clears the contact and parks its item in groups for that page; skipPage puts parked items
 * back and restores the page's contacts from their snapshots, and onExit merges each page's
 * checked contacts into the first checked one.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.contact.Contact;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactedit.ContactEditDialog;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.filter.KindFilter;
import app.filter.PriorityComparator;
import app.logging.DebugLog;
import app.contactdata.ChangeFlag;
import app.contactdata.ContactEmailItem;
import app.contactdata.ContactEventItem;
import app.contactdata.ContactValueItem;
import app.contactdata.ContactWebsiteItem;
import app.contactdata.Organization;
import app.contactdata.PostalAddress;
import app.contactdata.Website;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.util.ArrayList;
import java.util.Collections;

public class MergingStep extends BaseStep {
	/**
	 * Set by setContainer; updateHeader looks up the header text inside it, so setContainer must
	 * run first.
	 */
	LinearLayout view;
	InternalData session;
	/**
	 * Maps a page index to the items deleted on that page through addItem; execute creates one
	 * empty list per page, so a list exists for every index from 0 to pageCount - 1.
	 */
	SparseArray groups;
	/**
	 * Index of the page shown. It may equal pageCount after getAvailability or getNavAvailability,
	 * which means past the last page.
	 */
	int currentPage = 0;
	/**
	 * Number of groups with at least two contacts found by the last execute.
	 */
	int pageCount = 0;


	@Override
	public void init(InternalData session, Context context) {
		this.session = session;
		groups = new SparseArray();
		loadStrings(context, R.string.opt_steps_merging, R.string.opt_screentext_merges,
				R.string.opt_screentext_merges_short);
	}

	@Override
	public OptimizationStep.StepAvailability getAvailability() {
		// The advance happens here, so each call moves one page on. Example with pageCount 3:
		// currentPage goes from 0 to 1 and from 1 to 2 returning EXISTS, then from 2 to 3
		// returning NONE.
		currentPage++;

		if (currentPage >= pageCount)
			return OptimizationStep.StepAvailability.NONE;

		return OptimizationStep.StepAvailability.EXISTS;
	}

	@Override
	public OptimizationStep.StepCategory getCategory() {
		return OptimizationStep.StepCategory.Duplicates;
	}

	@Override
	public int getStatisticsTextId() {
		return R.id.opt_statistics_mergecontacts;
	}
	
	@Override
	public int getStatisticsLayoutId() {
		return R.id.opt_statisticsholder_merging;
	}

	@Override
	public int getFixedCount() {
		// session.dateCount is set by onExit to the number of contacts cleared as merge
		// duplicates.
		return session.dateCount;
	}

	@Override
	public int getFoundCount() {
		// session.relationCount is set by execute to the tracker's item count once all groups are
		// added.
		return session.relationCount;
	}

	@Override
	public boolean hasChanges() {
		return session.hasContactChanges();
	}

	@Override
	public boolean isCancelEnabled() {
		return false;
	}

	@Override
	public int getListId() {
		return R.id.opt_advancedstep_list;
	}

	@Override
	public OptimizationStep.StepGroup getGroup() {
		return OptimizationStep.StepGroup.Other;
	}

	@Override
	public boolean isBackEnabled() {
		return currentPage > 0;
	}

	@Override
	public boolean isSkipEnabled() {
		return pageCount > 0;
	}

	@Override
	public boolean goBack() {
		// Steps back first, then reports true only while the new page is still past the first, so
		// going from page 1 to page 0 returns false.
		currentPage--;

		if (currentPage > 0)
			return true;

		return false;
	}

	@Override
	public OptimizationStep.StepAvailability getNavAvailability() {
		// Sets currentPage to pageCount, the same past-the-end value getAvailability reaches after
		// the last page.
		currentPage = pageCount;
		return OptimizationStep.StepAvailability.NONE;
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_advancedstep;
	}

	@Override
	public int getErrorResId() {
		return R.string.opt_screentext__mergeoneitemchecked;
	}
	
	@Override
	public String getProgressText() {
		return Helper.getString(R.string.opt_screentext__searchingmerging);
	}

	/**
	 * Shows the page one-based, e.g. currentPage 0 with pageCount 4 gives page 1 of 4.
	 */
	@Override
	public void updateHeader() {
		((TextView) view.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(
				R.string.opt_header_page_of, currentPage + 1, pageCount));
	}

	@Override
	public void onExit() {
		boolean leader;
		int oldsize;

		oldsize = 0;

		// Every page from 0 to pageCount - 1 is visited, whatever page is shown, so checked items
		// on all pages get merged.
		for (int j = 0; j < pageCount; j++) {
			// Limits the tracker to page j so that getCount and getItem below see only that
			// group's items.
			session.changeTracker.applyFilter(new KindFilter(j), false);

			// merge the checked items into the first checked one and remove the others
			leader = true;
			// The first checked item in tracker order is the merge target; moveUp and moveDown
			// change that order and so which contact is kept. Unchecked items are left untouched.
			for (int i = 0; i < session.changeTracker.getCount(); i++) {
				if (session.changeTracker.getItem(i).isChecked()) {
					if (leader) {
						// mergeChecked walks the same filtered page and copies into this contact
						// every field it lacks from each checked item.
						mergeChecked(session.changeTracker.getItem(i).getType(), session);
						leader = false;
					}
					else {
						// Every later checked item has its data emptied, and oldsize counts these
						// cleared contacts.
						Contact.clear(session.changeTracker.getItem(i).getType());
						oldsize++;
					}
				}
			}
		}
		// Example: three checked items on page 0 and two on page 1 clear 2 + 1 contacts, so
		// dateCount becomes 3.
		session.dateCount = oldsize;
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}
	
	@Override
	public OptimizationStep.StepKind getStepKind() {
		return OptimizationStep.StepKind.PageStepFinish;
	}

	@Override
	public void setContainer(LinearLayout v) {
		view = v;
	}
	
	@Override
	public void onEnter() {
		CommonMethods.restoreContacts(session);
		session.clearCache(true);
	}

	@Override
	public void reset() {
		// Applies the filter for the current page again, so the tracker returns that page's group.
		session.changeTracker.applyFilter(new KindFilter(currentPage), false);
	}
	
	/*
	 * utility methods
	 */
	public void showPreview() {
		Contact preview;

		// Nothing to preview when execute found no groups.
		if (pageCount <= 0)
			return;

		if (hasMultipleChecked()) {
			// The preview starts from a new empty contact, so each field comes from the first
			// checked item in tracker order that has it, and no real contact is changed.
			preview = new Contact();
			preview.initLists();
			mergeChecked(preview, session);

			CommonMethods.showMergePreview(new ContactItem(preview, new ArrayList(), false),
					OptimizationStep.ActionType.Original);
		}
		else
			Toast.makeText(Helper.getOptimizer(), Helper.getString(R.string.opt_screentext__mergenothingcheckedpreview),
					Toast.LENGTH_SHORT).show();
	}

	public boolean hasMultipleChecked() {
		int checkedCount = 0;

		// Counts only the items the tracker currently returns, i.e. under the filter applied last.
		for (int i = 0; i < session.changeTracker.getCount(); i++)
			if (session.changeTracker.getItem(i).isChecked())
				checkedCount++;

		if (checkedCount >= 2)
			return true;
		else
			return false;
	}

	public void moveDown(int index) {
		// The last index has no item below it and is left alone; refreshAdapter redraws the list
		// after the swap.
		if (index >= session.changeTracker.getCount() - 1)
			return;

		session.changeTracker.swapItems(index, index + 1);
		session.changeTracker.refreshAdapter();
	}

	public void moveUp(int index) {
		// Index 0 has no item above it; like moveDown, the swap changes which checked item becomes
		// the merge target in onExit.
		if (index <= 0)
			return;

		session.changeTracker.swapItems(index, index - 1);
		session.changeTracker.refreshAdapter();
	}

	/*
	 * overridden actions
	 */
	@Override
	public boolean isOptional() {
		int checkedCount;
		checkedCount = 0;

		for (int i = 0; i < session.changeTracker.getCount(); i++)
			if (session.changeTracker.getItem(i).isChecked())
				checkedCount++;

		// Exactly one checked item is the only count reported as not optional.
		if (checkedCount >= 2 || checkedCount == 0)
			return true;
		else
			return false;
		// either at least two items are checked for merging, or none
	}

	@Override
	public void execute() {
		int[] kinds;
		Integer[] counts;

		// initializing
		groups.clear();
		// Starting again from 0 keeps page numbers, item depths and the keys in groups in step for
		// this run.
		pageCount = 0;

		// The first progress phase counts one unit per contact.
		Optimizer.changeProgress(getProgressText() + " (1/2)", session.contacts.size());

		// classifying
		kinds = new int[session.contacts.size()];

		for (int i = 0; i < session.contacts.size(); i++) {
			// different numbers for intact and deleted items

			if (!session.contacts.get(i).data.deleted)
				kinds[i] = i;// each item starts in its own group
			else
				kinds[i] = -2;// need to differentiate deleted contacts from
								// merged one
		}

		// counts[g] is the size of the group labelled g. A deleted contact keeps a count of 1, but
		// its index is never used as a label, so the fill phase never makes a page for it.
		counts = new Integer[kinds.length];
		// each kind has at least one contact
		for (int i = 0; i < session.contacts.size(); i++)
			counts[i] = 1;

		// we can further increment each kind to have more than one
		for (int i = 0; i < kinds.length; i++) {
			reportProgress(i);

			// we have some items which are excluded, we should skip them
			if (kinds[i] != -2) {
				// Only pairs with j > i are tried, so each pair is compared once, with the lower
				// index passed to isMergeable as input.
				for (int j = i + 1; j < kinds.length; j++) {
					// we have some items which are excluded, we should skip
					// them
					if (kinds[j] != -2) {
						try {
							if (isMergeable(session.contacts.get(i), session.contacts.get(j))) {
								// move all items of the other group into the
								// group of the current one
								int oldKind = kinds[j];
								// Every member of j's group is relabelled, not just j, so groups
								// join transitively. Example: 0 matches 2 and 1 matches 2, but 0
								// and 1 do not match. At i=0, contact 2 takes label 0 and
								// counts[0]=2. At i=1, contacts 0 and 2 both take label 1, so
								// counts[1]=3 and counts[0]=0. When j already has i's label, the
								// increment and decrement cancel out and nothing changes.
								for (int k = 0; k < kinds.length; k++)
									if (kinds[k] == oldKind) {
										counts[kinds[i]]++;
										counts[oldKind]--;// we decrement a
															// count for the
															// removed item

										kinds[k] = kinds[i];
									}
							}
						}
						catch (Exception ex) {
							// A comparison that throws is logged and counts as no match.
							if (DebugLog.enabled) {
								DebugLog.logMessage("MergingStep", "pc_10", DebugLog.formatException(ex));
							}
						}
					}
				}
			}
		}

		// fill
		Optimizer.changeProgress(getProgressText() + " (2/2)", kinds.length);
		// Labels are visited in index order, so pages are numbered in label order; labels with
		// count 1 (single contacts) or 0 (absorbed groups) get no page.
		for (int i = 0; i < kinds.length; i++) {
			Optimizer.updateProgress(i);

			if (counts[i] > 1) {
				// The page's delete list is stored before pageCount is raised, so its key equals
				// the new page index.
				groups.put(pageCount, new ArrayList());
				pageCount++;

				ArrayList currentChanges = new ArrayList();

				try {
					for (int j = 0; j < kinds.length; j++) {
						if (kinds[j] == i) {
							ContactItem item = new ContactItem(session.contacts.get(j), new ArrayList(),
									false);

							// The depth is the page index, pageCount - 1 after the increment
							// above.
							item.setDepth(pageCount - 1);

							// This copy is the snapshot skipPage restores from, and it is also set
							// as the contact's original.
							Contact secondary = session.contacts.get(j).copy();
							item.setSecondaryType(secondary);
							item.getType().original = secondary;

							currentChanges.add(item);
						}

					}

					// sort the group by priority
					Collections.sort(currentChanges, new PriorityComparator());

					// Items enter the tracker in sorted order, so the sort decides which checked
					// contact becomes the merge target in onExit until the user moves items.
					for (int k = 0; k < currentChanges.size(); k++)
						session.changeTracker.addItem((ContactItem) currentChanges.get(k));
				}
				catch (Exception ex) {
					// A failure here still leaves the page counted, possibly with only some of its
					// items added.
					if (DebugLog.enabled) {
						DebugLog.logMessage("MergingStep", "pc_30", DebugLog.formatException(ex));
					}
				}
			}
		}

		session.relationCount = session.changeTracker.getCount();
		// With no groups, the preview button is hidden; the change is posted with runOnUiThread
		// because Android views may only be changed on the UI thread.
		if (pageCount == 0) {
			Helper.getOptimizer().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ImageView) Helper.getOptimizer().findViewById(R.id.opt_header_butpreview)).setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void resetState() {
		currentPage = 0;
	}

	/**
	 * Empties the contact's data, takes the item off the tracker, and records it under the current
	 * page so applyPage can re-add it.
	 */
	public void addItem(ContactItem group) {
		// Requires currentPage to be below pageCount, since only those pages have a list in
		// groups.
		Contact.clear(group.getType());

		session.changeTracker.removeItem(group);
		session.changeTracker.refreshAdapter();

		((ArrayList) groups.get(currentPage)).add(group);
	}

	/**
	 * Discards everything done on the current page and moves on. Parked items are put back first,
	 * so the restore loop below also covers contacts that were deleted.
	 */
	@Override
	public OptimizationStep.StepAvailability skipPage() {
		// put back the items removed from this page
		for (int i = 0; i < ((ArrayList) groups.get(currentPage)).size(); i++)
			session.changeTracker.addItem((ContactItem) ((ArrayList) groups.get(currentPage)).get(i));

		((ArrayList) groups.get(currentPage)).clear();

		session.changeTracker.applyFilter(new KindFilter(currentPage), false);
		for (int j = 0; j < session.changeTracker.getCount(); j++) {
			// restore each item from its secondary copy

			ContactItem item;

			item = session.changeTracker.getItem(j);
			item.setChecked(false);

			// Each item is unchecked and gets a fresh copy of its snapshot. Copying again leaves
			// the snapshot itself untouched by later edits, so a page can be skipped more than
			// once.
			Contact newItem = item.getSecondaryType().copy();
			newItem.original = item.getSecondaryType();

			// indexOf finds the contact object the item holds now, so the restored copy takes its
			// place at the same position in session.contacts.
			session.contacts.set(session.contacts.indexOf(item.getType()), newItem);
			item.setType(newItem);
		}

		// getAvailability also advances currentPage, so skipping leaves the page.
		return getAvailability();
	}

	@Override
	public void accept(HeaderManager hm) {
		hm.addMergesHeader(this, session);
	}

	@Override
	public void executeAction(ContactItem input, OptimizationStep.ActionType actionType) {
		new ContactEditDialog(input, 1, this, actionType).show(false);
	}

	@Override
	public void onSaved(ContactItem ci) {
		try {
			// After an edit only the list is redrawn; a failure is logged and shown as a toast
			// rather than thrown.
			session.changeTracker.refreshAdapter();
		}
		catch (Exception ex) {
			if (DebugLog.enabled)
				DebugLog.logMessage("MergingStep", "rci_10", DebugLog.formatException(ex));

			Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
		}
	}

	/**
	 * Builds the long-click menu for one item: edit opens the edit dialog, delete asks for
	 * confirmation through DeleteClickListener, and move up or down swap the item with its
	 * neighbour.
	 */
	@Override
	public void applyItem(final ContactItem item) {
		try {
			final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_editdeletemove);
			View holder = (LinearLayout) dialog.findViewById(R.id.opt_dialog_longclick_itemsholder);

			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_edit)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each handler returns at once when the busy check blocks it, and every path
					// past the check ends in Optimizer.clearBusy.
					if (Optimizer.isBusyBlocked())
						return;

					dialog.dismiss();
					MergingStep.this.executeAction(item, OptimizationStep.ActionType.Original);
					Optimizer.clearBusy();
				}
			});
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_delete)).setOnClickListener(
					new DeleteClickListener(this, dialog, item));

			// The position is read when the menu is built and captured by the move handlers, so a
			// move acts on where the item stood at that moment.
			final int index = session.changeTracker.getItems().indexOf(item);
			int size = session.changeTracker.getCount();
			boolean noMoveUp = true;
			boolean noMoveDown;

			// Example with three items: index 0 offers only move down, index 2 only move up, and
			// index 1 both; a single item offers neither.
			if (index < size - 1) {
				((TextView) dialog.findViewById(R.id.opt_dialog_longclick_movedown)).setOnClickListener(
						new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Optimizer.isBusyBlocked())
							return;

						MergingStep.this.moveDown(index);
						dialog.dismiss();
						Optimizer.clearBusy();
					}
				});
				noMoveDown = false;
			}
			else
				noMoveDown = true;

			if (index > 0) {
				((TextView) dialog.findViewById(R.id.opt_dialog_longclick_moveup)).setOnClickListener(
						new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Optimizer.isBusyBlocked())
							return;

						MergingStep.this.moveUp(index);
						dialog.dismiss();
						Optimizer.clearBusy();
					}
				});
				noMoveUp = false;
			}

			// hide the move actions which are not possible for this position
			if (noMoveDown && noMoveUp) {
				holder.findViewById(R.id.opt_dialog_longclick_delete_separator).setVisibility(View.GONE);
				holder.findViewById(R.id.opt_dialog_longclick_moveup).setVisibility(View.GONE);
				holder.findViewById(R.id.opt_dialog_longclick_moveup_separator).setVisibility(View.GONE);
				holder.findViewById(R.id.opt_dialog_longclick_movedown).setVisibility(View.GONE);
			}
			else if (noMoveDown) {
				holder.findViewById(R.id.opt_dialog_longclick_moveup_separator).setVisibility(View.GONE);
				holder.findViewById(R.id.opt_dialog_longclick_movedown).setVisibility(View.GONE);
			}
			else if (noMoveUp) {
				holder.findViewById(R.id.opt_dialog_longclick_moveup).setVisibility(View.GONE);
				holder.findViewById(R.id.opt_dialog_longclick_moveup_separator).setVisibility(View.GONE);
			}

			dialog.show();
		}
		catch (Exception ex) {
			// Failures while building the menu are only logged.
			if (DebugLog.enabled)
				DebugLog.logMessage("MergingStep", "lc_10", DebugLog.formatException(ex));
		}
	}

	/*
	 * other methods
	 */
	@Override
	public ContactListAdapter.DisplayMode getItemType() {
		return ContactListAdapter.DisplayMode.CheckableMerging;
	}

	/*
	 * utility methods
	 */
	public static boolean hasSimilarName(Contact input, Contact item) {
		if (!CommonMethods.isEmpty2(input.getFirstNameAlt()) || !CommonMethods.isEmpty2(item.getFirstNameAlt())
				|| !CommonMethods.isEmpty2(input.getLastNameAlt()) || !CommonMethods.isEmpty2(item.getLastNameAlt())) {
			if (CommonMethods.matches(input.getFirstNameAlt(), item.getFirstNameAlt(), 2)
					|| CommonMethods.matches(item.getFirstNameAlt(), input.getFirstNameAlt(), 2))
				if (CommonMethods.matchStrength(input.getLastNameAlt(), item.getLastNameAlt(), 2) == 3)
					return true;

			// family and last name may be swapped between the two contacts
			if (CommonMethods.matchStrength(input.getFirstNameAlt(), item.getLastNameAlt(), 2) == 3 &&
				CommonMethods.matchStrength(input.getLastNameAlt(), item.getFirstNameAlt(), 2) == 3)
				return true;
			
			if (CommonMethods.matchStrength(input.getFirstNameAlt() + input.getLastNameAlt(),
					item.getFirstNameAlt() + item.getLastNameAlt(), 2) == 3)
				return true;

			if (CommonMethods.matchStrength(input.getFirstNameAlt() + input.getLastNameAlt(),
					item.getLastNameAlt() + item.getFirstNameAlt(), 2) == 3)
				return true;

			if (CommonMethods.matchStrength(input.getLastNameAlt(), item.getLastNameAlt(), 2) == 3
					&& !CommonMethods.isEmpty2(input.getFirstNameAlt())
					&& !CommonMethods.isEmpty2(item.getFirstNameAlt())) {
				if (input.getFirstNameAlt().startsWith(item.getFirstNameAlt().replace(".", "")))
					return true;
				else if (item.getFirstNameAlt().startsWith(input.getFirstNameAlt().replace(".", "")))
					return true;
			}
		}

		return false;
	}

	/**
	 * Excluded or empty input values never match. matches is tried in both argument orders against
	 * each usable phone of item.
	 */
	public static boolean hasSimilarPhone(ContactValueItem input, Contact item) {
	    if (input.deleted)
	        return false;

	    if (CommonMethods.isEmpty2(input.value))
	        return false;

	    // the values are compared in both directions
	    for (int i = 0; i < item.getPhones().size(); i++)
	        if (!item.getPhones().get(i).deleted &&
	                !CommonMethods.isEmpty2(item.getPhones().get(i).value))
	            if (CommonMethods.matches(item.getPhones().get(i).value, input.value, 4))
	                return true;
	            else if (CommonMethods.matches(input.value, item.getPhones().get(i).value, 4))
	                return true;

	    // Also reached when item has no phones.
	    return false;
	}

	/**
	 * Unlike hasSimilarPhone, matches is tried only with the input address first. Deleted or empty
	 * addresses on either side never match.
	 */
	public static boolean hasSimilarEmail(ContactEmailItem input, Contact item) {
	    if (input.deleted)
	        return false;

	    if (CommonMethods.isEmpty2(input.address))
	        return false;

	    for (int i = 0; i < item.getEmails().size(); i++)
	        if (!item.getEmails().get(i).deleted &&
	                !CommonMethods.isEmpty2(item.getEmails().get(i).address))
	            if (CommonMethods.matches(input.address, item.getEmails().get(i).address, 2))
	                return true;

	    return false;
	}

	/**
	 * Only input's phones and e-mails are looped over here, while the helpers scan item's lists.
	 * Checks run in order: a strength-3 display-name match, then hasSimilarName, then phones, then
	 * e-mails, and the first hit returns true.
	 */
	private boolean isMergeable(Contact input, Contact item) {
		int score;

		score = CommonMethods.matchStrength(input.getDisplayNameAlt(), item.getDisplayNameAlt(), 2);

		if (score == 3)// the same name is enough
			return true;

		// if names are alike enough, then we consider them equal
		if (hasSimilarName(input, item))
			return true;

		// phones
		for (int i = 0; i < input.getPhones().size(); i++)
			if (hasSimilarPhone(input.getPhones().get(i), item))
				return true;

		// e-mails
		for (int i = 0; i < input.getEmails().size(); i++)
			if (hasSimilarEmail(input.getEmails().get(i), item))
				return true;

		return false;
	}

	/**
	 * Fills dst from src without overwriting: a single-value field is copied only when dst's is
	 * empty and src's is not, and each copied field sets its ChangeFlag. List entries are copied
	 * unless deleted or already found on dst by InternalData.hasMatchingField, and those copies
	 * are marked changed.
	 */
	public static void copyMissingFields(Contact dst, Contact src) {
		// Set before any check, so dst counts as dirty even when src adds nothing.
		dst.data.dirty = true;

		// Display, first and last names are tested on the Alt form, but the plain and Alt values
		// are copied together.
		if (CommonMethods.isEmpty2(dst.getDisplayNameAlt()) && !CommonMethods.isEmpty2(src.getDisplayNameAlt())) {
			dst.setDisplayName(src.getDisplayName());
			dst.setDisplayNameAlt(src.getDisplayNameAlt());
			dst.data.flags.set(ChangeFlag.DISPLAY_NAME);
		}

		if (CommonMethods.isEmpty2(dst.getNote()) && !CommonMethods.isEmpty2(src.getNote())) {
			dst.setNote(src.getNote());
			dst.data.flags.set(ChangeFlag.NOTE);
		}
		if (CommonMethods.isEmpty2(dst.getFirstNameAlt()) && !CommonMethods.isEmpty2(src.getFirstNameAlt())) {
			dst.setFirstName(src.getFirstName());
			dst.setFirstNameAlt(src.getFirstNameAlt());
			dst.data.flags.set(ChangeFlag.FIRST_NAME);
		}
		if (CommonMethods.isEmpty2(dst.getLastNameAlt()) && !CommonMethods.isEmpty2(src.getLastNameAlt())) {
			dst.setLastName(src.getLastName());
			dst.setLastNameAlt(src.getLastNameAlt());
			dst.data.flags.set(ChangeFlag.LAST_NAME);
		}
		if (CommonMethods.isEmpty2(dst.getNamePrefix()) && !CommonMethods.isEmpty2(src.getNamePrefix())) {
			dst.setNamePrefix(src.getNamePrefix());
			dst.data.flags.set(ChangeFlag.NAME_PREFIX);
		}
		// Middle name is tested on the plain value, though both forms are copied.
		if (CommonMethods.isEmpty2(dst.getMiddleName()) && !CommonMethods.isEmpty2(src.getMiddleName())) {
			dst.setMiddleName(src.getMiddleName());
			dst.setMiddleNameAlt(src.getMiddleNameAlt());
			dst.data.flags.set(ChangeFlag.MIDDLE_NAME);
		}
		if (CommonMethods.isEmpty2(dst.getNameSuffix()) && !CommonMethods.isEmpty2(src.getNameSuffix())) {
			dst.setNameSuffix(src.getNameSuffix());
			dst.data.flags.set(ChangeFlag.NAME_SUFFIX);
		}
		if (CommonMethods.isEmpty2(dst.getNickname()) && !CommonMethods.isEmpty2(src.getNickname())) {
			dst.setNickname(src.getNickname());
			dst.data.flags.set(ChangeFlag.NICKNAME);
		}
		if (CommonMethods.isEmpty2(dst.getAnniversary()) && !CommonMethods.isEmpty2(src.getAnniversary())) {
			dst.setAnniversary(src.getAnniversary());
			dst.data.flags.set(ChangeFlag.ANNIVERSARY);
		}
		if (CommonMethods.isEmpty2(dst.getBirthday()) && !CommonMethods.isEmpty2(src.getBirthday())) {
			dst.setBirthday(src.getBirthday());
			dst.data.flags.set(ChangeFlag.BIRTHDAY);
		}
		// The photo is copied without setting a change flag.
		if (!dst.hasPhoto() && src.hasPhoto()) {
			dst.setPhoto(src.getPhoto());
		}

		// phones
		for (int i = 0; i < src.getPhones().size(); i++) {
			if (!src.getPhones().get(i).deleted) {
				// Phones are looked up on dst by their normalized value, not the raw one.
				if (!InternalData.hasMatchingField(dst, 0, src.getPhones().get(i).normalized))
				{
					ContactValueItem newItem = src.getPhones().get(i).copy();
					newItem.changed = true;
					dst.addPhone(newItem);
					dst.data.flags.set(ChangeFlag.PHONE);
				}
			}
		}
		// e-mails
		for (int i = 0; i < src.getEmails().size(); i++) {
			if (!src.getEmails().get(i).deleted) {
				if (!InternalData.hasMatchingField(dst, 1, src.getEmails().get(i).address)) {
					ContactEmailItem newItem = src.getEmails().get(i).copy();
					newItem.changed = true;
					dst.addEmail(newItem);
					dst.data.flags.set(ChangeFlag.EMAIL);
				}
			}
		}

		// organizations
		for (int i = 0; i < src.getOrganizations().size(); i++) {
			if (!src.getOrganizations().get(i).deleted) {
				// Organizations are compared by name only.
				if (!InternalData.hasMatchingField(dst, 4, src.getOrganizations().get(i).getName())) {
					Organization newItem = src.getOrganizations().get(i).copy();
					newItem.changed = true;
					dst.addOrganization(newItem);
					dst.data.flags.set(ChangeFlag.ORGANIZATION);
				}
			}
		}

		// phone numbers
		for (int i = 0; i < src.getAddresses().size(); i++) {
			if (!src.getAddresses().get(i).deleted) {
				// Postal addresses are compared by their formatAddress() text.
				if (!InternalData.hasMatchingField(dst, 2, src.getAddresses().get(i).formatAddress())) {
					PostalAddress newItem = src.getAddresses().get(i).copy();
					newItem.changed = true;
					dst.addAddress(newItem);
					dst.data.flags.set(ChangeFlag.ADDRESS);
				}
			}
		}

		// websites
		for (int i = 0; i < src.getWebsites().size(); i++)
			if (!src.getWebsites().get(i).deleted)
				if (!InternalData.hasMatchingField(dst, 6, src.getWebsites().get(i).value)) {
					Website newItem = src.getWebsites().get(i).copy();
					newItem.changed = true;
					dst.addWebsite(newItem);
					dst.data.flags.set(ChangeFlag.WEBSITE);
				}

		// relations
		for (int i = 0; i < src.getRelations().size(); i++)
			if (!src.getRelations().get(i).deleted)
				if (!InternalData.hasMatchingField(dst, 5, src.getRelations().get(i).value)) {
					ContactWebsiteItem newItem = src.getRelations().get(i).copy();
					newItem.changed = true;
					dst.addRelation(newItem);
					dst.data.flags.set(ChangeFlag.RELATION);
				}

		// instant messages
		for (int i = 0; i < src.getInstantMessages().size(); i++)
			if (!src.getInstantMessages().get(i).deleted)
				if (!InternalData.hasMatchingField(dst, 7, src.getInstantMessages().get(i).value)) {
					ContactEventItem newItem = src.getInstantMessages().get(i).copy();
					newItem.changed = true;
					dst.addInstantMessage(newItem);
					dst.data.flags.set(ChangeFlag.IM);
				}

		// groups (we copy one only if its id differs)
		for (int i = 0; i < src.getGroups().size(); i++) {
			// Group entries are matched only by groupId, and the copy is added as it is, without
			// the changed mark the other lists set.
			boolean alreadyHave = false;

			for (int j = 0; j < dst.getGroups().size(); j++)
				if (src.getGroups().get(i).groupId == dst.getGroups().get(j).groupId) {
					alreadyHave = true;
					break;
				}

			if (!alreadyHave) {
				dst.addGroup(src.getGroups().get(i).copy());
				dst.data.flags.set(ChangeFlag.GROUP);
			}
		}

		// SIP address
		for (int i = 0; i < src.getSipAddresses().size(); i++) {
			boolean alreadyHave = false;

			// SIP addresses count as present only on a strength-3 match at level 1.
			for (int j = 0; j < dst.getSipAddresses().size(); j++)
				if (CommonMethods.matchStrength(src.getSipAddresses().get(i).handle, dst.getSipAddresses().get(j).handle, 1) == 3) {
					alreadyHave = true;
					break;
				}

			if (!alreadyHave) {
				dst.addSipAddress(src.getSipAddresses().get(i).copy());
				dst.data.flags.set(ChangeFlag.SIP_ADDRESS);
			}
		}
	}

	// we take the destination object and add to its fields the missing items of all checked ones
	public static void mergeChecked(Contact dst, InternalData session) {
		// Walks the items the tracker currently returns, in order, so earlier checked items fill
		// the blanks first. When dst is itself one of the checked contacts, as in onExit, it is
		// also passed as src; its single-value fields stay as they are then, since a field cannot
		// be both empty and non-empty.
		for (int j = 0; j < session.changeTracker.getCount(); j++) {
			if (session.changeTracker.getItem(j).isChecked())
				copyMissingFields(dst, session.changeTracker.getItem(j).getType());
		}
	}
}
