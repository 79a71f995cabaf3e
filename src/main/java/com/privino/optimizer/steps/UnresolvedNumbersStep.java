/*
 * Runs the optimizer step that looks for phone numbers with no matching contact and lets the user
 * turn each one into a new contact. ProcessContacts asks the user to proceed or skip. Proceeding
 * runs the search on a background thread, stores the count in internalData, sets up the preview
 * button and opens the advanced page. The user then pages through the numbers with curPage:
 * NextPage and BackPage move it, and GetNextPageItem renders the events for the current number.
 * UnresolvedNumberToContact and RegenerateContactItem add a contact and mark that page as added.
 * FinalizeStep passes the added contacts on to internalData.
 */
package com.privino.optimizer.steps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.optimizer.CommonMethods;
import com.privino.optimizer.InternalData;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.Resources;
import com.privino.optimizer.UnresolvedNumbers;
import com.privino.optimizer.common.baseitem.BasePhone;
import com.privino.optimizer.common.baseitem.Contact;
import com.privino.optimizer.view.ContactDialog;

public class UnresolvedNumbersStep implements IStep
{

    /**
     * Provides the unknown numbers, the events for each number and the contacts added during this
     * step; InitializeStep creates a new one on each call.
     */
    UnresolvedNumbers unresolvedNumbers;
    InternalData internalData;
    /**
     * Zero-based index of the number shown; the header shows it plus one, and ResetStep sets it
     * back to 0.
     */
    int curPage = 0;
    /**
     * Built by UnresolvedNumberToContact for the current number and passed to unresolvedNumbers by
     * RegenerateContactItem.
     */
    Contact newContact;
    
	@Override
	public void InitializeStep(InternalData _internalData)
	{
		internalData = _internalData;
    	unresolvedNumbers = new UnresolvedNumbers();
    	// Countries are loaded only while the static list on InternalData is still null, so later
    	// initializations reuse it.
    	if(InternalData.countries == null)
    		CommonMethods.LoadCountries();
	}


