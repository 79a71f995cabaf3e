package com.privino.optimizer.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privino.optimizer.R;

import java.util.List;

public class ViewAccountContactAdapter extends ArrayAdapter<ViewAccountContact>
{
	protected static class AccountContactView {

		protected TextView title;
		protected TextView data;
	}
	
	private final List<ViewAccountContact> rows;
	private final Activity activity;
	
	public ViewAccountContactAdapter(Activity _activity, List<ViewAccountContact> objects)
	{
		super(_activity, R.layout.opt___account_contacts_item, objects);
		
		activity = _activity;
		rows = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewAccountContact currentContact = rows.get(position);
		
		AccountContactView acView;
		if (rowView == null) 
		{
			rowView = activity.getLayoutInflater().inflate(R.layout.opt___account_contacts_item, null);
			acView = new AccountContactView();
			
			acView.title = (TextView) rowView.findViewById(R.id.opt___account_contacts_item_title);
			acView.data = (TextView) rowView.findViewById(R.id.opt___account_contacts_item_data);

			rowView.setTag(acView);
		} 
		else
			acView = (AccountContactView) rowView.getTag();
	
		acView.title.setText(currentContact.getTitle());
		acView.data.setText(currentContact.getData());
		// getData() must not be null. Empty data collapses the data line to zero height. Otherwise
		// the line gets two thirds of the title height, e.g. a 30px title gives 20px. A title that
		// has not been laid out yet is measured first.
		if(currentContact.getData().length() == 0)
			acView.data.setHeight(0);
		else
		{
			int titleHeight = acView.title.getHeight();
			if (titleHeight == 0)
			{
				acView.title.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				titleHeight = acView.title.getMeasuredHeight();
			}
			acView.data.setHeight((titleHeight * 2) / 3);
		}
		
		return rowView;
	}
}
