/*
 * Identifies which of the four buttons ButtonsHandler.setButtonText relabels.
 */
package app.contactedit;

public enum ButtonType {
	
	 back, 
	 cancel,
	 next,
	 skip

}
