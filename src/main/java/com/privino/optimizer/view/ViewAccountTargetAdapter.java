/*
 * Fills list rows from ViewAccountTarget items with a title and a description, reusing recycled
 * rows through a tag that holds their text views. When the three-argument constructor asks for it,
 * rows from position 10 onward get a different background drawable from the first ten.
 */
package com.privino.optimizer.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privino.optimizer.R;

import java.util.List;

public class ViewAccountTargetAdapter extends ArrayAdapter<ViewAccountTarget>
{
	protected static class AccountTargetView {

		protected TextView title;
		protected TextView descr;
	}
	
	private final List<ViewAccountTarget> rows;
	private final Activity activity;
	/**
	 * Set only in the constructor; false unless the three-argument constructor is passed true.
	 */
	private boolean changeLast;
	
	public ViewAccountTargetAdapter(Activity _activity, List<ViewAccountTarget> objects)
	{
		this(_activity, objects, false);
	}
	public ViewAccountTargetAdapter(Activity _activity, List<ViewAccountTarget> objects, boolean changeLastColor)
	{
		super(_activity, R.layout.opt___account_item, objects);
		
		activity = _activity;
		rows = objects;
		changeLast = changeLastColor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		AccountTargetView acView;
		if (rowView == null) 
		{
			rowView = activity.getLayoutInflater().inflate(R.layout.opt___account_item, null);
			acView = new AccountTargetView();
			
			acView.title = (TextView) rowView.findViewById(R.id.opt___account_item_title);
			acView.descr = (TextView) rowView.findViewById(R.id.opt___account_item_data);
			
			rowView.setTag(acView);
		} 
		else
			acView = (AccountTargetView) rowView.getTag();
	
		// The background is set on every call because rows are reused across positions; the row's
		// right padding is kept and the other sides become 0.
		int padd = rowView.getPaddingRight();
		// With changeLast true, positions 0 to 9 get the plain background and position 10 onward
		// the alternative one.
		if(position >= 10 && changeLast)
		{
			rowView.setBackgroundResource(R.drawable.menubut_inactive_gold_switcher_gplay);
			rowView.setPadding(0, 0, padd, 0);
		}
		else
		{
			rowView.setBackgroundResource(R.drawable.menubut_inactive_gold_switcher);
			rowView.setPadding(0, 0, padd, 0);
		}
		
		ViewAccountTarget currentAccount = rows.get(position);
		acView.title.setText(currentAccount.getTitle());
		acView.descr.setText(currentAccount.getDescr());
		return rowView;
	}
}
