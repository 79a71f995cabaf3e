/*
 * Finds likely duplicate contacts and lays them out as one page per group for the user to review.
 * It compares every pair of live contacts by their sorted phone and lowercased email lists, and
 * merges a pair into one group when one contact's entry turns out to be contained in the other's.
 * It then puts each group of two or more into the shared change tracker, with the best contact
 * first and the rest as its members. execute sets pageCount, getAvailability and goBack move
 * currentPage, and reset and updateHeader read both, so init must run before execute and execute
 * before any paging.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DuplicatesLikelyStep extends BaseStep implements Refreshable{

	/**
	 * Shared contact store and change tracker, assigned in init and read by almost every method.
	 */
	InternalData data;
	LinearLayout panel;
	
	/**
	 * Paging state: pageCount is the number of groups found by execute, and currentPage is the
	 * page shown, which reset passes to KindFilter to match the depth given to each item.
	 */
	int currentPage=0;
	int pageCount=0;
	/* Check if one set of names is match of the other set.*/
	/* Return value; 0 = not matching, 1 = subset, -1 = superset, 2 = same*/

	private int matchNames(String[] names1, String[] names2, boolean strict)
	{
		// Passes when every entry of names2 matches some entry of names1. The strength passed to
		// CommonMethods.matches is 4 when strict and 2 otherwise; an empty names2 passes at once.
		boolean subResult=true;
		for (int i=0; i < names2.length; i++)
		{
			boolean contains= false;
			for (int j=0; j < names1.length; j++)
			{
				if ((strict && CommonMethods.matches(names1[j],names2[i],4)) ||
						(!strict && CommonMethods.matches(names1[j],names2[i],2)))
					{
						contains=true;
						break;
					}
			}
			if (!contains)
			{
				subResult=false;
				break;
			}
		}
		
		// names2 lies inside names1, so equal lengths return 2 and otherwise 1; for example, {a,b}
		// against {a} returns 1.
		if (subResult)
		{
			if (names1.length == names2.length)
				return 2;
			else 
				return 1;
		}
		
		// The reverse containment check is tried only after the first one failed, so it returns 2
		// or -1, or 0 when neither direction holds.
		boolean superResult=true;
		for (int i=0; i < names1.length; i++)
		{
			boolean contains= false;
			for (int j=0; j < names2.length; j++)
			{
				if ((strict && CommonMethods.matches(names2[j],names1[i],4)) ||
					(!strict && CommonMethods.matches(names2[j],names1[i],2)))
				{
					contains=true;
					break;
				}
			}
			if (!contains)
			{
				superResult=false;
				break;
			}
		}
		if (superResult)
		{
			if (names1.length == names2.length)
				return 2;
			else 
				return -1;
		}
		else
			return 0;
	}
	
	@Override
	public void execute()
	{
		int count=data.contacts.size();
		// The progress maximum is (count+1)*count/2, for example 10 for 4 contacts.
		Optimizer.changeProgress(getProgressText(), (count+1)*count/2);
		/* Sorting phones and emails */
		String[] []phones=new String[count][];
		// Deleted contacts keep a null row here; the pair loop skips them, so those rows are never
		// passed to matchNames.
		for (int i=0; i< count; i++)
		{
			if (!data.contacts.get(i).data.deleted)
			{
				phones[i]=new String[data.contacts.get(i).getPhones().size()];
				for (int j=0; j< data.contacts.get(i).getPhones().size(); j++)
				{
					phones[i][j]=data.contacts.get(i).getPhones().get(j).value;
				}
				Arrays.sort(phones[i]);
			}
		}
		String[] []emails=new String[count][];
		for (int i=0; i< count; i++)
		{
			if (!data.contacts.get(i).data.deleted)
			{
				emails[i]=new String[data.contacts.get(i).getEmails().size()];
				for (int j=0; j< data.contacts.get(i).getEmails().size(); j++)
				{
					String email=data.contacts.get(i).getEmails().get(j).address;
					// Addresses are lowercased with a fixed locale so that letter case alone does
					// not stop two emails from matching.
					if (email != null)
						email = email.toLowerCase(Locale.US);
					emails[i][j]=email;
				}
				Arrays.sort(emails[i]);
			}
		}
		
		/* Cached counts of basic fields and of default phone numbers (-1 = not computed yet) */
		Integer[] countBasic = new Integer[count];
		Integer[] countPhone = new Integer[count];
		for (int i=0; i< count; i++)
		{
			countBasic[i]=-1;
			countPhone[i]=-1;
		}
		
		pageCount=0;
		
		int size=data.contacts.size();
		int[] duplicateset = new int[size]; /* Contact still compared at this index; -1 = skipped, -2 = taken over by another contact*/
		int[] set = new int[size]; /* Group of each contact; merged groups share the same value*/
		int progress=0;

		for (int i=0; i< size; i++)
		{
			if (data.contacts.get(i).data.deleted)
			{
				duplicateset[i]=-1;
				set[i]=-1;
			}
			else
			{
				duplicateset[i]=i;
				set[i]=i;;
			}
		}
		
		for (int i=0; i<size; i++)
		{
			// Also skips contacts that resolveDuplicatePair already folded into another one (-2),
			// so an absorbed contact never opens its own comparisons.
			if (duplicateset[i]!=i) /* Already skipped or taken over, unnecessary to compare*/
			{
				// Adds the pairs this row would have compared, so the progress bar advances at the
				// same rate either way.
				progress+=size-1-i;
				continue;
			}
			if (countBasic[i]==-1)
				countBasic[i]=data.contacts.get(i).countFilledFieldsBasic();
			// A contact with no basic fields filled cannot be matched and drops out of grouping.
			if (countBasic[i]==0)
			{
				duplicateset[i]=-1;
				set[i]=-1;
			}
			else
			{
				if (countPhone[i]==-1)
					countPhone[i]=data.contacts.get(i).countDefaultPhoneNumbers();
				// When every basic field is a default phone number (for example, one basic field
				// that is the default phone), the contact drops out like an empty one.
				if (countBasic[i]==countPhone[i])
				{
					duplicateset[i]=-1;
					set[i]=-1;
				}
				else
				{
					for (int j=i+1; j< size; j++)
					{
						progress++;
						reportProgress(progress);
						// Pairs that already share a group value are not compared again.
						if (!data.contacts.get(j).data.deleted && set[i]!=set[j]) /* existing contact*/
						{
							if (countBasic[j]==-1)
								countBasic[j]=data.contacts.get(j).countFilledFieldsBasic();
							if (countBasic[j]==0)
							{
								set[j]=-1;
								duplicateset[j]=-1;
							}
							else
							{
								if (countPhone[j]==-1)
									countPhone[j]=data.contacts.get(j).countDefaultPhoneNumbers();
								if (countBasic[j]==countPhone[j])
								{
									set[j]=-1;
									duplicateset[j]=-1;
								}
								else
								{
								try
								{
									// Phones are compared with the strict strength, emails with
									// the loose one.
									int match1=matchNames(phones[i], phones[j], true);
									int match2=matchNames(emails[i], emails[j], false);
									// Only contact i decides the fallback: without phones the
									// email result stands for both, and without emails the
									// phone result does.
									boolean phonesExist=data.contacts.get(i).getPhones().size() != 0;
									boolean emailsExist=data.contacts.get(i).getEmails().size() != 0;
									if (!phonesExist)
										match1=match2;
									else if (!emailsExist)
										match2=match1;
									// For example, match1=2 and match2=1 give symmetric=true, so
									// only the i-into-j direction is tried; both at 2 lets either
									// contact absorb the other.
									if (match1 > 0 && match2 > 0) /* Both sets match; one-way check unless both are the same*/
									{
										resolveDuplicatePair(i,j, duplicateset, set, match1!=2 || match2 !=2);
									}
									else if (!((match1 >=0 && match1 !=2) || (match2 >=0 && match2 !=2)))
									{ /* Only same or superset results left*/
										resolveDuplicatePair(i,j, duplicateset, set, true);
									}
								}
								catch (Exception ex)
								{
									if (DebugLog.enabled)
										DebugLog.logMessage("DuplicatesLikelyStep", "pc_10",  DebugLog.formatException(ex));
								}
								}
							}
						}
					}
					// Skips the progress addition below, because the inner loop already counted
					// this row's pairs one by one.
					continue;
				}
			}
			// Reached only for contacts excluded at row i, to count the pairs they skip.
			progress+=size-1-i;
		}
		if (DebugLog.enabled)
			DebugLog.logMessage("DuplicatesLikelyStep", "pc_40",  String.valueOf(pageCount));
		// Second phase: progress now runs over contacts instead of pairs.
		Optimizer.changeProgress(Helper.getString(R.string.opt_screentext__processingabsoluteduplicates), count);
		/* now build one page per group of duplicates*/
		for (int i=0; i<count; i++) /* compared sets*/
		{
			reportProgress(i);
			try
			{
				// Contact i opens a candidate group whose members are the contacts with group
				// value i; a group of one is skipped.
				if (set[i]>=0) /* one set*/
				{
					ArrayList<Integer> duplicates= new ArrayList<>();
					duplicates.add(i);
					for (int j=0; j< size; j++)
					{
						if (i!=j && set[j]==i)
							duplicates.add(j);
					}
					if (duplicates.size()<=1)
						continue;
					
					ArrayList<ContactItem> members=new ArrayList<>();
					
					// Besides returning the best index, this relabels the whole group with it.
					int bestindex = pickBestInGroup(duplicates, set);
					Contact bestContact=data.contacts.get(bestindex);
					ArrayList checkboxes=new ArrayList<>();
					ContactItem bestCI=new ContactItem(bestContact, checkboxes, false);
					// The best contact is expanded and is its own parent, while members are
					// collapsed under it; invertSelection and refresh rely on this split.
					bestCI.setExpanded(true);
					bestCI.setParent(bestCI);
					// The depth holds the page number, which ties the item to its page for the
					// filter in reset.
					bestCI.setDepth(pageCount);
					// A copy is kept as both secondary type and original, so that skipPage can
					// restore the contact as it was before any edit.
					Contact contactOrig = bestCI.getType().copy();
					bestCI.setSecondaryType(contactOrig);
					bestCI.getType().original=contactOrig;
					data.changeTracker.addItem(bestCI);
					for (int ii : duplicates) /* contact index*/
					{
						if (ii==bestindex)
							continue;
						Contact ic=data.contacts.get(ii);
						ArrayList checkboxes2=new ArrayList<>();
						ContactItem it=new ContactItem(ic, checkboxes2, false);
						it.setExpanded(false);
						it.setParent(bestCI);
						it.setDepth(pageCount);
						Contact itOrig = it.getType().copy();
						it.setSecondaryType(itOrig);
						it.getType().original=itOrig;
						members.add(it);

					}
					// Members are sorted and added after the best item, so the best contact comes
					// first in its page's tracker entries.
					Collections.sort(members, new PriorityComparator());
					for (int k=0; k<members.size(); k++)
					{
						data.changeTracker.addItem(members.get(k));
					}
					pageCount++;
					// Counts the contacts beyond the best one; for example, a group of 3 adds 2.
					// getFoundCount reports this total.
					data.imCount+=duplicates.size()-1;
					// Clearing the group values stops a later index from building the same group
					// again.
					for (int j : duplicates)
						set[j]=-1;
					if (DebugLog.enabled)
						DebugLog.logMessage("DuplicatesLikelyStep", "pc_50",  String.valueOf(duplicates.size()));
				}
			}
			catch (Exception ex)
			{
				if (DebugLog.enabled)
					DebugLog.logMessage("DuplicatesLikelyStep", "pc_60",  DebugLog.formatException(ex));
			}
		}
		Optimizer.dismissProgress();
	}
	
	/**
	 * True only when c1 is a subset of c2 and CommonMethods.needsMerge also reports a merge for
	 * the pair.
	 */
	private boolean isSameEntry(Contact c1, Contact c2)
	{
		if (!CommonMethods.isSubsetOf(c1, c2))
			return false;
		if (CommonMethods.needsMerge(c1, c2, false))
			return true;
		else return false;
	}

	/**
	 * Both indexes are read through redirect. When the first contact covers the second, the second
	 * becomes -2 and its whole group takes the first's group value. For example, set {0,1,1} with
	 * first=0 and second=1 becomes {0,0,0}. The reverse direction is tried only when symmetric is
	 * false.
	 */
	private void resolveDuplicatePair(int first, int second, int[]redirect, int [] set, boolean symmetric)
	{
		try
		{
		if (isSameEntry(data.contacts.get(redirect[first]), data.contacts.get(redirect[second])))
		{
			int newDepth = set[redirect[first]];
			int oldDepth = set[redirect[second]];
			redirect[second]=-2;
			for (int m=0; m< set.length; m++)
			{
				if (set[m] == oldDepth)
				{
					set[m] = newDepth;
				}
			}
		}
		else if (!symmetric && isSameEntry(data.contacts.get(redirect[second]), data.contacts.get(redirect[first])))
		{
			int newDepth = set[redirect[first]];
			int oldDepth = set[redirect[second]];
			// Here the first contact is absorbed instead, and its group is relabelled with the
			// second's value.
			redirect[first]=-2;
			for (int m=0; m< set.length; m++)
			{
				if (set[m] == newDepth)
				{
					set[m] = oldDepth;
				}
			}
		}
		}
		catch (Exception ex)
		{
			if (DebugLog.enabled)
				DebugLog.logMessage("DuplicatesLikelyStep", "pc_30",  DebugLog.formatException(ex));
		}
	}
	
	/**
	 * Starts from the first member and switches to any later member that isPreferredOver rates
	 * higher, so on a full tie the earlier member wins. Every member's group value is then set to
	 * the winner's index.
	 */
	private int pickBestInGroup(ArrayList<Integer> members, int[] set)
	{
		int main = members.get(0);
		Contact mainc = data.contacts.get(main);
		int pos = 0;
		for (int i=1; i< members.size(); i++)
		{
			if (isPreferredOver(mainc, data.contacts.get(members.get(i))))
			{
				main = members.get(i);
				mainc = data.contacts.get(main);
				pos = i;
			}
		}
		for (int i=0; i< members.size(); i++)
			set[members.get(i)]=members.get(pos);
		return members.get(pos);
	}
	
	private boolean isPreferredOver(Contact one, Contact other)
	{
		// The score is the filled field count plus 2 for a first name and 3 for a last name, so 5
		// fields with both names give 10. On equal scores the longer note is preferred, and
		// an empty title never beats a non-empty one. Returns true when other is the better
		// contact.
		int countOne = one.countFilledFields();
		if (!CommonMethods.isEmpty2(one.getFirstName()))
			countOne+=2;
		if (!CommonMethods.isEmpty2(one.getLastName()))
			countOne+=3;
		int countOther = other.countFilledFields();
		if (!CommonMethods.isEmpty2(other.getFirstName()))
			countOther+=2;
		if (!CommonMethods.isEmpty2(other.getLastName()))
			countOther+=3;
		if (countOne != countOther)
			return countOne < countOther;
		else
		{
			if (CommonMethods.isEmpty2(other.getNote()))
				return false;
			if (CommonMethods.isEmpty2(one.getNote()))
				return true;
			return one.getNote().length() < other.getNote().length();
		}
	}
	
	/**
	 * Opens a small dialog whose text opens the edit dialog in Original mode. The tap is ignored
	 * while Optimizer reports it is busy blocked, and the busy state is cleared after the edit
	 * dialog is shown.
	 */
	@Override
	public void applyItem(ContactItem item) {
		try {
			final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_edit);
			
			TextView tv=(TextView) dialog.findViewById(R.id.opt_dialog_longclick_edit);

			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (Optimizer.isBusyBlocked())
						return;
					dialog.dismiss();
					executeAction(item, ActionType.Original);
					Optimizer.clearBusy();
				}
			});

			dialog.show();
		} catch (Exception ex) {
			if (DebugLog.enabled)
				DebugLog.logMessage("DuplicatesLikely", "lc_10", DebugLog.formatException(ex));
		}
	}
	
	@Override
	public void onSaved(ContactItem item) {
		try
		{
			// Redraws the list after an edit; if that fails, the error is logged and a toast is
			// shown.
			data.changeTracker.refreshAdapter();
		}
		catch (Exception ex)
		{
			if (DebugLog.enabled)
				DebugLog.logMessage("DuplicatesLikely", "rci_10", DebugLog.formatException(ex));
			Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
		}
	}
	
	
	
	/**
	 * Must run before execute, because it supplies data and the step's strings.
	 */
	@Override
	public void init(InternalData d, Context context) {
		data=d;
		
		loadStrings(context, R.string.opt_steps_duplicitieslikely,
				R.string.opt_screentext_duplicitieslikely,R.string.opt_screentext_duplicitieslikely_short);
	}

	@Override
	public int getStatisticsTextId() {
		return R.id.opt_statistics_likelyduplicities;
	}
	
	@Override
	public int getStatisticsLayoutId() {
		return R.id.opt_statisticsholder_duplicateslikely;
	}
	
	/**
	 * Unchecks every tracker item.
	 */
	private void discardChanges()
	{
		data.changeTracker.selectNone();
	}
	
	/**
	 * Checks each collapsed member and unchecks each expanded best contact, then redraws the list
	 * and the page header.
	 */
	private void invertSelection()
	{
		for (int i=0; i<data.changeTracker.getCount(); i++)
		{
			data.changeTracker.getItem(i).setChecked(! data.changeTracker.getItem(i).isExpanded());
		}
		data.changeTracker.refreshAdapter();
		updateHeader();
	}
	
	@Override
	public boolean isOptional()
	{
		return true;
	}

	/**
	 * Moving currentPage to pageCount makes the next getAvailability call report NONE.
	 */
	@Override
	public StepAvailability getNavAvailability() {
		currentPage=pageCount;
		return StepAvailability.NONE;
	}

	/**
	 * Advances the page before testing; with pageCount 3 and currentPage 0, calls give EXISTS,
	 * EXISTS, then NONE.
	 */
	@Override
	public StepAvailability getAvailability() {
		currentPage++;
		if (currentPage >= pageCount)
			return StepAvailability.NONE;
		else
			return StepAvailability.EXISTS;
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_advancedstep;
	}
	
	@Override
	public String getProgressText() {
		return Helper.getString(R.string.opt_screentext__searchinglikelydupliciies);
	}
	
	/**
	 * The selection is already inverted when every expanded item is unchecked and every collapsed
	 * item is checked; in that case it is cleared, otherwise the inversion is applied, so repeated
	 * calls toggle between the two.
	 */
	@Override
	public void refresh() {
		boolean onlySet=true;
		for (int i=0; i<data.changeTracker.getCount();i++) {
			if  ((data.changeTracker.getItem(i).isExpanded() && data.changeTracker.getItem(i).isChecked()) ||
				(!data.changeTracker.getItem(i).isExpanded() && !data.changeTracker.getItem(i).isChecked()))
			{
				onlySet=false;
				break;
			}
		}
		if (onlySet)
			discardChanges();
		else
			invertSelection();
	}
	
	@Override
	public boolean isNextEnabled() {
		return true;
	}
	
	@Override
	public void onEnter() {
		// Contacts are restored and the cache is cleared before this step works on them.
		CommonMethods.restoreContacts(data);
		data.clearCache(true);
	}
	
	@Override
	public void onExit() {
		// The cleanup result is stored in websiteCount, which getFixedCount reports.
		data.websiteCount=CommonMethods.applyCleanup(data, CommonMethods.CleanupMode.DeleteContacts);
	}
	
	@Override
	public void resetState() {
		currentPage=0;
		pageCount=0;
	}
	
	@Override
	public void setContainer(LinearLayout layout) {
		panel = layout;
	}
	
	@Override
	public boolean isSkipEnabled() {
		// Skipping is allowed only when execute found at least one page.
		return pageCount>0;
	}
	
	@Override
	public StepCategory getCategory() {
		return StepCategory.Duplicates;
	}
	
	@Override
	public int getListId() {
		return R.id.opt_advancedstep_list;
	}
	
	@Override
	public void reset() {
		// Shows only the items whose page matches currentPage.
		data.changeTracker.applyFilter(new KindFilter(currentPage),  false);
	}
	
	@Override
	public StepKind getStepKind() {
		return StepKind.PageStepFinish;
	}
	
	/**
	 * For each tracker item: unchecks it, swaps a fresh copy of its saved secondary type into
	 * data.contacts in place of the edited contact, and then advances the page.
	 */
	@Override
	public StepAvailability skipPage() {
		for (int i=0; i<data.changeTracker.getCount(); i++)
		{
			ContactItem item=data.changeTracker.getItem(i);
			item.setChecked(false);
			Contact c2 = item.getSecondaryType().copy();
			c2.original = item.getSecondaryType();
			data.contacts.set(data.contacts.indexOf(item.getType()),c2);
			item.setType(c2);
		}
		return getAvailability();
	}
	
	@Override
	public boolean isBackEnabled() {
		return this.currentPage>0;
	}
	
	@Override
	public ContactListAdapter.DisplayMode getItemType() {
		return ContactListAdapter.DisplayMode.CheckableLikely;
	}
	
	@Override
	public int getFixedCount() {
		return data.websiteCount;
	}
	
	@Override
	public int getFoundCount() {
		return data.imCount;
	}
	
	@Override
	public void updateHeader() {
		TextView tv=(TextView) panel.findViewById(R.id.opt__header_found);
		// Shows the page as 1-based; currentPage 0 with 3 pages reads as page 1 of 3.
		tv.setText(Helper.getFormattedString(R.string.opt_header_page_of, currentPage+1, pageCount));
	}
	
	@Override
	public boolean isSelectable() {
		return true;
	}
	
	@Override
	public boolean goBack() {
		// Moves back one page and reports whether an earlier page still exists.
		currentPage--;
		return (currentPage) > 0;
	}
	
	@Override
	public boolean isCancelEnabled() {
		return false;
	}

	@Override
	public void executeAction(ContactItem item, ActionType type) {
		(new ContactEditDialog(item, 1, this, type)).show(false);
	}
	
	@Override
	public boolean hasChanges() {
		return data.hasContactChanges();
	}

	@Override
	public StepGroup getGroup() {
		return StepGroup.Other;
	}
	
	@Override
	public void accept(HeaderManager headers) {
		// Adds the selection header for this step to the given HeaderManager.
		headers.addSelectHeader(this, data);
	}

	@Override
	public int getErrorResId() {
		return 0;
	}
}
