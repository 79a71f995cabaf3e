/*
 * Shows each SortSpec as a row with its label, its field and a checkbox that holds its ascending
 * flag. Tapping anywhere on the row toggles the checkbox. The checkbox listener writes the new
 * state straight into the SortSpec, so the list's own objects carry the user's choices without a
 * separate save step.
 */
package app.contactedit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.contacts.InternalData;

import com.privino.optimizer.R;

import java.util.List;

public class StepsChoosingAdapter extends ArrayAdapter<SortSpec>
{
	public StepsChoosingAdapter(Activity a, List<SortSpec> objects)
	{
		super(a, R.layout.opt_dialog_stepschoosing_item,
				objects);
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater vi = InternalData.inflater;
			convertView = vi.inflate(R.layout.opt_dialog_stepschoosing_item, null);
		}

		final SortSpec item = getItem(position);

		if (item != null)
		{
			TextView title = (TextView) convertView.findViewById(R.id.opt_stepschoosing_item_title);
			TextView data = (TextView) convertView.findViewById(R.id.opt_stepschoosing_item_data);
			final CheckBox cb = (CheckBox)convertView.findViewById(R.id.opt_stepschoosing_item_checkbox);

			title.setText(item.getLabel());
			data.setText(item.getField());
			
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cb.toggle();
				}
			});
			
			// The listener is replaced before setChecked below; otherwise setChecked on a recycled
			// row would fire the previous row's listener and overwrite that other item's flag.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					item.setAscending(isChecked);
				}
			});
			cb.setChecked(item.isAscending());
		}

		return convertView;
	}



	
}
