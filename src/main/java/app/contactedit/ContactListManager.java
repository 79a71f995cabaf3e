/*
 * Keeps the full list of ContactItem rows plus an optional filtered subset, and pushes changes
 * into the ContactListAdapter of a ListView. While a Filter is set, getItems returns visibleItems;
 * otherwise it returns allItems. Counting, selecting, swapping and position lookups therefore act
 * on what the user currently sees. Sorting reorders both lists and then refreshes the adapter.
 * selectAll and selectNone also ask the current OptimizationStep to update its header.
 */
package app.contactedit;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.filter.Filter;
import app.filter.SortComparator;
import app.logging.DebugLog;
import app.steps.OptimizationStep;

public class ContactListManager {

	private ListView listView;

	private Filter filter;
	private Comparator comparator;

	private ArrayList allItems;
	/**
	 * Only meaningful while filter is non-null. It is emptied whenever the filter is reset or
	 * replaced.
	 */
	private ArrayList visibleItems;

	public ContactListManager() {
		this.filter = null;
		this.comparator = null;

		this.allItems = new ArrayList();
		this.visibleItems = new ArrayList();
	}

	/**
	 * With a filter active, the new item joins visibleItems only if it matches. With no filter it
	 * goes into allItems alone, which is what getItems then returns.
	 */
	public void addItem(ContactItem item) {
		this.allItems.add(item);
		if ((isFiltered()) && (this.filter.matches(item)))
			this.visibleItems.add(item);
	}

	/**
	 * Also drops the ListView, so refreshAdapter and scrollToTop do nothing until setListView is
	 * called again.
	 */
	public void clear() {
		clearAll();
		this.listView = null;
	}

	public void resetFilter(boolean callRefresh) {
		this.visibleItems.clear();
		this.filter = null;
		if (callRefresh) {
			refreshAdapter();
			scrollToTop();
		}
	}

	public void clearAll() {
		this.allItems.clear();
		resetFilter(false);
		this.comparator = null;
	}

	public int getCount() {
		return getItems().size();
	}

	public int countChecked() {
		int counter = 0;
		for (ContactItem instance : (ArrayList<ContactItem>)getItems()) {
			if (instance.isChecked())
				counter++;
		}
		return counter;
	}

	public void selectNone() {
		for (ContactItem item : (ArrayList<ContactItem>)getItems()) {
			item.setChecked(false);
		}
		refreshAdapter();
		// Assumes the current step is an OptimizationStep.
		OptimizationStep step = (OptimizationStep) Helper.getOptimizer().steps
				.get(Helper.getOptimizer().stepIndex);
		step.updateHeader();
	}

	public ArrayList getItems() {
		if (this.filter == null) {
			return this.allItems;
		}
		return this.visibleItems;
	}

	/**
	 * Returns 1 only for a SortComparator in descending order. No comparator, another comparator
	 * type or ascending order all give 0.
	 */
	public int getSortOrder() {
		if (this.comparator != null) {
			if (((this.comparator instanceof SortComparator))
					&& (!((SortComparator) this.comparator).isAscending()))
				return 1;
		}
		return 0;
	}

	public int getSortKey() {
		if (this.comparator != null) {
			if ((this.comparator instanceof SortComparator)) {
				return ((SortComparator) this.comparator).getSortKey();
			}
		}
		return 0;
	}

	/**
	 * Unlike countChecked, this scans allItems, so checked items hidden by the filter still count.
	 */
	public boolean hasChecked() {
		if (DebugLog.enabled) DebugLog.logMessage("ContactViewManager", "is_10", String.valueOf(this.allItems.size()));
		for (ContactItem item : (ArrayList<ContactItem>)this.allItems) {
			if (item.isChecked()) {
				return true;
			}
		}
		return false;
	}

	public boolean isFiltered() {
		return this.filter != null;
	}

	public ContactItem getItem(int position) {
		return ((ContactItem) getItems().get(position));
	}

	public void scrollToTop() {
		if ((listView != null) && (getCount() > 0)) {
			this.listView.setSelection(0);
		}
	}

