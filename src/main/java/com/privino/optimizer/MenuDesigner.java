/*
 * Sizes and styles the main menu screen. The constructor picks a text scale and margins from the
 * display height once. It writes the font and scale into statics, which the static style helpers
 * also read. layoutMenu positions the logo and sizes the menu buttons from the scroll list's
 * height, waiting for the first layout pass when that height is still unknown.
 * refreshDuplicatesButton updates the duplicate labels according to the screen state and then
 * reruns layoutMenu on the UI thread.
 */
package com.privino.optimizer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.billing.PurchaseFlow;
import app.contacts.AccountInfo;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.logging.DebugLog;

public class MenuDesigner {
	/**
	 * Static and shared by every instance. It stays null until a constructor runs, so applyStyle
	 * called earlier sets no custom typeface.
	 */
	static Typeface font;
	static int baseTextSize = 24;
	/**
	 * Text size divides by this value, so a larger scale gives smaller text. It stays 1.0 until a
	 * constructor sets it, giving 24sp text.
	 */
	static float scale = 1.0f;
	
	private InternalData session;
	private Optimizer optimizer;
	
	/**
	 * Added per button to the fixed 7-pixel gap when button heights are computed. It stays 0 on
	 * screens up to 800 pixels high.
	 */
	int extraMargin = 0;
	int verticalMargin;
	/**
	 * Holds 0 until the scroll list has been measured. layoutMenu uses 0 to mean "not measured
	 * yet".
	 */
	int scrollHeight;
	/**
	 * Taken from accountsButton at the same moment scrollHeight is measured, then copied to the
	 * other buttons by applyPadding.
	 */
	int paddingLeft;
	
	boolean compact = false;

	/**
	 * Font loading and the height table run inside one try. A failure is only logged, and the
	 * remaining fields keep their defaults or whatever was set before the failure.
	 */
	public MenuDesigner(Optimizer optimizer, InternalData session) {
		this.optimizer = optimizer;
		this.session = session;
		try {
			font = Typeface.createFromAsset(optimizer.getAssets(), "RobotoRegular.ttf");
			DisplayMetrics metrics = optimizer.getResources().getDisplayMetrics();
			if (DebugLog.enabled) DebugLog.logMessage("Designer", "d_10", ""+metrics.density+";"+metrics.densityDpi+";"+metrics.heightPixels+metrics.scaledDensity+";"+metrics.widthPixels+";"+metrics.xdpi+metrics.ydpi);
			// The branches are tested in ascending order of height, so the first upper bound
			// reached wins. For example, 720 pixels gives scale 1.35, so text is 24/1.35, about
			// 17.8sp, with no margins. 1920 pixels gives scale 1.15, verticalMargin 25 and
			// extraMargin 5.
			if (metrics.heightPixels<=400) { // QVGA
				scale = 1.6f;
				compact = true;
			} else if (metrics.heightPixels<=600) { // HVGA
				scale = 1.4f;
				compact = true;
			} else if (metrics.heightPixels<=800) { // not much yet, fine WVGA?
				scale = 1.35f;
			} else if (metrics.heightPixels<=1000) { // wide WVGA?
				scale = 1.1f;
				verticalMargin = 20;
				extraMargin = 1;
			}  else if (metrics.heightPixels<=1400) { // HD
				scale = 1.2f;
				verticalMargin = 25;
				extraMargin = 3;
			}  else if (metrics.heightPixels>1400) { // FullHD
				scale = 1.15f;
				verticalMargin = 25;
				extraMargin = 5;
			}
			
			
		} catch (Exception exception) {
			if (DebugLog.enabled) DebugLog.logMessage("Designer", "d_20", DebugLog.formatException(exception));
		}
	}
	
	public static void applyDefaultStyle(TextView view) {
		applyStyle(view, 1f);
	}
	
