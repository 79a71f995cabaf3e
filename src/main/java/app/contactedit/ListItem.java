/*
 * Describes one row of a preview list: a title and a value, a highlight flag, and a RowType. The
 * RowType chooses between a data row, the original or suggested section header, and a spacer.
 */
package app.contactedit;

public class ListItem {
	enum RowType {
		Normal, SuggestedHeader, Space, OriginalHeader
	}

	public String title;
	public String value;
	public boolean highlighted;
	public RowType rowType;
	
	public ListItem(String title, String value, boolean highlighted) {
		this.title = title;
		this.value = value;
		this.highlighted = highlighted;
		rowType = RowType.Normal;
	}

	public ListItem(String title, String value, boolean highlighted, RowType rowType) {
		this.title = title;
		this.value = value;
		this.highlighted = highlighted;
		this.rowType = rowType;
	}

}
