/*
 * Models one contact row in the edit lists. It holds a Contact used for ordering, a list of typed
 * and indexed fields, a checked flag, a set of byte flags, and tree data (parent, depth, expanded
 * state and a secondary contact). Items sort by their Contact through compareTo. Fields are found
 * by matching both the type byte and the index.
 */
package app.contactedit;

import app.contact.Contact;

import java.util.ArrayList;

public class ContactItem implements Comparable {

	/**
	 * Holds one field. value is the stored data and displayValue is the text shown. The
	 * three-argument constructor sets both to the same string, and the two-argument constructor
	 * leaves both null.
	 */
	public static class ContactField {

		public ContactField(byte type, int index) {
			this.type = type;
			this.index = index;
		}

		public ContactField(byte type, int index, String value) {
			this.type = type;
			this.index = index;
			this.value = value;
			this.displayValue = value;
		}

		public ContactField(byte type, int index, String value, String displayValue) {
			this.type = type;
			this.index = index;
			this.value = value;
			this.displayValue = displayValue;
		}

		public byte type;
		public int index;
		public String value;
		public String displayValue;
	}

	private Contact type;
	private ArrayList fields; // <ContactField>
	private boolean checked;
	private ArrayList flags; // <Byte>

	private Contact secondaryType;
	private ContactItem parent;
	private int depth;
	private boolean expanded;

	/**
	 * The fields list is stored by reference, so later addField calls also grow the caller's list.
	 * flags always starts empty.
	 */
	public ContactItem(Contact type, ArrayList fields, boolean checked) {
		this.type = type;
		this.fields = fields;
		this.checked = checked;
		this.flags = new ArrayList();
	}

	public int compareTo(Object o) {
		ContactItem other = (ContactItem) o;
		return type.compareTo(other.type);
	}

	public void addField(byte type, int index, String value) {
		this.fields.add(new ContactField(type, index, value, value));
	}

	/**
	 * Keeps flags free of duplicates. Adding the same byte twice leaves a single entry, because
	 * contains compares boxed Byte values with equals.
	 */
	public void addFlag(byte flag) {
		if (!this.flags.contains(flag))
			this.flags.add(Byte.valueOf(flag));
	}

	public boolean isChecked() {
		return this.checked;
	}

	public Contact getType() {
		return this.type;
	}

	public Contact getSecondaryType() {
		return this.secondaryType;
	}

	public ContactItem getParent() {
		return this.parent;
	}

	public int getDepth() {
		return this.depth;
	}

	public boolean isExpanded() {
		return this.expanded;
	}

	/**
	 * An index of -1 works as a wildcard. For example, hasField(t, -1) is true when any field has
	 * type t, while hasField(t, 2) needs a field with both type t and index 2.
	 */
	public boolean hasField(byte type, int index) {
		for (int i = 0; i < this.fields.size(); i++)
			if (index == -1) {
				if (((ContactField) this.fields.get(i)).type == type) {
					return true;
				}
			} else if ((((ContactField) this.fields.get(i)).index == index)
					&& (((ContactField) this.fields.get(i)).type == type)) {
				return true;
			}
		return false;
	}

	/**
	 * Returns the value of the first field that matches, or null when none does. Unlike hasField,
	 * -1 is not a wildcard here.
	 */
	public String getFieldValue(byte type, int index) {
		for (ContactItem.ContactField field : (ArrayList<ContactField>) this.fields) {
			if ((field.index == index)
				&& (field.type == type)) {
				return field.value;
			}
		}
		return null;
	}

	public ArrayList<ContactField> getFields() {
		return this.fields;
	}

	public boolean hasFlag(byte flag) {
		return this.flags.contains(Byte.valueOf(flag));
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setType(Contact type) {
		this.type = type;
	}

	public void setSecondaryType(Contact type) {
		this.secondaryType = type;
	}

	public void setParent(ContactItem parent) {
		this.parent = parent;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Changes every field that matches type and index, not just the first one. It also overwrites
	 * displayValue with the same string.
	 */
	public void setFieldValue(byte type, int index, String value) {
		for (ContactItem.ContactField field : (ArrayList<ContactField>) this.fields) {
			if ((field.index == index)
				&& (field.type == type)) {
				field.value = value;
				field.displayValue = value;
			}
		}
	}

	public void setFields(ArrayList fields) {
		this.fields = fields;
	}

}
