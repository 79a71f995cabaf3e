/*
 * Binds a list of AccountItem rows to a single layout. getView reuses a recycled row or inflates
 * one through the shared InternalData.inflater, then fills in the title and data text views. It
 * also stores the item's AccountInfo on the row as a keyed tag, so later handlers can read the
 * account from the view itself.
 */
package app.contactedit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.contacts.InternalData;

import com.privino.optimizer.MenuDesigner;
import com.privino.optimizer.R;

import java.util.List;

public class AccountItemAdapter extends ArrayAdapter<AccountItem>
{
	public AccountItemAdapter(Activity a, List<AccountItem> objects)
	{
		super(a, R.layout.opt___account_item,
				objects);
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater vi = InternalData.inflater;
			convertView = vi.inflate(R.layout.opt___account_item, null);
		}

		final AccountItem item = getItem(position);

		if (item != null)
		{
			TextView title = (TextView) convertView.findViewById(R.id.opt___account_item_title);
			TextView data = (TextView) convertView.findViewById(R.id.opt___account_item_data);

			title.setText(item.getTitle());
			MenuDesigner.applyDefaultStyle(title);
			data.setText(item.getData());
			
			
			// The key is a resource ID, as keyed setTag requires; code holding this row view gets
			// the account back with getTag and the same key.
			convertView.setTag(R.string.opt_tagid_accountindex, item.getAccount());
		}

		return convertView;
	}
}
