/*
 * Pairs a display label with a field name and a sort direction. The direction starts ascending
 * until setAscending changes it.
 */
package app.contactedit;

public class SortSpec {

	private String label;
	private String field;
	private boolean ascending;

	public SortSpec(String label, String field) {
		this.label = label;
		this.field = field;
		this.ascending = true;
	}

	public boolean isAscending() {
		return ascending;
	}

	public String getField() {
		return field;
	}

	public String getLabel() {
		return label;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

}