	public static void applyStyle(TextView view, float coef) {
		try {
			view.setTypeface(font);
			// baseTextSize is an int divided by a float, so the result keeps its fraction. For
			// example, 24/1.2*1.5 gives 30sp.
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize/scale*coef);
		} catch (Exception exception) {
			if (DebugLog.enabled) DebugLog.logMessage("Designer", "sf_10", DebugLog.formatException(exception));
		}
	}

	/**
	 * Runs only through layoutMenu, after scrollHeight and paddingLeft have been measured. It sets
	 * labels, backgrounds, the logo action and a common height for all menu buttons.
	 */
	private void updateMenuButtons() {
		if (session.getSelection() == null) {
			optimizer.accountsButton.setBackgroundResource(R.drawable.menubut_active_switcher);
			optimizer.removeDeduplicateButton();
			optimizer.accountsButton.setText(R.string.opt_button_selectaccount);
			optimizer.duplicatesButton.setText(R.string.opt_button_duplicates);
			optimizer.editContactsButton.setText(R.string.opt_button_advanced_editcontacts);
		} else {
			Context context = optimizer.accountsButton.getContext();
			optimizer.accountsButton.setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);
			AccountInfo ai = session.getSelection();
			
			String extraHtml =  "";
			String accountName = "";
			
			// The raw account name is kept only when the label and the name are both present and
			// the name differs from the short label. It is shown on its own line only if it is
			// also a valid email address; otherwise the small text holds just the contact count.
			if (ai.label!=null && ai.accountName!=null && !ai.matchesName(ai.getShortLabel(context))) {
				accountName = ai.accountName;
			}
			
			
			String countText = "<small><small>"+
					(accountName.length()>0 && CommonMethods.isValidEmail(accountName)?accountName+"<br />(":"(")
					+ai.count+" "+Helper.getString(R.string.opt_screentext__contacts)+(ai.selected?", "+Helper.getString(R.string.opt_screentext__readonly):extraHtml)+")"+
					"</small></small>";
			
			optimizer.accountsButton.setText(Html.fromHtml(Helper.getString(R.string.opt_button_selectaccount_selected)+" "+ai.getShortLabel(context)+"<br />"+countText));
			
			if (ai.selected) {
				optimizer.editContactsButton.setText(R.string.opt_button_advanced_viewcontacts);
			} else {
				optimizer.editContactsButton.setText(R.string.opt_button_advanced_editcontacts);
			}
		}
		// The duplicates button is highlighted in two cases: an account is selected while
		// duplicates are not yet processed, or the processed results have been viewed and there
		// are no notes.
		if (((session.getSelection()!=null && optimizer.screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed))
				||
			(optimizer.screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessedViewed) && session.noteCount==0))) {
			optimizer.duplicatesButton.setBackgroundResource(R.drawable.menubut_active_switcher);
		} else { 
			optimizer.duplicatesButton.setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);
		}
		
		// The deduplicate button exists only when notes are present, so the height is shared among
		// six buttons or five.
		int buttonCount = session.noteCount>0?6:5;
		// Each button gives up extraMargin+7 pixels of gap, and integer division drops the
		// remainder. For example, scrollHeight 1000 with extraMargin 3 and 6 buttons gives
		// (1000-60)/6 = 156. With 5 buttons it gives (1000-50)/5 = 190.
		int buttonHeight = (scrollHeight-buttonCount*(extraMargin+7))/buttonCount;
		
		if (session.noteCount>0) {
			optimizer.addDeduplicateButton();
			optimizer.deduplicateButton.setBackgroundResource(R.drawable.menubut_active_switcher);
		} else {
			optimizer.removeDeduplicateButton();
			optimizer.deduplicateButton.setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);
		}
		optimizer.accountsButton.setHeight(buttonHeight);	
		optimizer.duplicatesButton.setHeight(buttonHeight);
		optimizer.deduplicateButton.setHeight(buttonHeight);
		applyPadding(optimizer.accountsButton);
		applyPadding(optimizer.duplicatesButton);
		applyPadding(optimizer.deduplicateButton);
		
		
		Button wizardButton = (Button)optimizer.menuButtonsHolder.findViewById(R.id.opt___menu_advanced_wizard);
		wizardButton.setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);
		
		Button toolboxButton = (Button)optimizer.menuButtonsHolder.findViewById(R.id.opt___menu_advanced_toolbox);
		toolboxButton.setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);

		
		// Each call sets a new click listener on the logo, replacing the earlier one. The
		// purchased state decides both the image and whether a click opens the about dialog or
		// starts a purchase.
		if (PurchaseFlow.purchased) {
			optimizer.logoView.setImageResource(R.drawable.co4_pro);
			optimizer.logoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Optimizer.showAboutDialog();
				}
			});
		} else {
			optimizer.logoView.setImageResource(R.drawable.co4_free);
			optimizer.logoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PurchaseFlow.requestPurchase();
				}
			});
		}
		
		
		Button wizardButton1 = (Button)optimizer.menuButtonsHolder.findViewById(R.id.opt___menu_advanced_wizard);
		Button toolboxButton1 = (Button)optimizer.menuButtonsHolder.findViewById(R.id.opt___menu_advanced_toolbox);
		Button editButton1 = (Button)optimizer.menuButtonsHolder.findViewById(R.id.opt___menu_advanced_editcontacts);
		wizardButton1.setHeight(buttonHeight);
		toolboxButton1.setHeight(buttonHeight);
		editButton1.setHeight(buttonHeight);
		applyPadding(wizardButton1);
		applyPadding(toolboxButton1);
		applyPadding(editButton1);
	}
    
	/**
	 * Only the left padding changes; the other three sides keep their current values.
	 */
	private void applyPadding(Button button) {
		button.setPadding(paddingLeft, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
	}

	/**
	 * Positions the logo with the vertical margins from the height table, then sizes the buttons
	 * at once, or after the first layout pass if the list has not been measured.
	 */
	public void layoutMenu() {
		if (DebugLog.enabled) DebugLog.logMessage("Designer", "rmm_10", "init");
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(optimizer.logoView.getLayoutParams()); 
		params.setMargins(0, verticalMargin, 0, verticalMargin);
		if (compact) {
			// Compact screens, those up to 600 pixels high, get a fixed logo height of 130 pixels.
			params.height = 130;
		}
		optimizer.logoView.setLayoutParams(params);
		
		
		if (scrollHeight == 0) {
			final ScrollView scrollList = (ScrollView)optimizer.findViewById(R.id.opt__menu_buttonsscrolllist);
			
			// the button heights depend on the list height, which is known only after layout
			scrollList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so it runs once. Later calls find
					// scrollHeight non-zero and take the direct path.
					scrollList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					scrollHeight = scrollList.getMeasuredHeight();
					paddingLeft = optimizer.accountsButton.getPaddingLeft();
					if (DebugLog.enabled) DebugLog.logMessage("Designer", "rmm_20", ""+scrollHeight+";"+paddingLeft);
					
					updateMenuButtons();
				}
			});
		} else {
			updateMenuButtons();
		}		
	}

	/**
	 * Applies the shared font and the unscaled-coefficient size, baseTextSize/scale, to all six
	 * menu buttons. If a lookup or call throws, the failure is logged and the buttons after it
	 * keep their old style.
	 */
	public void applyFontsToButtons() {
		try {
			optimizer.accountsButton.setTypeface(font);
			optimizer.duplicatesButton.setTypeface(font);
			optimizer.deduplicateButton.setTypeface(font);
			Button wizardButton1 = (Button)optimizer.menuButtonsHolder.findViewById(R.id.opt___menu_advanced_wizard);
			Button toolboxButton1 = (Button)optimizer.menuButtonsHolder.findViewById(R.id.opt___menu_advanced_toolbox);
			Button editButton1 = (Button)optimizer.menuButtonsHolder.findViewById(R.id.opt___menu_advanced_editcontacts);
			wizardButton1.setTypeface(font);
			toolboxButton1.setTypeface(font);
			editButton1.setTypeface(font);
            
			optimizer.accountsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize/scale);
			optimizer.duplicatesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize/scale);
			optimizer.deduplicateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize/scale);
			wizardButton1.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize/scale);
			toolboxButton1.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize/scale);
			editButton1.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize/scale);
		} catch (Exception exception) {
			if (DebugLog.enabled) DebugLog.logMessage("Designer", "rmmf_10", DebugLog.formatException(exception));
		}	
	}

	/**
	 * Chooses labels by screen state. On either processed state, the deduplicate button is added
	 * and both counts are shown. On not-found, it is removed and the name count is shown with the
	 * "none found" text. Otherwise it is removed and the process prompt is shown. Text changes run
	 * through runOnUiThread.
	 */
	public void refreshDuplicatesButton() {
		if (optimizer.screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessed) 
				|| optimizer.screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessedViewed)) {
			if (DebugLog.enabled) DebugLog.logMessage("Designer", "rdb_10", ""+session.nameCount+";"+session.noteCount);
			optimizer.addDeduplicateButton();

			optimizer.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// With no duplicate names, the duplicates button keeps its current text in the
					// processed states.
					if (session.nameCount>0) {
						optimizer.duplicatesButton.setText(Html.fromHtml(Helper.getString(R.string.opt_screentext_menu_duplicates_1)+" "+session.nameCount+"<br /><small><small>"+Helper.getString(R.string.opt_screentext_menu_duplicates_2)+"</small></small>"));
					}
				}
			});
			optimizer.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					optimizer.deduplicateButton.setText(Html.fromHtml(Helper.getString(R.string.opt_button_deduplicate)+"<br /><small><small>("+session.noteCount+" "+Helper.getString(R.string.opt_button_deduplicate_1)+")</small></small>"));
				}
			});
		} else {
			if (optimizer.screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotFound)) {
				if (DebugLog.enabled) DebugLog.logMessage("Designer", "rdb_20", ""+session.nameCount+";"+session.noteCount);
				optimizer.removeDeduplicateButton();
				optimizer.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						optimizer.duplicatesButton.setText(Html.fromHtml(Helper.getString(R.string.opt_screentext_menu_duplicates_1)+" "+session.nameCount+"<br /><small><small>"+Helper.getString(R.string.opt_screentext_menu_duplicates_3)+"</small></small>"));
					}
				});
			} else { 
				if (DebugLog.enabled) DebugLog.logMessage("Designer", "rdb_30", ""+session.nameCount+";"+session.noteCount);
				optimizer.removeDeduplicateButton();
				optimizer.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						optimizer.duplicatesButton.setText(Helper.getString(R.string.opt_screentext_menu_duplicates_process));
					}
				});
			}
		}
		// runOnUiThread runs immediately on the UI thread and otherwise posts in call order.
		// Either way, the relayout happens after the label updates above, so button heights match
		// the added or removed deduplicate button.
		optimizer.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutMenu();
			}
		});
	}
	
}
