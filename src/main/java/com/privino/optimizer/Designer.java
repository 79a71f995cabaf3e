/*
 * Scales the main menu's buttons, logo margins and fonts to the screen height. The constructor
 * loads the light typeface into a static field and picks padding, font and margin factors from the
 * display height. RedesignMainMenu applies paddings and state-dependent backgrounds to the
 * Optimizer's menu buttons, RedesignMainMenuFonts gives the same buttons typeface and text size,
 * and SetFont does this for a single text view. Text sizes divide the base size by the font
 * factor, and paddings divide the first-read button paddings by the padding factor.
 */
package com.privino.optimizer;

import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Designer 
{
	private Optimizer optimizer;
	private InternalData internalData;
	/**
	 * Static so SetFont can use it without an instance; each constructor call sets it again.
	 */
	static Typeface robotoThin;
	/**
	 * Base text size in sp, divided by fontscale; for example 26 / 1.35 gives about 19.3 sp.
	 */
	int fontsize = 26;
	float fontscale = 1.0f;
	float paddingscale = 1.0f;
	
	/**
	 * Bottom margin of the menu logo in pixels, with a top margin 1.3 times as large; it stays 0
	 * for heights up to 800.
	 */
	int imagemargin = 0;
	
	// original button paddings, read once from the accounts button
	int paddingTop = 0;
	int paddingLeft = 0;
	int paddingRight = 0;
	
	
	public Designer(Optimizer aOptimizer, InternalData aInternalData) 
	{
		optimizer = aOptimizer;
		internalData = aInternalData;
		// The typeface load comes first; if it throws, the height branches are skipped and the
		// factors keep their defaults of 1.0 with no logo margin.
		try 
		{
			robotoThin = Typeface.createFromAsset(
							optimizer.getAssets(), "RobotoLight.ttf");
			
			DisplayMetrics dm = optimizer.getResources().getDisplayMetrics();
			
	        if (dm.heightPixels <= 400)
	        {	
	        	paddingscale = 1.9f;
	        	fontscale = 1.6f;
	        	
	        }
	        else if (dm.heightPixels <= 600)
	        {	
	        	paddingscale = 1.7f;
	        	fontscale = 1.4f;
	        	
	        }
	        else if (dm.heightPixels <= 800)
	        {	
	        	paddingscale = 1.6f;
	        	fontscale = 1.35f;
	        	
	        }
	        else if (dm.heightPixels <= 1000)
	        {	
	        	paddingscale = 1.2f;
	        	fontscale = 1.1f;
	        	imagemargin = 20;
	        	
	        }
	    	else if (dm.heightPixels <= 1400)
	        {	
	    		paddingscale = 1.25f;
	        	fontscale = 1.2f;
	        	imagemargin = 25;
	        	
	        }
	        else if (dm.heightPixels > 1900)
	        {	
	        	paddingscale = 1.05f;
	        	fontscale = 1.1f;
	        	imagemargin = 45;
	        	
	        }
	        else if (dm.heightPixels > 1400)
	        {	
	        	paddingscale = 1.25f;
	        	fontscale = 1.2f;
	        	imagemargin = 30;
	        	
	        }
		} 
		catch (Exception e) {}
	}//Designer()
	
	
	public void RedesignMainMenu()
	{
	
		// Zero marks the paddings as not yet read; reading them once means later calls divide the
		// first values and not ones already shrunk.
		if (paddingTop == 0)
		{
			paddingTop = optimizer.accountsButton.getPaddingTop();
			paddingRight = optimizer.accountsButton.getPaddingRight();
			paddingLeft = optimizer.accountsButton.getPaddingLeft();
		}
			
		float paddingscaleLocal = paddingscale;
		
		// With no contacts loaded the factor drops by a fifth, so paddings shrink less: 40 / (1.6
		// × 0.8) gives 31 instead of 25.
		if (internalData.mContacts == null)
			paddingscaleLocal *= 0.8;
		
		if (internalData.mContacts == null)
		{
			optimizer.accountsButton.setBackgroundResource(R.drawable.menubut_active_switcher);
		}
		else
		{
			optimizer.accountsButton.setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);
		}
		
		// Left, top and bottom paddings are divided and cut to int; the right padding keeps its
		// first value.
		optimizer.accountsButton.setPadding((int)(paddingLeft/paddingscaleLocal), (int)(paddingTop/paddingscaleLocal), paddingRight, (int)(paddingTop/paddingscaleLocal));
		
		LinearLayout.LayoutParams layoutParams = 
		        new LinearLayout.LayoutParams(optimizer.menulogo.getLayoutParams());
		
		// An image margin of 45 gives a top margin of 58 and a bottom margin of 45.
		layoutParams.setMargins(0, (int)(1.3 * imagemargin), 0, imagemargin);
		
		optimizer.menulogo.setLayoutParams(layoutParams );
		
		optimizer.duplicatesButton.setPadding((int)(paddingLeft/paddingscaleLocal), (int)(paddingTop/paddingscaleLocal), paddingRight, (int)(paddingTop/paddingscaleLocal));
		
		if (internalData.absolutePrepared > 0)
		{
			optimizer.deduplicateButton.setBackgroundResource(R.drawable.menubut_active_switcher);
		}
		else
		{
			optimizer.deduplicateButton.setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);
		}
		optimizer.deduplicateButton.setPadding((int)(paddingLeft/paddingscaleLocal), (int)(paddingTop/paddingscaleLocal), paddingRight, (int)(paddingTop/paddingscaleLocal));
		
		// Wizard and toolbox backgrounds depend only on the paid flag, not on the contact state.
		if (InternalData.APPLICATION_PAID)
		{
			((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_wizard)).setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);
			((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_toolbox)).setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);
		}
		else
		{
			((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_wizard)).setBackgroundResource(R.drawable.menubut_inactive_free_switcher);
			((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_toolbox)).setBackgroundResource(R.drawable.menubut_inactive_free_switcher);
		}
				
		((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_wizard)).setPadding((int)(paddingLeft/paddingscaleLocal), (int)(paddingTop/paddingscaleLocal), paddingRight, (int)(paddingTop/paddingscaleLocal));
		((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_toolbox)).setPadding((int)(paddingLeft/paddingscaleLocal), (int)(paddingTop/paddingscaleLocal), paddingRight, (int)(paddingTop/paddingscaleLocal));
				
	} //RedesignMainMenu()

	
	public void RedesignMainMenuFonts()
	{
		// Any exception ends the method silently, and the buttons after the failing call keep
		// their old font and size.
		try 
		{
			optimizer.accountsButton.setTypeface(robotoThin);
			optimizer.duplicatesButton.setTypeface(robotoThin);
			optimizer.deduplicateButton.setTypeface(robotoThin);
			((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_wizard)).setTypeface(robotoThin);
			((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_toolbox)).setTypeface(robotoThin);
									
			optimizer.accountsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize/fontscale);
			optimizer.duplicatesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize/fontscale);
			optimizer.deduplicateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize/fontscale);
			((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_wizard)).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize/fontscale);
			((Button)optimizer.menubuttonsHolder.findViewById(R.id.opt___menu_advanced_toolbox)).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize/fontscale);
		} 
		catch (Exception e) {}
	
	} //RedesignMainMenuFonts()
	
	
	
	/**
	 * Uses the static typeface and the given designer's font factor; exceptions are swallowed, so
	 * a null view stays untouched and a null designer still sets the typeface but not the size.
	 */
	public static void SetFont(TextView tb, Designer d) 
	{
		
		try 
		{
			tb.setTypeface(robotoThin);
			tb.setTextSize(TypedValue.COMPLEX_UNIT_SP, d.fontsize/d.fontscale);
		} 
		catch (Exception e) {}
	}//SetFont();
	
}
