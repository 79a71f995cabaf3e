package com.privino.optimizer.steps;

import android.widget.LinearLayout;

import com.privino.optimizer.InternalData;

/**
 * Interface encapsulating common behaviour of main application steps.
 */
public interface IStep {
	
	/**
	 * Enum describing all supported header types.
	 */
	enum HeaderType {
		
		/**
		 * Steps return one of these from GetHeaderType to choose how their header is drawn. Adding
		 * or reordering constants changes their ordinal() values and the order of values().
		 */
		Simple,
		
		Merging,
		
		Internationalization,
		
		UnresolvedNumbers,
		
		/**
		 * FinalPreviewStep returns this type. It pages contacts 100 at a time and shows "from-to
		 * of total" through SetHeader.
		 */
		FinalPreview,
		
		/**
		 * This is the last constant, so new types added after it leave the ordinals of existing
		 * ones unchanged.
		 */
		FinalOverwrite
	}
	
	/**
	 * Common place for initialization of this step.
	 */	
	void InitializeStep(InternalData internalData);

	
	
	/**
	 * This method is called when selected step is processed.
	 */
	void ProcessContacts();
	
	/**
	 * A method called when some array entry is long clicked in preview table.
	 * @param globalContId Global id of long clicked contact.
	 * @param group Long clicked row position.
	 */
	void LongClick(int globalContId, int group);
	
	/**
	 * A method called when user requests advanced edit for this step item.
	 * @param globalContId Global id of selected contact item.
	 * @param group Position of selected group.
	 */
	void ShowContactEditing(int globalContId, int group);
	
	
	/**
	 * Redraws single contact item in list of preview contacts.
	 * @param globalContId Global id of contact to be redrawn.
	 * @param group Group to which contact is inserted.
	 */
	void RegenerateContactItem(int globalContId, int group);
	
	/**
	 * Common places for getting length and item in <code>LinearLayout</code> of this step items.
	 * @return Next item of step's list or <code>null</code>.
	 */
	LinearLayout GetNextPageItem();
	
	/**
	 * Common place to proceed <code>Next</code> button in general step processing.
	 * @return <code>true</code> if more pages exist in current step, <code>false</code> otherwise.
	 */
	boolean NextPage();
	
	/**
	 * Common place to proceed <code>Skip</code> button in general step processing.
	 * @return <code>true</code> if next pages exist in current step, <code>false</code> otherwise.
	 */
	boolean SkipPage();
	
	/**
	 * Common place to proceed Back button in general step processing.
	 * @return <code>true</code> if previous pages exist in current step, <code>false</code> otherwise.
	 */
	boolean BackPage();
	
	/**
	 * Common place to skip processing of current step.
	 */
	void SkipStep();
	
	/**
	 * Common place to finalize processing of current step.
	 */
	void FinalizeStep();
	
	/**
	 * Common place to perform <code>Deselect all</code> on every item of this step if applicable.
	 */
	void DeselectAll();
	
	/**
	 * Common place to perform <code>Select all</code> on every item of this step if applicable.
	 */
	void SelectAll();
	
	/**
	 * Gets appropriate header type for this step.
	 * @return <code>HeaderType</code> of this step.
	 */
	HeaderType GetHeaderType();
	
	/**
	 * Gets header title for current step segmenting.
	 * @return Title for step header.
	 */
	String GetHeaderTitle();
	
	/**
	 * Gets header description for current step segmenting.
	 * @return Description for step header.
	 */
	String GetHeaderDescription();
	
	/**
	 * Gets header description for current step segmeneting.
	 * @return Brief description for step header.
	 */
	String GetHeaderShortDescription();
	
	/**
	 * Gets header loading message for current step segmenting.
	 * @return Loading message for step.
	 */
	String GetLoadingMessage();
	
	/**
	 * Common place to do anything needed to header of this step (if applicable).
	 * @param header Original step header (for findViewById purposes).
	 */
	void SetHeader(LinearLayout header);
	
	/**
	 * Common place to get layout id used for inflating of this step.
	 * @return Layout id used for inflating of this step.
	 */
	int GetLayoutId();
	
	/**
	 * Common place to get list id in layout used for inflating of this step.
	 * @return List id in layout used for inflating of this step.
	 */
	int GetItemsListId();
	
	
	/**
	 * Common place to get current segment of this step (beginning).
	 * @return Current segment of this step (beginning.)
	 */
	int GetItemsCurrentFrom();
	
	/**
	 * Common place to get current segment of this step (back).
	 * @return Current segment of this step (back.)
	 */
	int GetItemsCurrentTo();
	
	/**
	 * Common place to get current total contacts count of this step.
	 * @return Count of total contacts in this step.
	 */
	int GetItemsTotal();
	
	/**
	 * Common place to get name of step items.
	 * @return Name of step items.
	 */
	String GetItemsName();
	
	
	/**
	 * Common place to ask if back button needs to be visible on this step.
	 * @return <code>true</code> if back button needs to be visible.
	 */
	boolean GetButtonBack();
	
	/**
	 * Common place to ask if cancel button needs to be visible on this step.
	 * @return <code>true</code> if cancel button needs to be visible.
	 */
	boolean GetButtonCancel();
	
	/**
	 * Common place to ask if next button needs to be visible on this step.
	 * @return <code>true</code> if next button needs to be visible.
	 */
	boolean GetButtonNext();
	
	/**
	 * Common place to ask if skip button needs to be visible on this step.
	 * @return <code>true</code> if skip button needs to be visible.
	 */
	boolean GetButtonSkip();
	
	/**
	 * Common place to ask if 'Next' button activity needs to be controlled on next step.
	 * @return <code>true</code> if 'Next' button is always active, <code>false</code> to control activity by changes.
	 */
	boolean AllowNext();
	
	/**
	 * Common place to ask if text in case of partly merged in cancelled preview needs to be different from default one.
	 * @return New text resource id if available, <code>0</code> otherwise.
	 */
	int AllowCancelledText();
	
	/**
	 * Common place to ask if some toolbox button should be inactive on this step.
	 * @return Inactive toolbox button resource id, <code>-1</code> otherwise.
	 */
	int GetToolboxDrawable();
	
	/**
	 * Clears global variables that need to be refresh before regeneration of merging. 
	 */
	void ResetStep();
	
}
