/*
 * Builds and binds the rows of a contact list whose look and behavior depend on a DisplayMode
 * fixed at construction. The constructor picks the row layout through layoutFor and computes
 * fast-scroll sections from the items, and updateItems replaces the list and sort mode and
 * computes them again. getView reuses row views through RowHolder, then calls buildRows, which
 * turns one ContactItem into label/value ListItems, each marked selected according to the mode
 * and, in comparison modes, a parent item's contact. Checkbox changes are written back to the
 * ContactItem, and the optimizer's current step and change tracker are told about them.
 */
package app.contactedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TextView;

import com.privino.optimizer.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.contact.Contact;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactdata.ContactValueItem;
import app.filter.SortComparator;
import app.steps.OptimizationStep;

/**
 * Works as a SectionIndexer too, so a fast-scrolling list can jump between groups of rows that
 * share a label taken from the current sort mode.
 */
public class ContactListAdapter extends ArrayAdapter implements SectionIndexer {
  
  public static enum DisplayMode {
    Checkable, CheckableDupl, CheckableLikely, CheckableMerging, CheckableMergingManually, CheckableFillInEmpty, Deletable, SuggestedChanges, SuggestedChangesNames, SuggestedChangesAll, Static, None
  }
  
  private final DisplayMode mode;
  /**
   * Maps each list index to the index of its section in sections; it is filled for every item by
   * rebuildSections.
   */
  private final HashMap positionToSection;
  /**
   * Maps each section index to the list index of the first item with that label.
   */
  private final HashMap sectionToPosition;
  /**
   * Section labels in list order, returned as-is by getSections.
   */
  private String[] sections;
  private List items;
  /**
   * Chooses which contact value sectionLabel reads. It starts as DisplayName and changes only
   * through updateItems.
   */
  private SortComparator.SortMode sortMode = SortComparator.SortMode.DisplayName; 
  
  /**
   * getCount, getView and rebuildSections read the items field, not the superclass, so updateItems
   * can replace what is shown.
   */
  public ContactListAdapter(Activity activity, List items, DisplayMode mode) {
    super(activity, layoutFor(mode), items);
    this.mode = mode;
    this.items = items;
    positionToSection = new LinkedHashMap<Integer, Integer>();
    sectionToPosition = new LinkedHashMap<Integer, Integer>();
    // Must run after both maps are created, because it clears and fills them.
    rebuildSections();
  }
  
  /**
   * Caches the child views of one inflated row so a reused row needs no new lookups. A layout may
   * lack some ids, so getView checks checkBox and deleteButton for null before using them.
   */
  static class RowHolder {
    final ImageView picture;
    final TextView title;
    final TextView group;
    final TableLayout itemList;
    final TextView primaryText;
    final CheckBox checkBox;
    final ImageView deleteButton;
    final LinearLayout container;
    
    RowHolder(View v) {
      picture = (ImageView) v.findViewById(R.id.opt_contactsrow_picture);
      title = (TextView) v.findViewById(R.id.opt_contactsrow_title);
      group = (TextView) v.findViewById(R.id.opt_contactsrow_group);
      itemList = (TableLayout) v.findViewById(R.id.opt_contactsrow_itemlist);
      primaryText = (TextView) v.findViewById(R.id.opt_contactsrow_primarytext);
      checkBox = (CheckBox) v.findViewById(R.id.opt_contactsrow_checkbox);
      deleteButton = (ImageView) v.findViewById(R.id.opt_contactsrow_delete);
      container = (LinearLayout) v.findViewById(R.id.opt_crippled_rellayout);  
    }
  }
  
