/*
 * Holds five organization text parts with plain accessors; the joined name decides emptiness, and
 * copy carries every part together with the common fields.
 */
package app.contactdata;

/**
 * An organization (organization row): company, job title, department, position (job
 * description) and office address.
 */
public class Organization extends DataField {
	private String company;
	private String title;
	private String department;
	private String position;
	private String address;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * The non-empty parts, company first, separated by ", ".
	 */
	public String getName() {
		// Null or whitespace-only parts are skipped and the rest trimmed, so company null and
		// title " Boss " give "Boss".
		return join(company, title, department, position, address);
	}

	@Override
	public boolean isEmpty() {
		// Empty only when every part is null or blank, since join then returns an empty string.
		return getName().length() == 0;
	}

	@Override
	public Organization copy() {
		// copyTo sets the common fields; the five parts are assigned directly below.
		Organization item = copyTo(new Organization());
		item.company = company;
		item.title = title;
		item.department = department;
		item.position = position;
		item.address = address;
		return item;
	}
}
