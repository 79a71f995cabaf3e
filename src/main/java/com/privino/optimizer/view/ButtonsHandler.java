/*
 * Holds a page's four navigation buttons and changes their state and labels. Both methods post
 * their work to the UI thread, so callers on any thread can use them. SetActive enables and shows
 * each button, or disables and hides it, in one step. SetText relabels the single button that
 * ButtonTypes selects.
 */
package com.privino.optimizer.view;

import android.view.View;
import android.widget.Button;

import com.privino.optimizer.Resources;

public class ButtonsHandler
{
	private Button btnBack;
	private Button btnCancel;
	private Button btnSkip;
	private Button btnNext;

	
	public ButtonsHandler(Button _btnBack, Button _btnCancel, Button _btnSkip, Button _btnNext)
	{
		btnBack = _btnBack;
		btnCancel = _btnCancel;
		btnSkip = _btnSkip;
		btnNext = _btnNext;
	}
	
	public void SetActive(final boolean back, final boolean cancel, final boolean next, final boolean skip)
	{
		Resources.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Any exception thrown while updating the buttons is caught and ignored.
				try
				{
					btnBack.setEnabled(back);
					btnCancel.setEnabled(cancel);
					btnSkip.setEnabled(skip);
					btnNext.setEnabled(next);
					// A disabled button is also made INVISIBLE, which keeps its space in the
					// layout instead of collapsing it.
					if(back) 
						btnBack.setVisibility(View.VISIBLE);
					else
						btnBack.setVisibility(View.INVISIBLE);
					if(cancel) 
						btnCancel.setVisibility(View.VISIBLE);
					else
						btnCancel.setVisibility(View.INVISIBLE);
					if(skip) 
						btnSkip.setVisibility(View.VISIBLE);
					else
						btnSkip.setVisibility(View.INVISIBLE);
					if(next) 
						btnNext.setVisibility(View.VISIBLE);
					else
						btnNext.setVisibility(View.INVISIBLE);
				}
				catch (Exception ex){}
			}
		});
	}
	
	public void SetText(final String value, final ButtonTypes buttonType)
	{
		Resources.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// A null buttonType matches no branch and changes nothing.
					if(buttonType == ButtonTypes.back)
						btnBack.setText(value);
					else if(buttonType == ButtonTypes.cancel)
						btnCancel.setText(value);
					else if(buttonType == ButtonTypes.skip)
						btnSkip.setText(value);
					else if(buttonType == ButtonTypes.next)
						btnNext.setText(value);
				}
				catch (Exception ex){}
			}
		});
	}
}
