/*
 * Fills list rows from MergeContactData items, showing each item's title and value in an inflated
 * row layout. Recycled rows are reused through a tag that caches their two text views.
 */
package com.privino.optimizer.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privino.optimizer.R;

import java.util.List;

public class MergeContactDataAdapter extends ArrayAdapter<MergeContactData>
{
	/**
	 * Holder kept in a row's tag, so a recycled row needs no more findViewById lookups.
	 */
	protected static class MergeContactDataView {

		protected TextView title;
		protected TextView value;
	}
	
	private final List<MergeContactData> rows;
	private final Activity activity;
	
	public MergeContactDataAdapter(Activity _activity, List<MergeContactData> objects)
	{
		super(_activity, R.layout.opt_mergepreview_row, objects);
		
		activity = _activity;
		rows = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		MergeContactData currentContact = rows.get(position);
		
		MergeContactDataView acView;
		// A row is inflated only when no recycled view is given; otherwise the holder stored in
		// its tag is reused.
		if (rowView == null) 
		{
			rowView = activity.getLayoutInflater().inflate(R.layout.opt_mergepreview_row, null);
			acView = new MergeContactDataView();
			
			acView.title = (TextView) rowView.findViewById(R.id.opt_mergepreview_data_title);
			acView.value = (TextView) rowView.findViewById(R.id.opt_mergepreview_data_value);
			
			rowView.setTag(acView);
		} 
		else {
			acView = (MergeContactDataView) rowView.getTag();
		}
	
		acView.title.setText(currentContact.getTitle());
		acView.value.setText(currentContact.getValue());
		return rowView;
	}
}
