/*
 * Creates a new row view for a ListItem, choosing the row, header or spacer layout from its
 * RowType and then filling it in.
 */
package app.contactedit;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privino.optimizer.R;

import app.contacts.Helper;

public abstract class RowViewFactory {

	/**
	 * Normal rows show the title and the value, with the value parsed as HTML. OriginalHeader and
	 * SuggestedHeader rows show a fixed string resource instead. Space rows get no text. When the
	 * item is highlighted, color goes to the title view and, on normal rows, to the value too.
	 * Views are never recycled here.
	 */
	public static View createRow(LayoutInflater inflater, int color,
			ListItem item) {
		View row;

		if (item.rowType == ListItem.RowType.Normal) {
			row = inflater
					.inflate(R.layout.opt_crippledcontacts_item_row, null);
		} else {
			if (item.rowType == ListItem.RowType.OriginalHeader
					|| item.rowType == ListItem.RowType.SuggestedHeader) {
				row = inflater.inflate(
						R.layout.opt_crippledcontacts_item_rowheader, null);
			} else
				row = inflater.inflate(
						R.layout.opt_crippledcontacts_item_rowspace, null);
		}

		TextView text = (TextView) row
				.findViewById(R.id.opt_crippledcontacts_item_row_title);

		if (item.highlighted) {
			text.setTextColor(color);
		}

		if (item.rowType == ListItem.RowType.Normal) {
			text.setText(item.title);
			text = (TextView) row
					.findViewById(R.id.opt_crippledcontacts_item_row_value);
			text.setText(Html.fromHtml(item.value), TextView.BufferType.SPANNABLE);
			if (item.highlighted) {
				text.setTextColor(color);
			}
		} else if (item.rowType == ListItem.RowType.OriginalHeader) {
			text.setText(Helper.getString(R.string.opt_data_original));
		} else if (item.rowType == ListItem.RowType.SuggestedHeader) {
			text.setText(Helper.getString(R.string.opt_data_suggested));
		}

		return row;
	}

}
