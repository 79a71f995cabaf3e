/*
 * Shows each ListItem's title and value in the merge preview row layout.
 */
package app.contactedit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MergePreviewAdapter extends ArrayAdapter {

  private final Activity activity;
  /**
   * Entries must be ListItem objects, because getView casts them.
   */
  private final List items;

  public MergePreviewAdapter(Activity activity, List items) {
    super(activity, com.privino.optimizer.R.layout.opt_mergepreview_row, items);
    this.activity = activity;
    this.items = items;
  }

  /**
   * Reuses a recycled row when one is passed in, and reads its ViewHolder from the tag instead of
   * looking up the two TextViews again. rowType and highlighted are ignored here.
   */
  public View getView(int position, View view, ViewGroup parent) {
    View v = view;
    MergePreviewAdapter.ViewHolder holder;
    ListItem item = (ListItem) this.items.get(position);
    if (v == null) {
      LayoutInflater inflater = this.activity.getLayoutInflater();
      v = inflater.inflate(com.privino.optimizer.R.layout.opt_mergepreview_row, null);
      holder = new MergePreviewAdapter.ViewHolder();
      holder.titleView = ((TextView)v.findViewById(com.privino.optimizer.R.id.opt_mergepreview_data_title));
      holder.valueView = ((TextView)v.findViewById(com.privino.optimizer.R.id.opt_mergepreview_data_value));
      v.setTag(holder);
    } else {
      holder = (MergePreviewAdapter.ViewHolder)v.getTag();
    }

    holder.titleView.setText(item.title);
    holder.valueView.setText(item.value);
    return v;
  }

  protected static class ViewHolder {
    protected TextView titleView;
    protected TextView valueView;
  }
}