	@Override
	public void ProcessContacts()
	{
    	// The dialog is posted to the UI thread; the button chosen there decides whether the
    	// search runs or the step is skipped.
    	Resources.getActivity().runOnUiThread(new Runnable() {
            public void run() 
            {
            	new AlertDialog.Builder(Resources.getActivity()).setMessage(Resources.getString(R.string.opt_intro_unresolvednumbers))
				.setCancelable(false)
				.setPositiveButton(R.string.opt_button_proceed, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dlg, int id) 
	    			{
	    				Optimizer.StopAlertDialog();
	    				dlg.dismiss();
    					// The progress dialog opens before the background search starts;
    					// DismissProgressBar closes it after the search or after a failure.
    					Resources.getActivity().ShowProgressDialogSimple(GetLoadingMessage());
	            		LaunchUnresolvedProgress();
	    			}
	    		}).setNegativeButton(R.string.opt_button_skip, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dlg, int id) 
	    			{
	    				Optimizer.StopAlertDialog();
	    				Optimizer.DismissProgressBar();
    				    dlg.dismiss();
    				    Resources.getActivity().SkipAdvancedStep();
	    			}
	    		}).show();
            }
        });
	}
	
	//Launches the process of the feature
	private void LaunchUnresolvedProgress()
	{
		new Thread()
		{
	        public void run()
	        {
	        	try
	        	{
	        		Thread.sleep(5000);
	        		
	        		// GetUnknownNumbers fills unknownNumbersCount, which is copied into
	        		// internalData and decides whether the preview button adds contacts or is
	        		// disabled.
	        		unresolvedNumbers.GetUnknownNumbers();
                	internalData.unresolvedFound = unresolvedNumbers.unknownNumbersCount;
                	final boolean addingEnabled = internalData.unresolvedFound > 0; 
                	// Button changes are posted to the UI thread; addingEnabled is a final local
                	// so the runnable can read it when it runs later.
                	Resources.getActivity().runOnUiThread(new Runnable()
            		{
            			@Override
            			public void run()
            			{
            				if(addingEnabled)
            				{
            					// When at least one number was found, the preview button opens a
            					// new-contact dialog for whichever page is current at click time.
            					Button addContactButton = ((Button)Resources.getActivity().findViewById(R.id.opt_main_preview));
                				addContactButton.setOnClickListener(new View.OnClickListener()
        						{
                					public void onClick(View v)
        							{
                						Resources.getActivity().runOnUiThread(new Runnable()
                						{
                							public void run() 
        									{
                								try
	                							{
            										UnresolvedNumberToContact();
	                							}
                								catch (Exception ex)
                								{
                									// A failure while building the dialog is shown as a
                									// message instead of leaving the click handler.
                									Resources.getActivity().DisplayMessage(R.string.opt_exception_loaddialog);
                								}
        									}
        								});
        							}
        						});	
            				}
            				else
            					((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setEnabled(false);
            			}
            		});
                	Optimizer.DismissProgressBar();
                	Resources.getActivity().ShowAdvancedPage();
	        	}
	        	catch(Exception ex)
	        	{
	        		// An exception in the wait or the search shows a blocking dialog that names
	        		// this step; OK closes the progress bar and skips the step.
	        		Resources.getActivity().runOnUiThread(new Runnable()
	        		{
	    				@Override
	    				public void run()
	    				{
			        		new AlertDialog.Builder(Resources.getActivity()).setMessage(Resources.getString(R.string.opt_exception_stepprocess_1) + GetHeaderTitle() + Resources.getString(R.string.opt_exception_stepprocess_2))
			        		.setCancelable(false)
			        		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			        		{
			        			public void onClick(DialogInterface dialog, int id) 
			        			{
			        				dialog.dismiss();
			        				Optimizer.DismissProgressBar();
			        				Resources.getActivity().SkipAdvancedStep();
			        			}
			        		}).show();
	    				}
	        		});
	        	}
	        }
		}.start();
	}
	
	
	@Override
	public void ShowContactEditing(int globalContId, int group)
	{}


	@Override
	public void LongClick(int globalContId, int group)
	{}


	@Override
	public LinearLayout GetNextPageItem()
	{
		// Nothing is rendered once curPage reaches the count, for example on every call when no
		// numbers were found.
		if(curPage < unresolvedNumbers.unknownNumbersCount)
        {
			final LinearLayout llMain = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_unresolvednumbers_list);
        	Resources.getActivity().runOnUiThread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				llMain.removeAllViews();
    				// Each event for the current number becomes one row; a null result shows an
    				// error and hides the add button instead.
    				LinearLayout[] events = unresolvedNumbers.GetUnknownNumberEvents(curPage); 
    				if(events != null)
    				{
		                for(int i = 0; i < events.length; i++)
	                	{
	                		llMain.addView(events[i]);
	                	}
		                ((TextView)Resources.getActivity().findViewById(R.id.opt_unresolvednumbers_number)).setText(unresolvedNumbers.GetNumber(curPage));
		                // A number already turned into a contact keeps the add button hidden and
		                // disabled, so it is not offered twice.
		                if(unresolvedNumbers.GetAdded(curPage))
		                {
		                	((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setEnabled(false);
		                	((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setVisibility(View.INVISIBLE);
		                }
		                else
		                {
		                	((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setEnabled(true);
		                	((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setVisibility(View.VISIBLE);
		                }
    				}
    				else
    				{
    					Resources.getActivity().DisplayMessage(R.string.opt_exception_loaddialog);
    					((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setVisibility(View.INVISIBLE);
    					((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setEnabled(false);
    				}
    				((ScrollView)llMain.getParent().getParent().getParent().getParent()).scrollTo(0, 0);
    			}
    		});
        }
		// Returns null in every case; the page is built as a side effect on the UI thread.
		return null;
	}

	@Override
	public boolean NextPage()
	{
		// Reports whether the new index still points at a number; with 3 numbers, going from page
		// 1 to 2 gives true and from 2 to 3 gives false.
		curPage++;
		return (curPage < unresolvedNumbers.unknownNumbersCount);
	}

	@Override
	public boolean SkipPage()
	{
		return false;
	}

	@Override
	public boolean BackPage()
	{
		// True only while a page before the new one remains; going from page 1 to 0 gives false.
		curPage--;
		return (curPage > 0);
	}

	@Override
	public void SkipStep()
	{}

	@Override
	public void FinalizeStep()
	{
		// Passes the contacts added while paging to internalData and records how many were added.
		unresolvedNumbers.AddNewContactsToPublic(internalData);
		internalData.unresolvedAdded = unresolvedNumbers.unknownNumbersAdded;
	}

	@Override
	public void DeselectAll()
	{}

	@Override
	public void SelectAll()
	{}
	
	@Override
	public HeaderType GetHeaderType() {
		return HeaderType.UnresolvedNumbers;
	}
	@Override
	public String GetHeaderTitle() {
		return Resources.getString(R.string.opt_steps_unresolvednumbers);
	}
	@Override
	public String GetHeaderDescription() {
		return Resources.getString(R.string.opt_screentext_unresolvednumbers);
	}
	@Override
	public String GetHeaderShortDescription() {
		return Resources.getString(R.string.opt_screentext_unresolvednumbers_short);
	}
	@Override
	public String GetLoadingMessage() {
		return Resources.getString(R.string.opt_screentext__searchingunresolvednumbers);
	}
	/**
	 * With the second of five numbers shown, the header reads the item name, 2, the "of" string
	 * and 5, using the one-based GetItemsCurrentFrom.
	 */
	@Override
	public void SetHeader(LinearLayout layoutHeader) {
		((TextView)layoutHeader.findViewById(R.id.opt__header_found)).setText(GetItemsName() + " " + GetItemsCurrentFrom() + " " + Resources.getString(R.string.opt_header_of) + " " + GetItemsTotal());
	}
	@Override
	public int GetLayoutId() {
		return R.layout.opt_unresolvednumbers;
	}
	@Override
	public int GetItemsListId() {
		return R.id.opt_unresolvednumbers_list;
	}
	@Override
	public int GetItemsCurrentFrom() {
		return curPage + 1;
	}
	@Override
	public int GetItemsCurrentTo() {
		return -1;
	}
	@Override
	public int GetItemsTotal() {
		return unresolvedNumbers.unknownNumbersCount;
	}
	@Override
	public String GetItemsName() {
		return Resources.getString(R.string.opt_header_item);
	}
	@Override
	public boolean GetButtonBack() {
		return (curPage > 0);
	}
	@Override
	public boolean GetButtonCancel() {
		return true;
	}
	@Override
	public boolean GetButtonNext() {
		return true;
	}
	@Override
	public boolean GetButtonSkip() {
		return true;
	}
	@Override
	public boolean AllowNext() {
		return true;
	}
	@Override
	public int AllowCancelledText() {
		return 0;
	}
	@Override
	public int GetToolboxDrawable() {
		return -1;
	}
	@Override
	public void ResetStep() {
		curPage = 0;
	}
	/**
	 * Builds a contact in the target account chosen in internalData, with the current page's
	 * number as its only phone, then opens a ContactDialog that is given this step.
	 */
	private void UnresolvedNumberToContact()
	{
		try
		{
			newContact = new Contact();
				newContact.added = true;
				newContact.dirtyOverall = true;
				newContact.mAccountName = internalData.mAccountsUsed.get(internalData.mAccountTarget).name;
				newContact.mAccountType = internalData.mAccountsUsed.get(internalData.mAccountTarget).type;
				
				// Only one phone is added, so index 0 below always refers to it.
				newContact.mPhones.add(new BasePhone());
    				newContact.mPhones.get(0).type = 1;
    				newContact.mPhones.get(0).number = unresolvedNumbers.GetNumber(curPage);
    			
				ContactDialog cDlg = new ContactDialog(newContact, null, 7, this, -1, 1);
				cDlg.InflateDialog();
		}
		catch (Exception ex)
		{
			Resources.getActivity().DisplayMessage(R.string.opt_exception_unresolvedaddnew);
		}
	}
	/**
	 * Adds the newContact built by UnresolvedNumberToContact, marks the current page as added,
	 * hides the add button and confirms with a toast; the parameters are not used.
	 */
	@Override
	public void RegenerateContactItem(int globalContId, int group)
	{
		unresolvedNumbers.AddContact(newContact);
		unresolvedNumbers.SetAdded(curPage);
		((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setEnabled(false);
		((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setVisibility(View.INVISIBLE);
		Toast.makeText(Resources.getActivity(), Resources.getString(R.string.opt_screentext__newcontactadded), Toast.LENGTH_SHORT).show();
	}

}