	public void resort() {
		if (this.comparator == null)
			sortDefault();
		else
			sortBy(this.comparator);
	}

	/**
	 * Does nothing without a ListView. The adapter gets the current items together with the
	 * comparator's SortMode, and falls back to DisplayName when no SortComparator is set.
	 */
	public void refreshAdapter() {
		if (this.listView != null) {
			ContactListAdapter adapter = (ContactListAdapter) this.listView
					.getAdapter();
			if (adapter != null) {
				SortComparator.SortMode mode = SortComparator.SortMode.DisplayName;
				if ((this.comparator != null)
						&& ((this.comparator instanceof SortComparator))) {
					mode = ((SortComparator) this.comparator).getSortMode();
				}
				adapter.updateItems(getItems(), mode);
				adapter.notifyDataSetChanged();
			}

			// set "fast scroll"
			List steps = Helper.getOptimizer().steps;
			int stepIndex = Helper.getOptimizer().stepIndex;
			
			// Fast scroll is updated only when stepIndex is within steps. For
			// example, 10 or more rows on a selectable step turns it on.
			if (stepIndex < 0 || stepIndex >= steps.size())
				return;
			
			boolean fastScroll = ((OptimizationStep) steps.get(stepIndex)).isSelectable()
					&& (getCount() >= 10);
			CommonMethods.setFastScroll(listView, fastScroll);
		}
	}

	public void removeItem(ContactItem item) {
		this.allItems.remove(item);
		if (this.filter != null)
			this.visibleItems.remove(item);
	}

	public void selectAll() {
		for (ContactItem item : (ArrayList<ContactItem>)getItems()) {
			item.setChecked(true);
		}
		refreshAdapter();
		OptimizationStep step = (OptimizationStep) Helper.getOptimizer().steps
				.get(Helper.getOptimizer().stepIndex);
		step.updateHeader();
	}

	public void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}

	/**
	 * Replaces any earlier filter and rebuilds visibleItems in allItems order, so an earlier sort
	 * carries over into the filtered view.
	 */
	public void applyFilter(Filter filter, boolean callRefresh) {
		resetFilter(false);
		this.filter = filter;
		for (ContactItem item : (ArrayList<ContactItem>)this.allItems) {
			if (filter.matches(item))
				this.visibleItems.add(item);
		}
		if (callRefresh) {
			refreshAdapter();
			scrollToTop();
		}
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * Orders by ContactItem.compareTo, which compares the Contact. It leaves comparator as it is,
	 * so resort keeps using any comparator set before.
	 */
	public void sortDefault() {
		Collections.sort(this.allItems);
		Collections.sort(this.visibleItems);
		refreshAdapter();
		scrollToTop();
	}

	public void sortBy(Comparator comparator) {
		this.comparator = comparator;

		Collections.sort(this.allItems, comparator);
		Collections.sort(this.visibleItems, comparator);
		refreshAdapter();
		scrollToTop();
	}

	/**
	 * Positions refer to the visible list. When filtered, the same two items are also swapped in
	 * allItems, found with indexOf. For example, visible [A,B] over all [A,X,B]: swapping 0 and 1
	 * gives visible [B,A] and all [B,X,A].
	 */
	public void swapItems(int from, int to) {
		ContactItem one = (ContactItem) getItems().get(from);
		ContactItem two = (ContactItem) getItems().get(to);
		
		getItems().set(to, one);
		getItems().set(from, two);
		
		if (this.filter != null) {			
			int indexOne = this.allItems.indexOf(one);
			int indexTwo = this.allItems.indexOf(two);
			
			this.allItems.set(indexOne, two);
			this.allItems.set(indexTwo, one);
		}
	}

	/**
	 * Copies the field list of withWhich into the existing item instead of inserting withWhich, so
	 * position and checked state stay the same. An item not in allItems is ignored, and the
	 * adapter is not refreshed.
	 */
	public void replaceItem(ContactItem which, ContactItem withWhich) {
		int index = this.allItems.indexOf(which);
		if (index != -1) {
			((ContactItem) this.allItems.get(index)).setFields(withWhich
					.getFields());
			refreshAdapter();
		}
	}
}