  /**
   * Lists the label/value rows shown under one contact. In CheckableLikely a value is selected
   * when it matches the parent's contact. In CheckableMerging it is selected when this contact is
   * not the parent's and the parent lacks the value. The SuggestedChanges modes append original
   * and suggested blocks.
   */
  private static ArrayList buildRows(final ContactItem cit, final ContactItem parent, DisplayMode mode) {
    Contact c = cit.getType();
    Contact base = (parent == null ? null : parent.getType());
    ArrayList list = new ArrayList();
    // In CheckableDupl every row of a collapsed item at depth 1 starts selected. This flag is ORed
    // into each selection test below.
    boolean dupl = (mode == DisplayMode.CheckableDupl && !cit.isExpanded() && cit.getDepth() == 1); 
    //name
    if (mode == DisplayMode.SuggestedChangesNames) {
      list.add(new ListItem(null, null, false, ListItem.RowType.Space));
      list.add(new ListItem(null, null, false, ListItem.RowType.OriginalHeader));
      // The display name appears only when the item carries a field entry with the code used for
      // it.
      if (cit.hasField((byte) 18, -1))
        list.add(new ListItem(InternalData.getDisplayLabel(c, 18, -1), c.getDisplayName(), false));
    }
    // Lists the current value of every field the item holds, under an original header. The
    // matching suggested block is added later by addSuggestionRows.
    if (mode == DisplayMode.SuggestedChangesAll) {
      list.add(new ListItem(null, null, false, ListItem.RowType.Space));
      list.add(new ListItem(null, null, false, ListItem.RowType.OriginalHeader));
      for (int i = 0; i < cit.getFields().size(); i++)
        list.add(new ListItem(InternalData.getDisplayLabel(c, cit.getFields().get(i).type, cit.getFields().get(i).index), InternalData.getValue(c, cit.getFields().get(i).type, cit.getFields().get(i).index), false));
    }
    else {
      // First, last and middle name rows are added in every mode except SuggestedChangesAll. In
      // SuggestedChangesNames the hasField term is left out, so these rows are never preselected.
      // When the first or last name is empty but the item has the matching flag, an empty row is
      // still shown, selected only when the field entry exists.
      if (!CommonMethods.isEmpty2(c.getFirstName())) {
        boolean selected = dupl || (cit.hasField((byte) 16, -1) && mode != DisplayMode.SuggestedChangesNames);
        // In CheckableLikely, names count as the same only when matchStrength on the alternative
        // forms returns 3. Here base is read, so a parent is needed in this mode.
        selected |= (mode == DisplayMode.CheckableLikely && !cit.isExpanded() && CommonMethods.matchStrength(base.getFirstNameAlt(), c.getFirstNameAlt(), 1) == 3);
        // c != base compares references. When getView passes the item itself as parent, the two
        // are identical and merge highlighting stays off.
        selected |= (mode == DisplayMode.CheckableMerging && c != base && CommonMethods.isEmpty2(base.getFirstNameAlt()));
        list.add(new ListItem(InternalData.getDisplayLabel(c, 16, -1), c.getFirstName(), selected));
      }
      else if (cit.hasFlag((byte) 16))
        list.add(new ListItem(InternalData.getDisplayLabel(c, 16, -1), "", cit.hasField((byte) 16, -1)));
      if (!CommonMethods.isEmpty2(c.getLastName())) {
        boolean selected = dupl || (cit.hasField((byte) 17, -1) && mode != DisplayMode.SuggestedChangesNames);
        selected |= (mode == DisplayMode.CheckableLikely && !cit.isExpanded() && CommonMethods.matchStrength(base.getLastNameAlt(), c.getLastNameAlt(), 1) == 3);
        selected |= (mode == DisplayMode.CheckableMerging && c != base && CommonMethods.isEmpty2(base.getLastNameAlt()));
        list.add(new ListItem(InternalData.getDisplayLabel(c, 17, -1), c.getLastName(), selected));
      }
      else if (cit.hasFlag((byte) 17))
        list.add(new ListItem(InternalData.getDisplayLabel(c, 17, -1), "", cit.hasField((byte) 17, -1)));
      if (!CommonMethods.isEmpty2(c.getMiddleName())) {
        boolean selected = dupl || (cit.hasField((byte) 15, -1) && mode != DisplayMode.SuggestedChangesNames);
        selected |= (mode == DisplayMode.CheckableLikely && !cit.isExpanded() && CommonMethods.matchStrength(base.getMiddleNameAlt(), c.getMiddleNameAlt(), 1) == 3);
        selected |= (mode == DisplayMode.CheckableMerging && c != base && CommonMethods.isEmpty2(base.getMiddleNameAlt()));
        list.add(new ListItem(InternalData.getDisplayLabel(c, 15, -1), c.getMiddleName(), selected));
      }
    }
    // Both name-oriented suggestion modes stop after the suggested block, so organization, note
    // and field rows are never added for them.
    if (mode == DisplayMode.SuggestedChangesNames) {
      addSuggestionRows(list, cit);
      return list;
    }
    if (mode == DisplayMode.SuggestedChangesAll) {
      addSuggestionRows(list, cit);
      return list;
    }
    // Prefix and suffix rows are skipped only in SuggestedChanges, which lists its own field
    // values below.
    if (mode != DisplayMode.SuggestedChanges) {
      if (!CommonMethods.isEmpty2(c.getNamePrefix())) {
        boolean selected = dupl || cit.hasField((byte) 13, -1);
        selected |= (mode == DisplayMode.CheckableLikely && !cit.isExpanded() && CommonMethods.matches(base.getNamePrefix(), c.getNamePrefix(), 1));
        selected |= (mode == DisplayMode.CheckableMerging && c != base && CommonMethods.isEmpty2(base.getNamePrefix()));
        list.add(new ListItem(InternalData.getDisplayLabel(c, 13, -1), c.getNamePrefix(), selected));
      }
      if (!CommonMethods.isEmpty2(c.getNameSuffix())) {
        boolean selected = dupl || (cit.hasField((byte) 14, -1) && mode != DisplayMode.SuggestedChangesNames);
        selected |= (mode == DisplayMode.CheckableLikely && !cit.isExpanded() && CommonMethods.matches(base.getNameSuffix(), c.getNameSuffix(), 1));
        selected |= (mode == DisplayMode.CheckableMerging && c != base && CommonMethods.isEmpty2(base.getNameSuffix()));
        list.add(new ListItem(InternalData.getDisplayLabel(c, 14, -1), c.getNameSuffix(), selected));
      }
    }
    // Shows an original block and a suggested block, one row each per field entry. The original
    // value is read from the phone list at the entry's index, and the label uses the same code as
    // the phone rows. The method returns before organizations and other fields.
    if (mode == DisplayMode.SuggestedChanges) {
      list.add(new ListItem(null, null, false, ListItem.RowType.Space));
      list.add(new ListItem(null, null, false, ListItem.RowType.OriginalHeader));
      for (int i = 0; i < cit.getFields().size(); i++)
        list.add(new ListItem(InternalData.getDisplayLabel(c, 0, cit.getFields().get(i).index), c.getPhones().get(cit.getFields().get(i).index).value, false));
      list.add(new ListItem(null, null, false, ListItem.RowType.Space));
      list.add(new ListItem(null, null, false, ListItem.RowType.SuggestedHeader));
      for (int i = 0; i < cit.getFields().size(); i++)
        list.add(new ListItem(InternalData.getDisplayLabel(c, 0, cit.getFields().get(i).index), cit.getFields().get(i).displayValue, false));
      return list;
    }
    // Deleted organizations and those with an empty name are skipped, but i still counts them, so
    // labels and hasField use the organization's real list index.
    for (int i = 0; i < c.getOrganizations().size(); i++)
      if (!c.getOrganizations().get(i).deleted) {
        String value = c.getOrganizations().get(i).getName();
        if (!CommonMethods.isEmpty2(value)) {
          boolean selected = dupl || cit.hasField((byte) 4, i);
          // The loop over the base runs only when the row is still unselected, and it stops at the
          // first match.
          if (!selected && mode == DisplayMode.CheckableLikely && !cit.isExpanded()) {
            for (int j = 0; j < base.getOrganizations().size(); j++)
              if (CommonMethods.matches(base.getOrganizations().get(j).getName(), value, 1)) {
                selected = true; 
                break;
              }
          }
          // For list fields, merging highlights a value when no field of the same kind in the base
          // matches it. Single fields test only whether the base value is empty.
          selected |= (mode == DisplayMode.CheckableMerging && c != base && !InternalData.hasMatchingField(base, 4, value));
          list.add(new ListItem(InternalData.getDisplayLabel(c, 4, i), value, selected));
        }
      }
    if (!CommonMethods.isEmpty2(c.getNote())) {
      boolean selected = dupl || cit.hasField((byte) 12, -1);
      selected |= (mode == DisplayMode.CheckableLikely && !cit.isExpanded() && CommonMethods.matches(base.getNote(), c.getNote(), 1));
      selected |= (mode == DisplayMode.CheckableMerging && c != base && CommonMethods.isEmpty2(base.getNote()));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 12, -1), c.getNote(), selected));
    }
    // Phones, emails, addresses, relations, websites, instant messages and the dated and nickname
    // fields come last, in that order.
    addFieldRows(list, cit, parent, mode, dupl);
    return list;
  }
  
  /**
   * Appends the repeating and remaining single fields with the same selection rules as buildRows.
   * dupl is passed in so it is not computed twice.
   */
  private static void addFieldRows(ArrayList list, final ContactItem cit, final ContactItem parent, DisplayMode mode, boolean dupl) {
    Contact c = cit.getType();
    Contact base = (parent == null ? null : parent.getType());
    for (int i = 0; i < c.getPhones().size(); i++) {
      ContactValueItem phone = c.getPhones().get(i);
      // Deleted or empty entries produce no row, but the index i still matches the position in the
      // contact's list.
      if (phone.deleted || CommonMethods.isEmpty2(phone.value))
        continue;
      // Phones are compared on their normalized form, while the other list fields compare their
      // displayed text.
      boolean selected = dupl || cit.hasField((byte) 0, i);
      if (!selected && mode == DisplayMode.CheckableLikely && !cit.isExpanded()) {
        for (ContactValueItem item : base.getPhones())
          if (CommonMethods.matches(item.normalized, phone.normalized, 4)) {
            selected = true;
            break;
          }
      }
      selected |= (mode == DisplayMode.CheckableMerging && c != base && !InternalData.hasMatchingField(base, 0, phone.normalized));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 0, i), phone.value, selected));
    }
    //email
    for (int i = 0; i < c.getEmails().size(); i++) {
      if (c.getEmails().get(i).deleted)
        continue;
      String value = c.getEmails().get(i).address;
      if (CommonMethods.isEmpty2(value))
        continue;
      boolean selected = dupl || cit.hasField((byte) 1, i);
      if (!selected && mode == DisplayMode.CheckableLikely && !cit.isExpanded()) {
        for (int j = 0; j < base.getEmails().size(); j++)
          if (CommonMethods.matches(base.getEmails().get(j).address, value, 2)) {
            selected = true; 
            break;
          }
      }
      selected |= (mode == DisplayMode.CheckableMerging && c != base && !InternalData.hasMatchingField(base, 1, value));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 1, i), value, selected));
    }
    //phone
    for (int i = 0; i < c.getAddresses().size(); i++) {
      if (c.getAddresses().get(i).deleted)
        continue;
      String value = c.getAddresses().get(i).formatAddress();
      if (CommonMethods.isEmpty2(value))
        continue;
      boolean selected = dupl || cit.hasField((byte) 2, i);
      if (!selected && mode == DisplayMode.CheckableLikely && !cit.isExpanded()) {
        for (int j = 0; j < base.getAddresses().size(); j++)
          if (CommonMethods.matches(base.getAddresses().get(j).formatAddress(), value, 1)) {
            selected = true; 
            break;
          }
      }
      selected |= (mode == DisplayMode.CheckableMerging && c != base && !InternalData.hasMatchingField(base, 2, value));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 2, i), value, selected));
    }
    //website items
    for (int i = 0; i < c.getRelations().size(); i++) {
      if (c.getRelations().get(i).deleted)
        continue;
      String value = c.getRelations().get(i).value;
      if (CommonMethods.isEmpty2(value))
        continue;
      boolean selected = dupl || cit.hasField((byte) 5, i);
      if (!selected && mode == DisplayMode.CheckableLikely && !cit.isExpanded()) {
        for (int j = 0; j < base.getRelations().size(); j++)
          if (CommonMethods.matches(base.getRelations().get(j).value, value, 1)) {
            selected = true; 
            break;
          }
      }
      selected |= (mode == DisplayMode.CheckableMerging && c != base && !InternalData.hasMatchingField(base, 5, value));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 5, i), value, selected));
    }
    //websites
    for (int i = 0; i < c.getWebsites().size(); i++) {
      if (c.getWebsites().get(i).deleted)
        continue;
      String value = c.getWebsites().get(i).value;
      if (CommonMethods.isEmpty2(value))
        continue;
      boolean selected = dupl || cit.hasField((byte) 6, i);
      if (!selected && mode == DisplayMode.CheckableLikely && !cit.isExpanded()) {
        for (int j = 0; j < base.getWebsites().size(); j++)
          if (CommonMethods.matches(base.getWebsites().get(j).value, value, 1)) {
            selected = true; 
            break;
          }
      }
      selected |= (mode == DisplayMode.CheckableMerging && c != base && !InternalData.hasMatchingField(base, 6, value));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 6, i), value, selected));
    }
    //instant messages
    for (int i = 0; i < c.getInstantMessages().size(); i++) {
      if (c.getInstantMessages().get(i).deleted)
        continue;
      String value = c.getInstantMessages().get(i).value;
      if (CommonMethods.isEmpty2(value))
        continue;
      boolean selected = dupl || cit.hasField((byte) 7, i);
      if (!selected && mode == DisplayMode.CheckableLikely && !cit.isExpanded()) {
        for (int j = 0; j < base.getInstantMessages().size(); j++)
          if (CommonMethods.matches(base.getInstantMessages().get(j).value, value, 1)) {
            selected = true; 
            break;
          }
      }
      selected |= (mode == DisplayMode.CheckableMerging && c != base && !InternalData.hasMatchingField(base, 7, value));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 7, i), value, selected));
    }
    //anniversary
    if (!CommonMethods.isEmpty2(c.getAnniversary())) {
      boolean selected = dupl || cit.hasField((byte) 9, -1);
      selected |= (mode == DisplayMode.CheckableLikely && !cit.isExpanded() && CommonMethods.matches(base.getAnniversary(), c.getAnniversary(), 1));
      selected |= (mode == DisplayMode.CheckableMerging && c != base && CommonMethods.isEmpty2(base.getAnniversary()));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 9, -1), c.getAnniversary(), selected));
    }
    //birthday
    if (!CommonMethods.isEmpty2(c.getBirthday())) {
      boolean selected = dupl || cit.hasField((byte) 10, -1);
      selected |= (mode == DisplayMode.CheckableLikely && !cit.isExpanded() && CommonMethods.matches(base.getBirthday(), c.getBirthday(), 1));
      selected |= (mode == DisplayMode.CheckableMerging && c != base && CommonMethods.isEmpty2(base.getBirthday()));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 10, -1), c.getBirthday(), selected));
    }
    //nickname
    if (!CommonMethods.isEmpty2(c.getNickname())) {
      boolean selected = dupl || cit.hasField((byte) 11, -1);
      selected |= (mode == DisplayMode.CheckableLikely && !cit.isExpanded() && CommonMethods.matches(base.getNickname(), c.getNickname(), 1));
      selected |= (mode == DisplayMode.CheckableMerging && c != base && CommonMethods.isEmpty2(base.getNickname()));
      list.add(new ListItem(InternalData.getDisplayLabel(c, 11, -1), c.getNickname(), selected));
    }
  }
  
  /**
   * Adds a spacer and a suggested header, then one row per field entry showing its displayValue
   * with the label for that entry's type and index. No row is preselected.
   */
  private static void addSuggestionRows(final ArrayList list, final ContactItem cit) {
    list.add(new ListItem(null, null, false, ListItem.RowType.Space));
    list.add(new ListItem(null, null, false, ListItem.RowType.SuggestedHeader));
    for (int i = 0; i < cit.getFields().size(); i++)
      list.add(new ListItem(InternalData.getDisplayLabel(cit.getType(), cit.getFields().get(i).type, cit.getFields().get(i).index), cit.getFields().get(i).displayValue, false));
  }
  
  /**
   * Builds rows with no parent item, so base is null during the build. getView calls buildRows
   * directly when a parent is needed.
   */
  public static ArrayList rowsFor(ContactItem cit, DisplayMode mode) {
    return buildRows(cit, null, mode);
  }
  
  /**
   * Every checkable and suggestion mode shares one layout, Deletable and Static have their own,
   * and None falls through to -1.
   */
  private static int layoutFor(DisplayMode mode) {
    int layout = -1;
    if (mode == DisplayMode.Checkable || mode == DisplayMode.CheckableDupl || mode == DisplayMode.CheckableLikely || mode == DisplayMode.CheckableFillInEmpty || mode == DisplayMode.CheckableMerging || mode == DisplayMode.CheckableMergingManually || mode == DisplayMode.SuggestedChanges || mode == DisplayMode.SuggestedChangesNames || mode == DisplayMode.SuggestedChangesAll)
      layout = R.layout.opt_crippledcontacts_item;
    else if (mode == DisplayMode.Deletable)
      layout = R.layout.opt_missinginformation_item;
    else if (mode == DisplayMode.Static)
      layout = R.layout.opt_staticinformation_item;
    return layout;
  }
  
  /**
   * Gives the section label for a contact under the current sort mode. For the name and
   * organization modes only the first character is kept, upper-cased in the default locale, so
   * "anna" gives "A". Last activity gives a short date, and contact frequency gives the full
   * count, e.g. "12". A missing or empty value becomes " ", which keeps substring(0, 1) valid.
   */
  private String sectionLabel(Contact c) {
    String label = null;
    if (sortMode == SortComparator.SortMode.DisplayName)
      label = c.getDisplayName();
    else if (sortMode == SortComparator.SortMode.FirstName)
      label = c.getFirstName();
    else if (sortMode == SortComparator.SortMode.LastName)
      label = c.getLastName();
    else if (sortMode == SortComparator.SortMode.Nickname)
      label = c.getNickname();
    else if (sortMode == SortComparator.SortMode.Organization) {
      // Only the first organization is used, whether or not it is deleted.
      if (c.getOrganizations().size() > 0)
        label = c.getOrganizations().get(0).getName();
    }
    else if (sortMode == SortComparator.SortMode.LastActivity) {
      // A lastContacted of zero or less leaves the label null, so it becomes " ".
      if (c.data.lastContacted > 0) {
        Date date = new Date(c.data.lastContacted);
        label = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
      }
    }
    else if (sortMode == SortComparator.SortMode.FrequentlyContacted) {
      label = String.valueOf(c.data.timesContacted);
    }
    if (CommonMethods.isEmpty2(label))
      label = " ";
    if (sortMode == SortComparator.SortMode.DisplayName || sortMode == SortComparator.SortMode.FirstName || sortMode == SortComparator.SortMode.LastName || sortMode == SortComparator.SortMode.Nickname || sortMode == SortComparator.SortMode.Organization)
      label = label.substring(0, 1).toUpperCase(java.util.Locale.getDefault());
    return label;
  }
  
  /**
   * Starts a new section whenever an item's label differs from the previous item's label. Labels
   * A, A, B, A give sections [A, B, A], sectionToPosition {0:0, 1:2, 2:3} and positionToSection
   * {0:0, 1:0, 2:1, 3:2}. Sections are single groups only when items are sorted by the same key as
   * sortMode.
   */
  private void rebuildSections() {
    positionToSection.clear();
    sectionToPosition.clear();
    ArrayList labels = new ArrayList();
    for (int i = 0; i < items.size(); i++) {
      String label = sectionLabel(((ContactItem)items.get(i)).getType());
      if (labels.size() == 0 || !labels.get(labels.size() - 1).equals(label)) {
        sectionToPosition.put(labels.size(), i);
        labels.add(label);
      }
      positionToSection.put(i, labels.size() - 1);
    }
    sections = new String[labels.size()];
    labels.toArray(sections);
  }

  @Override
  public int getCount() {
    // Counts the items field, so the count follows updateItems.
    return items.size();
  }
  
  @Override
  public int getPositionForSection(int section) {
    // A section past the end maps to the last item, which is -1 for an empty list. A section
    // missing from the map maps to 0.
    if (section >= sections.length)
      return items.size() - 1;
    if (sectionToPosition.containsKey(section)) 
      return (Integer) sectionToPosition.get(section);
    return 0;
  }
  
  @Override
  public int getSectionForPosition(int position) {
    // Positions outside the list report section 0.
    if (positionToSection.containsKey(position))
      return (Integer)positionToSection.get(position);
    return 0;
  }
  
  @Override
  public Object[] getSections() {
    return sections;
  }
  
  /**
   * Binds one ContactItem to a row, reusing rowView when given. It sets the photo, title and its
   * color, group text and field rows, then the separator, checkbox and click handlers for the
   * mode.
   */
  @Override
  public View getView(final int position, View rowView, ViewGroup group) {
    // Takes the context from the parent, then the reused view, then the adapter, so inflation uses
    // the theme of the list actually being filled.
    Context context = null;
    if (group != null)
      context = group.getContext();
    else if (rowView != null)
      context = rowView.getContext();
    else
      context = getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    // Red marks a highlighted title and is also passed to RowViewFactory for selected field rows.
    int selectedFgColor = context.getResources().getColor(R.color.opt_col_red);
    RowHolder rowHolder = null;
    // A new view gets a RowHolder stored as its tag. A reused view must have come from this
    // adapter's layout, or the cast fails.
    if (rowView == null) {
      rowView = inflater.inflate(layoutFor(mode), null);
      rowHolder = new RowHolder(rowView);
      rowView.setTag(rowHolder);
    }
    else
      rowHolder = (RowHolder)rowView.getTag();
    // A position past the end or a null item returns the bound view without clearing it.
    if (position >= items.size())
      return rowView;
    final ContactItem item = (ContactItem)items.get(position);
    if (item == null)
      return rowView;
    // The default image is set in every branch without a thumbnail, because a reused view may
    // still show the previous contact's photo.
    if (item.getType().hasPhoto()) {
      Bitmap bmp = Contact.loadThumbnail(item.getType().getPhoto());
      if (bmp != null)
        rowHolder.picture.setImageBitmap(bmp);
      else
        rowHolder.picture.setImageResource(R.drawable.android_6_social_person);
    }
    else
      rowHolder.picture.setImageResource(R.drawable.android_6_social_person);
    // The parent is the contact that rows are compared against. In CheckableLikely it is the
    // item's parent. In the merging modes it is the first checked item above this row, or the item
    // itself.
    ContactItem parent = null;
    if (mode == DisplayMode.CheckableLikely)
      parent = item.getParent();
    else if (mode == DisplayMode.CheckableMerging) {
      //primary text is shown only for a checked row with no checked row above it
      boolean selectSeparator = item.isChecked();
      // Example: with row 0 unchecked and rows 1 and 2 checked, row 1 keeps itself as parent and
      // shows the primary text, while row 2 takes row 1 as parent and hides it. The scan from 0
      // makes each call cost time in proportion to the position.
      parent = item;
      for (int i = 0; i < position; i++)
        if (((ContactItem)items.get(i)).isChecked()) {
          selectSeparator = false;
          parent = ((ContactItem)items.get(i));
          break;
        }
      rowHolder.primaryText.setVisibility(selectSeparator ? View.VISIBLE : View.INVISIBLE);
    }
    else if (mode == DisplayMode.CheckableMergingManually) {
      // Only row 0 can be the primary in manual merging, and other checked rows compare against it
      // only while row 0 is itself checked.
      parent = item.isChecked() && position != 0 && ((ContactItem)items.get(0)).isChecked() ? (ContactItem)items.get(0) : item;
      if (position == 0 && item.isChecked())
        rowHolder.primaryText.setVisibility(View.VISIBLE);
      else
        rowHolder.primaryText.setVisibility(View.INVISIBLE);
    }
    // In fill-in and suggestion modes a checked item shows the name from getTitleName, and an
    // unchecked one shows its plain display name.
    if (mode == DisplayMode.SuggestedChangesNames || mode == DisplayMode.SuggestedChangesAll || mode == DisplayMode.CheckableFillInEmpty) {
      if (item.isChecked())
        rowHolder.title.setText(CommonMethods.getTitleName(item));
      else
        rowHolder.title.setText(CommonMethods.getDisplayName(item.getType()));
    }
    else
      rowHolder.title.setText(CommonMethods.getDisplayName(item.getType()));
    // The checks run in order and the first that applies sets red. This mirrors the selection
    // rules buildRows uses for field rows, applied to the display name.
    int textColor;
    if (item.hasField((byte) 18, -1) && this.mode != DisplayMode.SuggestedChangesNames)
      textColor = selectedFgColor;
    else if (this.mode == DisplayMode.CheckableDupl && !item.isExpanded() && item.getDepth() == 1)
      textColor = selectedFgColor;
    else if (this.mode == DisplayMode.CheckableLikely && !item.isExpanded() && CommonMethods.matchStrength(item.getParent().getType().getDisplayNameAlt(), item.getType().getDisplayNameAlt(), 2) == 3)
      textColor = selectedFgColor;
    else if ((mode == DisplayMode.CheckableMerging || mode == DisplayMode.CheckableMergingManually) && parent != item && CommonMethods.isEmpty2(parent.getType().getDisplayNameAlt()))
      textColor = selectedFgColor;
    else
      textColor = context.getResources().getColor(R.color.opt_col_white);
    rowHolder.title.setTextColor(textColor);
    // The group names and the last-activity line are joined with an HTML line break and rendered
    // with Html.fromHtml. When both are empty the view is hidden with GONE, so it takes no space.
    String groupText = InternalData.joinGroupNames(item, this.mode == DisplayMode.CheckableDupl);
    if (item.getType().data.lastContacted != 0) {
      Date date = new Date(item.getType().data.lastContacted);
      String dateText = context.getString(R.string.opt_data_lastactivity) + ": " + DateFormat.getDateTimeInstance().format(date);
      groupText = CommonMethods.concatWithSeparator(groupText, dateText, "<br />");
    }
    if (!CommonMethods.isEmpty2(groupText)) {
      rowHolder.group.setVisibility(View.VISIBLE);
      rowHolder.group.setText(Html.fromHtml(groupText));
    }
    else {
      rowHolder.group.setVisibility(View.GONE);
      rowHolder.group.setText("");
    }
    ArrayList rows = null;
    // Manual merging reuses the CheckableMerging rules once the parent is chosen, so its field
    // rows are highlighted the same way.
    if (mode == DisplayMode.CheckableMergingManually && parent != null)
      rows = buildRows(item, parent, DisplayMode.CheckableMerging);
    else
      rows = buildRows(item, parent, mode);
    // Old field rows are removed first, because a reused view still holds the previous item's
    // rows.
    rowHolder.itemList.removeAllViews();
    for (int i = 0; i < rows.size(); i++)
      rowHolder.itemList.addView(RowViewFactory.createRow(inflater, selectedFgColor, (ListItem)rows.get(i)));
    if (this.mode == DisplayMode.CheckableDupl) {
      // The separator sits at child index 1 of the container and is replaced each time. It is
      // strong when the next item has depth -1 or is expanded.
      rowHolder.container.removeViewAt(1);
      boolean nextNotSeparated = false;
      try {
        // For the last row, items.get(position + 1) throws. The empty catch then leaves
        // nextNotSeparated false, so a normal separator is drawn.
        nextNotSeparated = ((ContactItem)items.get(position + 1)).getDepth() == -1 || ((ContactItem)items.get(position + 1)).isExpanded();
      }
      catch (Exception e2) {}
      if (!nextNotSeparated)
        rowHolder.container.addView(inflater.inflate(R.layout.opt_duplicitiesabsolute_separator, null), 1);
      else
        rowHolder.container.addView(inflater.inflate(R.layout.opt_duplicitiesabsolute_separatorstrong, null), 1);
    }
    if (rowHolder.checkBox != null) {
      if (this.mode == DisplayMode.CheckableDupl && item.isExpanded()) {
        //avoid calling onCheckedChanged when rebuilding view
        rowHolder.checkBox.setOnCheckedChangeListener(null);
        // Expanded items in CheckableDupl cannot be checked. Their handlers are removed before
        // setChecked(false), so the reset does not change the item.
        rowView.setOnClickListener(null);
        rowHolder.checkBox.setChecked(false);
        rowHolder.checkBox.setVisibility(View.INVISIBLE);
      }
      else {
        rowHolder.checkBox.setVisibility(View.VISIBLE);
        // The anonymous listener below needs a final reference to this row's holder.
        final RowHolder holderCopy = rowHolder;
        rowView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {holderCopy.checkBox.toggle();} });
        // A new listener is set on every bind, so a reused checkbox never updates the item it
        // showed before.
        rowHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton v, boolean checked) {
            // The guard stops work when the change came from binding rather than from the user.
            // setChecked(item.isChecked()) below then leaves everything unchanged.
            if (item.isChecked() != checked) {
              item.setChecked(checked);
              // After the item changes, the header of the optimizer's current step is updated.
              // Then, depending on the mode, the change tracker refreshes its adapter or re-sorts.
              OptimizationStep cbp = ((OptimizationStep)Helper.getOptimizer().steps.get(Helper.getOptimizer().stepIndex));
              cbp.updateHeader();
              if (mode == DisplayMode.CheckableMerging || mode == DisplayMode.CheckableFillInEmpty || mode == DisplayMode.SuggestedChangesAll || mode == DisplayMode.SuggestedChangesNames)
                Helper.getOptimizer().session.changeTracker.refreshAdapter();
              else if (mode == DisplayMode.CheckableMergingManually)
                Helper.getOptimizer().session.changeTracker.resort();
            }
          }
        });
        //call setChecked() after the listener was set
        rowHolder.checkBox.setChecked(item.isChecked());
      }
    }
    else
      rowView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Helper.getOptimizer().applyOriginalContact(item); } });
    // Long press is handled in every mode, and returning true consumes the event so the normal
    // click does not also fire.
    rowView.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { Helper.getOptimizer().applyContact(item); return true; } });
    if (rowHolder.deleteButton != null)
      rowHolder.deleteButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Helper.getOptimizer().applyMergeContact(item); } });
    return rowView;
  }
  
  /**
   * Replaces the list and sort mode and rebuilds the section maps. The caller still has to ask the
   * list to redraw, since this method does not notify the adapter.
   */
  public void updateItems(List items, SortComparator.SortMode sortMode) {
    this.items = items;
    this.sortMode = sortMode;
    rebuildSections();
  }
  
}
