/*
 * Renders ContactItem2 rows, inflating the row layout through InternalData.inflater only when no
 * recycled view is passed in, and collapses the data line when it is empty.
 */
package app.contactedit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.contacts.InternalData;

import com.privino.optimizer.R;

import java.util.List;

public class ContactItemAdapter extends ArrayAdapter<ContactItem2>
{
	public ContactItemAdapter(Activity a, List<ContactItem2> objects)
	{
		super(a, R.layout.opt___account_contacts_item,
				objects);
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater vi = InternalData.inflater;
			convertView = vi.inflate(R.layout.opt___account_contacts_item, null);
		}

		final ContactItem2 item = getItem(position);

		if (item != null)
		{
			TextView title = (TextView) convertView.findViewById(R.id.opt___account_contacts_item_title);
			TextView data = (TextView) convertView.findViewById(R.id.opt___account_contacts_item_data);

			title.setText(item.getTitle());
			data.setText(item.getData());
			
			// Visibility is set in both branches because a recycled row may still be GONE from an
			// earlier empty item; getData must not return null here.
			if (item.getData().length() == 0)
				data.setVisibility(View.GONE);
			else
				data.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
