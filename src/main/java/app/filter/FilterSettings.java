/*
 * Holds the filter dialog's remembered choices and turns them into one Filter. The dialog code
 * hands in three FilterToggle objects through setToggle, may clear them with resetToggles, and
 * then pushes their states onto the views with applyToggles. On close, buildFilter stores the
 * text, spinner position and group id and calls combine. combine builds one sub-filter per toggle
 * and accepts an item only when all of them do.
 */
package app.filter;

import app.contacts.InternalData;
import app.contactedit.ContactItem;

public class FilterSettings {
    public boolean filterEnabled;
    public int spinnerPosition;
    public int groupId;
    public String searchText;
    FilterToggle[] toggles;

    // Field codes for the positions of the "contains" spinner.
    public static final byte[] fieldOrder = {2, 9, 10, 1, 16, 7, 17, 15, 13, 14, 11, 12, 4, 0, 50, 5, 6};

    /**
     * highlightAll becomes filterEnabled, which lets checked items pass in combine; the three
     * toggle slots stay empty until setToggle fills them.
     */
    FilterSettings(boolean highlightAll) {
        this.filterEnabled = highlightAll;
        this.spinnerPosition = 0;
        this.groupId = 0;
        this.searchText = "";
        this.toggles = new FilterToggle[3];
    }

    /**
     * fieldIndex indexes fieldOrder, so it must lie within its 17 entries; position 1, for
     * example, passes code 9 to the field filter. A disabled toggle yields an AcceptAllFilter, so
     * with only the search toggle on, the text filter alone decides.
     */
    static Filter combine(final boolean highlight, String searchText, ToggleState search, int fieldIndex, ToggleState contains, long groupId, ToggleState group) {
        final Filter[] filters = new Filter[]{
            IntValueFilter.create(fieldOrder[fieldIndex], contains),
            LongValueFilter.create(groupId, group),
            TextFilter.create(searchText, search)
        };

        return new Filter() {
            @Override
            public boolean matches(ContactItem contactItem) {
                // With highlight on, a checked item passes without consulting the three
                // sub-filters.
                if (highlight && contactItem.isChecked()) {
                    return true;
                } else {
                    Filter[] all = filters;
                    int count = all.length;

                    for (int index = 0; index < count; ++index) {
                        Filter filter = all[index];
                        if (!filter.matches(contactItem)) {
                            return false;
                        }
                    }

                    return true;
                }
            }
        };
    }

    /**
     * Cycles Disabled to EnabledPositive to EnabledNegative and back to Disabled, one step per
     * click.
     */
    public static ToggleState nextState(ToggleState state) {
        if (state == ToggleState.Disabled) {
            return ToggleState.EnabledPositive;
        } else if (state == ToggleState.EnabledPositive) {
            return ToggleState.EnabledNegative;
        } else {
            return ToggleState.Disabled;
        }
    }

    Filter buildFilter(String searchText, int spinnerPosition, InternalData.GroupEntry group) {
        // Kept for the next opening, which shows them again.
        this.searchText = searchText;
        this.spinnerPosition = spinnerPosition;
        // A null group is stored and filtered as id 0. All three toggle slots must be filled
        // before this is called.
        this.groupId = group == null ? 0 : group.groupId;
        return combine(this.filterEnabled, searchText, this.toggles[0].state, spinnerPosition, this.toggles[1].state, group == null ? 0L : group.groupId, this.toggles[2].state);
    }

    void resetToggles() {
        FilterToggle[] all = this.toggles;
        int count = all.length;

        for (int index = 0; index < count; ++index) {
            FilterToggle toggle = all[index];
            // Sets only the state field; the checkbox and label keep their old look until
            // applyToggles runs.
            toggle.state = ToggleState.Disabled;
        }

    }

    void applyToggles() {
        FilterToggle[] all = this.toggles;
        int count = all.length;

        for (int index = 0; index < count; ++index) {
            FilterToggle toggle = all[index];
            // Re-applies each stored state so the current dialog's checkbox and label show it.
            toggle.setState(toggle.state);
        }

    }

    // Replaces the toggle at the index, carrying over the previous toggle's state.
    void setToggle(FilterToggle toggle, int toggleIndex) {
        ToggleState oldState = this.toggles[toggleIndex] != null ? this.toggles[toggleIndex].state : ToggleState.Disabled;
        this.toggles[toggleIndex] = toggle;
        toggle.state = oldState;
    }

    public enum ToggleState {
        EnabledPositive,
        EnabledNegative,
        Disabled
    }
}
