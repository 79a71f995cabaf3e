package app.contactdata;

/**
 * A group membership (group_membership row): the row id of the group.
 */
public class GroupRecord extends DataField {
	public int groupId;

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public GroupRecord copy() {
		GroupRecord item = copyTo(new GroupRecord());
		item.groupId = groupId;
		return item;
	}
}
