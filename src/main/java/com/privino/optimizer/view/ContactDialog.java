/*
 * Shows a full-screen editor for one Contact and writes the user's edits back into it.
 * InflateDialog fills the name boxes and builds one row per non-deleted phone, email, address,
 * organization and website, tagging each row with the index of its list entry, or -1 for rows the
 * user adds. SaveChanges and HasChanged later walk those same rows, so the index tag, the row
 * order and the trailing child of each container are rules all three rely on. SaveChanges copies
 * differing values into the contact, sets its dirty flags, deletes entries whose rows were
 * removed, regenerates the step's item and dismisses. HandleCancel asks HasChanged whether to
 * confirm before discarding.
 */
package com.privino.optimizer.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.privino.optimizer.CommonMethods;
import com.privino.optimizer.InternalData;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.Resources;
import com.privino.optimizer.common.baseitem.BaseAddress;
import com.privino.optimizer.common.baseitem.BaseEmail;
import com.privino.optimizer.common.baseitem.BaseOrganization;
import com.privino.optimizer.common.baseitem.BasePhone;
import com.privino.optimizer.common.baseitem.BaseWebsite;
import com.privino.optimizer.common.baseitem.Contact;
import com.privino.optimizer.common.baseitem.ContactItem;
import com.privino.optimizer.steps.IStep;

import java.util.ArrayList;

/**
 * InflateDialog must run before HandleCancel, SaveChanges or HasChanged, because those read the
 * dialog field that InflateDialog assigns as its last step.
 */
public class ContactDialog
{
	/**
	 * Stored under the opt_tagid_type tag of address and organization rows: 1 on the summary row
	 * and 2 on the details row placed under it.
	 */
	final int TYPE_HEADER = 1;
	final int TYPE_DETAILS = 2;
	
	/**
	 * Edited in place: SaveChanges writes straight into this contact's fields and lists, so the
	 * only pending copy of an edit is the text in the widgets.
	 */
	Contact cont;
	ContactItem cItem;
	/**
	 * After a save, RegenerateContactItem is called on it with globalContId and groupId; when it
	 * is null the save still applies and only that call is skipped.
	 */
	IStep step;
	/**
	 * A dialogType of 9 makes phone rows show and save numberSimpl instead of number.
	 */
	int globalContId, groupId, dialogType;
	/**
	 * True while the detailed name block is shown; only the name icon's click handler flips it.
	 */
	boolean nameExtended = false;
	/**
	 * Assigned at the end of InflateDialog and set back to null whenever the dialog is dismissed,
	 * so each later dismiss path sees null and skips the call.
	 */
	Dialog dialog;
	
	/**
	 * Only stores its arguments; no views exist until InflateDialog runs.
	 */
	public ContactDialog(Contact cont, ContactItem cItem, int type, IStep step, int globalContId, int groupId)
	{
		this.cont = cont;
		this.cItem = cItem;
		this.dialogType = type;
		this.step = step;
		this.globalContId = globalContId;
		this.groupId = groupId;
	}
	
	/**
	 * The local dialog hides the field of the same name. Every listener built here captures the
	 * local, while HandleCancel, SaveChanges and HasChanged use the field, which is only set at
	 * the very end.
	 */
	public void InflateDialog()
	{
		// Full-screen theme with no title bar, taken from the activity held by Resources.
		Dialog dialog = new Dialog(Resources.getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);		
		dialog.setContentView(R.layout.opt_dialog_contactedit);		
		// Fills the width and wraps the height of the content.
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();
		// The framework's own cancel is turned off; the key listener below routes the Back key to
		// HandleCancel instead.
		dialog.setCancelable(false);
		
		String formatted;
				
		((TextView)dialog.findViewById(R.id.opt_contedit_titleaccount)).setText(cont.mAccountName);
		
		// A stored display name is shown as is; otherwise one is composed from all five name
		// parts, prefix and suffix included.
		if (!CommonMethods.IsEmpty(cont.displayName))
		{
			((TextView)dialog.findViewById(R.id.opt_contedit_titlename)).setText(cont.displayName);
			((EditText)dialog.findViewById(R.id.opt_contedit_namedisplay)).setText(cont.displayName);
		}
		else
		{
			// Each present part but the suffix adds a trailing space. Example: prefix Dr, first
			// Ann, last Lee and no suffix give "Dr Ann Lee " with a space at the end.
			formatted = "";
			if (!CommonMethods.IsEmpty(cont.mNamePrefix)) formatted += cont.mNamePrefix + " ";
			if (!CommonMethods.IsEmpty(cont.mFirstName)) formatted += cont.mFirstName + " ";
			if (!CommonMethods.IsEmpty(cont.mMiddleName)) formatted += cont.mMiddleName + " ";
			if (!CommonMethods.IsEmpty(cont.mLastName)) formatted += cont.mLastName + " ";
			if (!CommonMethods.IsEmpty(cont.mNameSuffix)) formatted += cont.mNameSuffix;
			
			// When every part is empty, the title and box show the empty-text string wrapped in
			// angle brackets. That text is then in the display name box, and SaveChanges keeps it
			// only if it was edited.
			if (formatted.length() == 0) formatted = "<"+Resources.getString(R.string.opt_text_empty)+">";
			((TextView)dialog.findViewById(R.id.opt_contedit_titlename)).setText(formatted);
			((EditText)dialog.findViewById(R.id.opt_contedit_namedisplay)).setText(formatted);
		}
		
		// Boxes are filled only for non-empty parts, so a null part reads back later as an empty
		// string, which the save rules treat as unchanged.
		if (!CommonMethods.IsEmpty(cont.mNamePrefix)) ((EditText)dialog.findViewById(R.id.opt_contedit_nametitlepre)).setText(cont.mNamePrefix);
		if (!CommonMethods.IsEmpty(cont.mFirstName)) ((EditText)dialog.findViewById(R.id.opt_contedit_namefirst)).setText(cont.mFirstName);
		if (!CommonMethods.IsEmpty(cont.mMiddleName)) ((EditText)dialog.findViewById(R.id.opt_contedit_namemiddle)).setText(cont.mMiddleName);
		if (!CommonMethods.IsEmpty(cont.mLastName)) ((EditText)dialog.findViewById(R.id.opt_contedit_namelast)).setText(cont.mLastName);
		if (!CommonMethods.IsEmpty(cont.mNameSuffix)) ((EditText)dialog.findViewById(R.id.opt_contedit_nametitlepost)).setText(cont.mNameSuffix);
		
		((ImageView)dialog.findViewById(R.id.opt_cediticon_name)).setOnClickListener(new View.OnClickListener() {
			// The handler captures the local dialog declared at the top of InflateDialog, not the
			// field.
			@Override
			public void onClick(View v) {
				// Expanding only shows the block. Collapsing also rebuilds the display name from
				// the boxes and overwrites both the display name box and the title.
				if (!nameExtended)
				{
					((ImageView)v).setImageDrawable(Resources.getActivity().getResources().getDrawable(R.drawable.android_1_navigation_collapse));
					nameExtended = true;
					((LinearLayout)dialog.findViewById(R.id.opt_contedit_nameblock)).setVisibility(View.VISIBLE);
				}
				else
				{
					((ImageView)v).setImageDrawable(Resources.getActivity().getResources().getDrawable(R.drawable.android_1_navigation_expand));
					nameExtended = false;
					((LinearLayout)dialog.findViewById(R.id.opt_contedit_nameblock)).setVisibility(View.GONE);
					
					// Prefix and suffix are left out here, unlike the fallback built when the
					// dialog opens, so collapsing can shorten the shown name.
					String formatted = "";
					String firstName = ((EditText)dialog.findViewById(R.id.opt_contedit_namefirst)).getText().toString();
					String middleName = ((EditText)dialog.findViewById(R.id.opt_contedit_namemiddle)).getText().toString();
					String lastName = ((EditText)dialog.findViewById(R.id.opt_contedit_namelast)).getText().toString();
					// Parts are joined through AddCheckEmpty with a space separator, in first,
					// middle, last order.
					if (!CommonMethods.IsEmpty(firstName)) formatted = CommonMethods.AddCheckEmpty(formatted, firstName, " ");
					if (!CommonMethods.IsEmpty(middleName)) formatted = CommonMethods.AddCheckEmpty(formatted, middleName, " ");
					if (!CommonMethods.IsEmpty(lastName)) formatted = CommonMethods.AddCheckEmpty(formatted, lastName, " ");
					((EditText)dialog.findViewById(R.id.opt_contedit_namedisplay)).setText(formatted);
					((TextView)dialog.findViewById(R.id.opt_contedit_titlename)).setText(formatted);				
				}				
			}
		});
		
		// Phones
		TableLayout tablePhones = (TableLayout)dialog.findViewById(R.id.opt_contedit_phonestable); 
		// Deleted entries get no row, but the loop index i is still passed, so each row's tag is
		// the entry's position in mPhones, not its position on screen.
		for (int i = 0; i < cont.mPhones.size(); i++)
			if (!cont.mPhones.get(i).deleted)
			{
				// In dialog type 9 the simplified number is shown, and SaveChanges then compares
				// and stores into numberSimpl for these rows.
				if (dialogType == 9)
					AddPhonesRow(cont.mPhones.get(i).numberSimpl, cont.mPhones.get(i).type, tablePhones, i);
				else
					AddPhonesRow(cont.mPhones.get(i).number, cont.mPhones.get(i).type, tablePhones, i);
			}		
		((TextView)tablePhones.findViewById(R.id.opt_style_conteditaddphone)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new row carries index -1, marking it for appending on save, and type 1, which
				// selects the first spinner item.
				AddPhonesRow("", 1, tablePhones, -1);
			}
		});
		
		// Emails
		TableLayout tableEmails = (TableLayout)dialog.findViewById(R.id.opt_contedit_emailstable); 
		// Same scheme as phones; each row's tag is the entry's index in mEmails.
		for (int i = 0; i < cont.mEmails.size(); i++)
			if (!cont.mEmails.get(i).deleted)
				AddEmailsRow(cont.mEmails.get(i).data, cont.mEmails.get(i).type, tableEmails, i);
		((TextView)tableEmails.findViewById(R.id.opt_style_conteditaddemail)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddEmailsRow("", 1, tableEmails, -1);
			}
		});

		// Addresses
		LinearLayout tableAddresses = (LinearLayout)dialog.findViewById(R.id.opt_contedit_addressestable); 
		// Existing addresses pass initial true and start with their details hidden.
		for (int i = 0; i < cont.mAddresses.size(); i++)
			if (!cont.mAddresses.get(i).deleted)
				AddAddressesRow(cont.mAddresses.get(i), cont.mAddresses.get(i).mType, tableAddresses, i, true);
		((TextView)tableAddresses.findViewById(R.id.opt_style_conteditaddaddress)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An added address starts with an empty BaseAddress and its details shown, since
				// initial is false.
				AddAddressesRow(new BaseAddress(), 1, tableAddresses, -1, false);
			}
		});
		
		// Organizations
		LinearLayout tableOrganizations = (LinearLayout)dialog.findViewById(R.id.opt_contedit_organizationstable); 
		// Existing organizations start collapsed; added ones start expanded, as with addresses.
		for (int i = 0; i < cont.mOrganizations.size(); i++)
			if (!cont.mOrganizations.get(i).deleted)
				AddOrganizationsRow(cont.mOrganizations.get(i), cont.mOrganizations.get(i).type, tableOrganizations, i, true);
		((TextView)tableOrganizations.findViewById(R.id.opt_style_conteditaddorganization)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddOrganizationsRow(new BaseOrganization(), 1, tableOrganizations, -1, false);
			}
		});
		
		// Websites
		TableLayout tableWebsites = (TableLayout)dialog.findViewById(R.id.opt_contedit_websitestable); 
		// Website rows follow the phone and email scheme, tagged with the index in mWebsites.
		for (int i = 0; i < cont.mWebsites.size(); i++)
			if (!cont.mWebsites.get(i).deleted)
				AddWebsitesRow(cont.mWebsites.get(i).mURL, cont.mWebsites.get(i).mType, tableWebsites, i);
		((TextView)tableWebsites.findViewById(R.id.opt_style_conteditaddwebsite)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddWebsitesRow("", 1, tableWebsites, -1);
			}
		});
		
		// Other info
		if (!CommonMethods.IsEmpty(cont.notes)) ((EditText)dialog.findViewById(R.id.opt_contactedit_note)).setText(cont.notes);
		// As with the name parts, only non-empty values are written, so null stays an empty box.
		if (!CommonMethods.IsEmpty(cont.mAnniversary)) ((EditText)dialog.findViewById(R.id.opt_contactedit_anniversary)).setText(cont.mAnniversary);		
		if (!CommonMethods.IsEmpty(cont.mBirthday)) ((EditText)dialog.findViewById(R.id.opt_contactedit_birthday)).setText(cont.mBirthday);		
		if (!CommonMethods.IsEmpty(cont.mNickname)) ((EditText)dialog.findViewById(R.id.opt_contactedit_nickname)).setText(cont.mNickname);
		
		((Button)dialog.findViewById(R.id.opt_dialog_contactedit_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The body runs only when StartAlertDialog returns false. StopAlertDialog is
				// called as soon as HandleCancel returns, which can be while its confirmation
				// dialog is still open.
				if (!Optimizer.StartAlertDialog())
				{
					HandleCancel();
					Optimizer.StopAlertDialog();
				}
			}
		});
		
		((Button)dialog.findViewById(R.id.opt_dialog_contactedit_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard as the cancel button; StopAlertDialog follows the save and dismiss.
				if (!Optimizer.StartAlertDialog())
				{
					SaveChanges();
					Optimizer.StopAlertDialog();
				}
			}
		});

		// Back on key-down runs HandleCancel and consumes the event. Other keys on key-down return
		// false and are left to default handling. Every event that is not a key-down reaches the
		// final return true and is consumed.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {	
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{				
						HandleCancel();
					}
					else return false;
				}
				return true;
			}
		});
		
		// From here on the field refers to the shown dialog, and the methods that read it can
		// work.
		this.dialog = dialog;
	}
	
	/**
	 * Inflates one phone row, tags it with cPos, which is the index in mPhones or -1 for a new
	 * row, sets its number and type, and inserts it before the container's last child.
	 */
	private void AddPhonesRow(String phone, int type, TableLayout owner, int cPos)
	{
		TableRow row = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_dialog_contactedit_phonerow, null);
		// SaveChanges and HasChanged read this tag to tell existing entries from new ones and to
		// find the entry to compare against.
		row.setTag(R.string.opt_tagid_index, new Integer(cPos));
		((EditText)row.findViewById(R.id.opt_contedit_phone_value)).setText(phone);
		
		Spinner sp = (Spinner)row.findViewById(R.id.opt_contedit_phone_type);
		// Stored type 0 selects the last spinner item; type t selects item t-1. Example with four
		// items: type 2 selects item 1, while type 0 and type 9 both select item 3. On save item 3
		// reads back as 0, so a type past the list is saved as 0.
		if (type == 0) sp.setSelection(sp.getAdapter().getCount() - 1);
		else 
		{
			if (type - 1 < sp.getAdapter().getCount()) sp.setSelection(type - 1); 
			else sp.setSelection(sp.getAdapter().getCount() - 1);
		}
		
		((ImageView)row.findViewById(R.id.opt_contedit_phone_delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the row is the only record of a deletion. On save the entry's index is
				// then missing from the rows, and the entry is deleted.
				owner.removeView(row);
			}
		});
		
		// Inserting at count-1 keeps the last child in last place, where the SaveChanges and
		// HasChanged loops stop.
		owner.addView(row, owner.getChildCount() - 1);
	}
	
	/**
	 * Same layout rules as phone rows, for one email address.
	 */
	private void AddEmailsRow(String data, int type, TableLayout owner, int cPos)
	{
		TableRow row = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_dialog_contactedit_emailrow, null);
		row.setTag(R.string.opt_tagid_index, new Integer(cPos));
		((EditText)row.findViewById(R.id.opt_contedit_email_value)).setText(data);
		
		Spinner sp = (Spinner)row.findViewById(R.id.opt_contedit_email_type);
		// Same type mapping as phone rows: 0 selects the last item and t selects item t-1.
		if (type == 0) sp.setSelection(sp.getAdapter().getCount() - 1);
		else 
		{
			if (type - 1 < sp.getAdapter().getCount()) sp.setSelection(type - 1); 
			else sp.setSelection(sp.getAdapter().getCount() - 1);
		}
		
		((ImageView)row.findViewById(R.id.opt_contedit_email_delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				owner.removeView(row);
			}
		});
		
		owner.addView(row, owner.getChildCount() - 1);
	}
	
	/**
	 * Adds a summary row and a details row as a pair. They must stay next to each other, because
	 * SaveChanges and HasChanged read them as children i and i+1.
	 */
	private void AddAddressesRow(BaseAddress addr, int type, LinearLayout owner, int cPos, boolean initial)
	{
		LinearLayout row = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_dialog_contactedit_addressrow, null);
		LinearLayout rowDetails = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_dialog_contactedit_addressrowdetails, null);
		row.setTag(R.string.opt_tagid_index, new Integer(cPos));
		// Both rows of a pair carry the same index tag. The loops read it only from the summary
		// row.
		row.setTag(R.string.opt_tagid_type, new Integer(TYPE_HEADER));
		
		rowDetails.setTag(R.string.opt_tagid_index, new Integer(cPos));
		rowDetails.setTag(R.string.opt_tagid_type, new Integer(TYPE_DETAILS));
		// The expanded tag drives the toggle below. It starts true only when the details row is
		// made visible.
		rowDetails.setTag(R.string.opt_tagid_expanded, new Boolean(!initial));
		// initial is true for entries loaded from the contact and false for added ones. Only added
		// pairs start expanded with the collapse icon.
		if (initial)
		{
			rowDetails.setVisibility(View.GONE);
		}
		else
		{
			rowDetails.setVisibility(View.VISIBLE);
			((ImageView)row.findViewById(R.id.opt_contedit_addressexpand)).setImageDrawable(Resources.getActivity().getResources().getDrawable(R.drawable.android_1_navigation_collapse));
		}
			
		((EditText)row.findViewById(R.id.opt_contedit_address_value)).setText(addr.toFormatted());		
		
		// Same type mapping as the phone rows.
		Spinner sp = (Spinner)row.findViewById(R.id.opt_contedit_address_type);
		if (type == 0) sp.setSelection(sp.getAdapter().getCount() - 1);
		else 
		{
			if (type - 1 < sp.getAdapter().getCount()) sp.setSelection(type - 1); 
			else sp.setSelection(sp.getAdapter().getCount() - 1);
		}
		
		// Filled only when non-empty, so unset fields read back as empty strings.
		if (!CommonMethods.IsEmpty(addr.mStreet)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_street)).setText(addr.mStreet);
		if (!CommonMethods.IsEmpty(addr.mPOBox)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_pobox)).setText(addr.mPOBox);
		if (!CommonMethods.IsEmpty(addr.mCity)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_city)).setText(addr.mCity);
		if (!CommonMethods.IsEmpty(addr.mZip)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_zipcode)).setText(addr.mZip);
		if (!CommonMethods.IsEmpty(addr.mCountry)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_country)).setText(addr.mCountry);
		if (!CommonMethods.IsEmpty(addr.mState)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_state)).setText(addr.mState);
		
		((ImageView)row.findViewById(R.id.opt_contedit_addressdelete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both rows are removed together so the remaining children still pair up from
				// index 1.
				owner.removeView(row);
				owner.removeView(rowDetails);
			}
		});
		
		((ImageView)row.findViewById(R.id.opt_contedit_addressexpand)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On collapse the summary is rebuilt through a fresh BaseAddress built from the
				// six detail boxes. That object only feeds toFormatted and is not stored.
				if ((Boolean)rowDetails.getTag(R.string.opt_tagid_expanded))
				{
					rowDetails.setVisibility(View.GONE);
					rowDetails.setTag(R.string.opt_tagid_expanded, new Boolean(false));
					((ImageView)v).setImageDrawable(Resources.getActivity().getResources().getDrawable(R.drawable.android_1_navigation_expand));
					
					BaseAddress addr = new BaseAddress();
					addr.mStreet = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_street)).getText().toString();
					addr.mPOBox = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_pobox)).getText().toString();
					addr.mCity = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_city)).getText().toString();
					addr.mZip = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_zipcode)).getText().toString();
					addr.mCountry = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_country)).getText().toString();
					addr.mState = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_address_state)).getText().toString();
					
					((EditText)row.findViewById(R.id.opt_contedit_address_value)).setText(addr.toFormatted());
				}
				else
				{
					rowDetails.setVisibility(View.VISIBLE);
					rowDetails.setTag(R.string.opt_tagid_expanded, new Boolean(true));
					((ImageView)v).setImageDrawable(Resources.getActivity().getResources().getDrawable(R.drawable.android_1_navigation_collapse));
				}				
			}
		});
		
		// Both inserts go at count-1, so the summary row lands before the details row. Example:
		// with children [A, add], the summary row gives [A, summary, add], then the details row
		// gives [A, summary, details, add].
		owner.addView(row, owner.getChildCount() - 1);
		owner.addView(rowDetails, owner.getChildCount() - 1);
	}
	
	/**
	 * Same two-row scheme as addresses, for one organization with five detail fields.
	 */
	private void AddOrganizationsRow(BaseOrganization org, int type, LinearLayout owner, int cPos, boolean initial)
	{
		LinearLayout row = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_dialog_contactedit_organizationrow, null);
		LinearLayout rowDetails = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_dialog_contactedit_organizationrowdetails, null);
		row.setTag(R.string.opt_tagid_index, new Integer(cPos));
		row.setTag(R.string.opt_tagid_type, new Integer(TYPE_HEADER));
		
		rowDetails.setTag(R.string.opt_tagid_index, new Integer(cPos));
		rowDetails.setTag(R.string.opt_tagid_type, new Integer(TYPE_DETAILS));
		// Expanded only for newly added organizations, as with addresses.
		rowDetails.setTag(R.string.opt_tagid_expanded, new Boolean(!initial));
		if (initial)
		{
			rowDetails.setVisibility(View.GONE);
		}
		else
		{
			rowDetails.setVisibility(View.VISIBLE);
			((ImageView)row.findViewById(R.id.opt_contedit_organizationexpand)).setImageDrawable(Resources.getActivity().getResources().getDrawable(R.drawable.android_1_navigation_collapse));
		}
			
		((EditText)row.findViewById(R.id.opt_contedit_organization_value)).setText(org.toFormatted());		
		
		Spinner sp = (Spinner)row.findViewById(R.id.opt_contedit_organization_type);
		if (type == 0) sp.setSelection(sp.getAdapter().getCount() - 1);
		else 
		{
			if (type - 1 < sp.getAdapter().getCount()) sp.setSelection(type - 1); 
			else sp.setSelection(sp.getAdapter().getCount() - 1);
		}
		
		if (!CommonMethods.IsEmpty(org.company)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_company)).setText(org.company);
		if (!CommonMethods.IsEmpty(org.title)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_title)).setText(org.title);
		if (!CommonMethods.IsEmpty(org.mDepartment)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_department)).setText(org.mDepartment);
		// The position box is filled from person and the address box from mOfficeLocation. The
		// toggle and SaveChanges read them back into those same fields.
		if (!CommonMethods.IsEmpty(org.person)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_position)).setText(org.person);
		if (!CommonMethods.IsEmpty(org.mOfficeLocation)) ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_address)).setText(org.mOfficeLocation);		
		
		((ImageView)row.findViewById(R.id.opt_contedit_organizationdelete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				owner.removeView(row);
				owner.removeView(rowDetails);
			}
		});
		
		((ImageView)row.findViewById(R.id.opt_contedit_organizationexpand)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Boolean)rowDetails.getTag(R.string.opt_tagid_expanded))
				{
					rowDetails.setVisibility(View.GONE);
					rowDetails.setTag(R.string.opt_tagid_expanded, new Boolean(false));
					((ImageView)v).setImageDrawable(Resources.getActivity().getResources().getDrawable(R.drawable.android_1_navigation_expand));
					
					// A fresh object built from the five boxes, used only for the summary text.
					BaseOrganization org = new BaseOrganization();
					org.company = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_company)).getText().toString();
					org.mDepartment = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_department)).getText().toString();
					org.mOfficeLocation = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_address)).getText().toString();
					org.person = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_position)).getText().toString();
					org.title = ((EditText)rowDetails.findViewById(R.id.opt_contactedit_organization_title)).getText().toString();
					
					((EditText)row.findViewById(R.id.opt_contedit_organization_value)).setText(org.toFormatted());
				}
				else
				{
					rowDetails.setVisibility(View.VISIBLE);
					rowDetails.setTag(R.string.opt_tagid_expanded, new Boolean(true));
					((ImageView)v).setImageDrawable(Resources.getActivity().getResources().getDrawable(R.drawable.android_1_navigation_collapse));
				}				
			}
		});
		
		// Summary first, then details, both ahead of the last child, keeping the pairs at i and
		// i+1.
		owner.addView(row, owner.getChildCount() - 1);
		owner.addView(rowDetails, owner.getChildCount() - 1);		
	}
	
	/**
	 * Same layout rules as phone rows, for one website URL.
	 */
	private void AddWebsitesRow(String www, int type, TableLayout owner, int cPos)
	{
		TableRow row = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_dialog_contactedit_websiterow, null);
		row.setTag(R.string.opt_tagid_index, new Integer(cPos));
		((EditText)row.findViewById(R.id.opt_contedit_website_value)).setText(www);
		
		Spinner sp = (Spinner)row.findViewById(R.id.opt_contedit_website_type);
		// Same type mapping: 0 selects the last item and t selects item t-1.
		if (type == 0) sp.setSelection(sp.getAdapter().getCount() - 1);
		else 
		{
			if (type - 1 < sp.getAdapter().getCount()) sp.setSelection(type - 1); 
			else sp.setSelection(sp.getAdapter().getCount() - 1);
		}
		
		((ImageView)row.findViewById(R.id.opt_contedit_website_delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				owner.removeView(row);
			}
		});
		
		owner.addView(row, owner.getChildCount() - 1);
	}
	
	/**
	 * With unsaved changes it shows a confirmation; Yes closes the editor and drops the edits, No
	 * keeps it open. Without changes it closes at once.
	 */
	public void HandleCancel()
	{
		// HasChanged reads the field dialog, so this call needs InflateDialog to have finished.
		if (HasChanged())
		{
			new AlertDialog.Builder(Resources.getActivity()).setMessage(Resources.getString(R.string.opt_screentext_dialogcontactedit_exitconfirm))
			.setCancelable(false)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dlg, int which){
					// Here dialog is the editor field; the confirmation box itself arrives as dlg.
					if (dialog != null)
						{
							dialog.dismiss();
							dialog = null;
						}
					dlg.dismiss();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
				}
			})
			.show();
		}
		else
		{
			// Any exception from dismiss is caught and ignored.
			try
			{
				if (dialog != null)
				{
					dialog.dismiss();
					dialog = null;
				}
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Reads every box and row back, writes only values that differ, and flags each change on the
	 * contact, then regenerates and dismisses. It uses the field dialog, so InflateDialog must
	 * have finished.
	 */
	public void SaveChanges()
	{
		String curVal;
		int idx;
		
		// Name stuff
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_nametitlepre)).getText().toString();
		// A null stored value and an empty box count as equal. Example: mNamePrefix null and the
		// box empty makes equals false but the second clause true, so nothing is written or
		// flagged.
		if (!curVal.equals(cont.mNamePrefix) && !(cont.mNamePrefix == null && curVal.length() == 0))
		{
			cont.mNamePrefix = curVal;
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_NAME_PREFIX);
		}
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_namefirst)).getText().toString();
		if (!curVal.equals(cont.mFirstName) && !(cont.mFirstName == null && curVal.length() == 0))
		{
			cont.mFirstName = curVal;
			// First, middle and last name also refresh their X companion through
			// Resources.CorrectString; prefix and suffix have none.
			cont.mFirstNameX = Resources.CorrectString(cont.mFirstName);
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_FIRST_NAME);
		}
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_namemiddle)).getText().toString();
		if (!curVal.equals(cont.mMiddleName) && !(cont.mMiddleName == null && curVal.length() == 0))
		{
			cont.mMiddleName = curVal;
			cont.mMiddleNameX = Resources.CorrectString(cont.mMiddleName);
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_MIDDLE_NAME);
		}
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_namelast)).getText().toString();
		if (!curVal.equals(cont.mLastName) && !(cont.mLastName == null && curVal.length() == 0))
		{
			cont.mLastName = curVal;
			cont.mLastNameX = Resources.CorrectString(cont.mLastName);
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_LAST_NAME);
		}
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_nametitlepost)).getText().toString();
		if (!curVal.equals(cont.mNameSuffix) && !(cont.mNameSuffix == null && curVal.length() == 0))
		{
			cont.mNameSuffix = curVal;
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_NAME_SUFFIX);
		}
		
		// Display name combines first, middle and last name
		String displayName = "";
		// The display name is rebuilt from first, middle and last name, so prefix and suffix
		// never enter it. With none of those, the display name box is used unless it still shows
		// the untouched fallback text. It is compared against the stored value with the same
		// null-equals-empty rule used for the name parts.
		if (!CommonMethods.IsEmpty(cont.mFirstName)) displayName = CommonMethods.AddCheckEmpty(displayName, cont.mFirstName, " ");
		if (!CommonMethods.IsEmpty(cont.mMiddleName)) displayName = CommonMethods.AddCheckEmpty(displayName, cont.mMiddleName, " ");
		if (!CommonMethods.IsEmpty(cont.mLastName)) displayName = CommonMethods.AddCheckEmpty(displayName, cont.mLastName, " ");
		// Whenever any of the three names is present, text typed into the display name box is
		// ignored.
		if (displayName.length() == 0)
		{
			String typed = ((EditText)dialog.findViewById(R.id.opt_contedit_namedisplay)).getText().toString();
			String shown = ((TextView)dialog.findViewById(R.id.opt_contedit_titlename)).getText().toString();
			// Example: no first, middle or last name, stored display name empty, and the box still
			// showing the bracketed fallback that matches the title. typed equals shown, so
			// displayName stays empty and nothing is flagged.
			if (!typed.equals(shown) || !CommonMethods.IsEmpty(cont.displayName)) displayName = typed;
		}
		if (!displayName.equals(cont.displayName) && !(cont.displayName == null && displayName.length() == 0))
		{
			cont.displayName = displayName;
			// The display name also refreshes its X companion after a change.
			cont.displayNameX = Resources.CorrectString(cont.displayName);
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_DISPLAY_NAME);
		}		

		//////////////////////////////////////////////////////////
		////////////////////// PHONES ////////////////////////////
		//////////////////////////////////////////////////////////
		TableLayout table = (TableLayout)dialog.findViewById(R.id.opt_contedit_phonestable);
		TableRow row;
		ArrayList<Integer> positions = new ArrayList<Integer>();
		int len = cont.mPhones.size();
		// Data rows are children 1 through count-2. The last child is the one rows are inserted
		// before, and the loop expects one child ahead of the rows.
		for (int i = 1; i < table.getChildCount() - 1; i++)
		{
			row = (TableRow)table.getChildAt(i);			
			// -1 marks a row added in this session; any other value is the entry's index in
			// mPhones.
			idx = (Integer)row.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				positions.add(idx);
				// existing value
				curVal = ((EditText)row.findViewById(R.id.opt_contedit_phone_value)).getText().toString();
				// Reverses the spinner mapping. Example with four items: position 1 gives type 2,
				// and position 3 gives 4, which equals the count and becomes 0.
				int selType = ((Spinner)row.findViewById(R.id.opt_contedit_phone_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)row.findViewById(R.id.opt_contedit_phone_type)).getAdapter().getCount()) selType = 0; 
					
				if (dialogType == 9)
				{
					// In type 9 only numberSimpl is compared and stored; number and numberNorm are
					// left as they were.
					if (!curVal.equals(cont.mPhones.get(idx).numberSimpl))
					{
						cont.mPhones.get(idx).numberSimpl = curVal;
						cont.mPhones.get(idx).dirty = true;
						cont.dirtyOverall = true;
						cont.dirty.set(Contact.DIRTY_PHONES);
					}
				}
				else
				{
					if (!curVal.equals(cont.mPhones.get(idx).number))
					{
						// A changed full number refreshes both derived forms from the new text.
						cont.mPhones.get(idx).number = curVal;
						cont.mPhones.get(idx).numberNorm = Resources.RemoveNonDigit(curVal);
						cont.mPhones.get(idx).numberSimpl = Resources.RemoveNonDigitExtended(curVal);
						cont.mPhones.get(idx).dirty = true;
						cont.dirtyOverall = true;
						cont.dirty.set(Contact.DIRTY_PHONES);
					}					
				}
				
				// The type is checked separately, so a type-only change still marks the entry
				// dirty.
				if (cont.mPhones.get(idx).type != selType)
				{
					cont.mPhones.get(idx).type = selType;
					cont.mPhones.get(idx).dirty = true;
					cont.dirtyOverall = true;
					cont.dirty.set(Contact.DIRTY_PHONES);
				}
			}
			else // new value
			{
				// A new entry starts dirty, and its derived forms are computed before the
				// emptiness check.
				BasePhone item = new BasePhone();
				item.dirty = true;
				item.number = ((EditText)row.findViewById(R.id.opt_contedit_phone_value)).getText().toString();
				item.numberNorm = Resources.RemoveNonDigit(item.number);
				item.numberSimpl = Resources.RemoveNonDigitExtended(item.number);
				
				// A blank added row is dropped without being appended.
				if (item.number.length() == 0) continue;				
				int selType = ((Spinner)row.findViewById(R.id.opt_contedit_phone_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)row.findViewById(R.id.opt_contedit_phone_type)).getAdapter().getCount()) selType = 0;
				item.type = selType;
				// Appended entries sit at index len and above, outside the deletion pass below.
				cont.mPhones.add(item);
			}
		}
		// Entries already flagged deleted never got a row; they are listed as kept.
		for (int i = 0; i < len; i++)
			if (cont.mPhones.get(i).deleted) positions.add(i);
		// Walks only the original indices, from the highest down, and passes each index no row
		// claimed to DeleteDataValue with category 0.
		for (int i = len - 1; i >= 0; i--)
			if (!positions.contains(i)) InternalData.DeleteDataValue(cont, 0, i);
		// A removed row or an added row changes the count even when no single field was edited.
		// Entries flagged deleted never got a row, so they were added to positions above.
		if (cont.mPhones.size() != len || positions.size() != len)
		{
			// Example: len 3, rows kept for 0 and 2, none flagged deleted. positions holds two
			// entries, so the list is flagged even though no field changed.
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_PHONES, true);
		}
		
		//////////////////////////////////////////////////////////
		////////////////////// EMAILS ////////////////////////////
		//////////////////////////////////////////////////////////
		table = (TableLayout)dialog.findViewById(R.id.opt_contedit_emailstable);		
		// positions is rebuilt for each list, and len is taken before any new email is appended.
		positions = new ArrayList<Integer>();
		len = cont.mEmails.size();
		for (int i = 1; i < table.getChildCount() - 1; i++)
		{
			row = (TableRow)table.getChildAt(i);			
			idx = (Integer)row.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				positions.add(idx);
				// existing value
				curVal = ((EditText)row.findViewById(R.id.opt_contedit_email_value)).getText().toString();
				int selType = ((Spinner)row.findViewById(R.id.opt_contedit_email_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)row.findViewById(R.id.opt_contedit_email_type)).getAdapter().getCount()) selType = 0;
				// Compared as plain strings, with no null-equals-empty rule as used for the name
				// fields.
				if (!curVal.equals(cont.mEmails.get(idx).data))
				{
					cont.mEmails.get(idx).data = curVal;
					cont.mEmails.get(idx).dirty = true;
					cont.dirtyOverall = true;
					cont.dirty.set(Contact.DIRTY_EMAILS);
				}
				if (cont.mEmails.get(idx).type != selType)
				{
					cont.mEmails.get(idx).type = selType;
					cont.mEmails.get(idx).dirty = true;
					cont.dirtyOverall = true;
					cont.dirty.set(Contact.DIRTY_EMAILS);
				}
			}
			else // new value
			{
				BaseEmail item = new BaseEmail();
				item.dirty = true;
				item.data = ((EditText)row.findViewById(R.id.opt_contedit_email_value)).getText().toString();
				// A blank added email is dropped.
				if (item.data.length() == 0) continue;				
				int selType = ((Spinner)row.findViewById(R.id.opt_contedit_email_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)row.findViewById(R.id.opt_contedit_email_type)).getAdapter().getCount()) selType = 0;
				item.type = selType;
				cont.mEmails.add(item);
			}
		}
		for (int i = 0; i < len; i++)
			if (cont.mEmails.get(i).deleted) positions.add(i);
		for (int i = len - 1; i >= 0; i--)
			if (!positions.contains(i)) InternalData.DeleteDataValue(cont, 1, i);
		if (cont.mEmails.size() != len || positions.size() != len)
		{
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_EMAILS, true);
		}
		
		//////////////////////////////////////////////////////////
		////////////////////// ADDRESSES /////////////////////////
		//////////////////////////////////////////////////////////
		LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.opt_contedit_addressestable);
		LinearLayout layoutRow, layoutRowDetails;
		positions = new ArrayList<Integer>();
		len = cont.mAddresses.size();
		// Steps by two over summary and details pairs. The type tags are not consulted, so the
		// pairing depends only on insertion order.
		for (int i = 1; i < layout.getChildCount() - 1; i+=2)
		{
			layoutRow = (LinearLayout)layout.getChildAt(i);
			layoutRowDetails = (LinearLayout)layout.getChildAt(i+1);
			idx = (Integer)layoutRow.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				positions.add(idx);
				// existing value
				BaseAddress addr = new BaseAddress();
				addr.mStreet = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_street)).getText().toString();
				addr.mPOBox = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_pobox)).getText().toString();
				addr.mCity = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_city)).getText().toString();
				addr.mZip = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_zipcode)).getText().toString();
				addr.mCountry = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_country)).getText().toString();
				addr.mState = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_state)).getText().toString();
				int selType = ((Spinner)layoutRow.findViewById(R.id.opt_contedit_address_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)layoutRow.findViewById(R.id.opt_contedit_address_type)).getAdapter().getCount()) selType = 0;				
				// Only the formatted text is compared, so an edit that leaves toFormatted
				// unchanged is not seen as a change.
				if (!addr.toFormatted().equals(cont.mAddresses.get(idx).toFormatted()))
				{
					// The stored entry is replaced by the fresh object, which holds only the six
					// text fields. The type check below then writes the spinner's type into it if
					// the fresh object's type differs.
					cont.mAddresses.set(idx, addr);
					cont.mAddresses.get(idx).dirty = true;
					cont.dirtyOverall = true;
					cont.dirty.set(Contact.DIRTY_ADDRESSES);
				}
				if (cont.mAddresses.get(idx).mType != selType)
				{
					cont.mAddresses.get(idx).mType = selType;
					cont.mAddresses.get(idx).dirty = true;
					cont.dirtyOverall = true;
					cont.dirty.set(Contact.DIRTY_ADDRESSES);
				}
			}
			else // new value
			{
				BaseAddress addr = new BaseAddress();
				addr.mStreet = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_street)).getText().toString();
				addr.mPOBox = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_pobox)).getText().toString();
				addr.mCity = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_city)).getText().toString();
				addr.mZip = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_zipcode)).getText().toString();
				addr.mCountry = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_country)).getText().toString();
				addr.mState = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_state)).getText().toString();
				addr.dirty = true;
				// An added address whose formatted text is empty is dropped.
				if (addr.toFormatted().length() == 0) continue;
				int selType = ((Spinner)layoutRow.findViewById(R.id.opt_contedit_address_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)layoutRow.findViewById(R.id.opt_contedit_address_type)).getAdapter().getCount()) selType = 0;
				addr.mType = selType;				
				cont.mAddresses.add(addr);
			}
		}
		for (int i = 0; i < len; i++)
			if (cont.mAddresses.get(i).deleted) positions.add(i);
		for (int i = len - 1; i >= 0; i--)
			if (!positions.contains(i)) InternalData.DeleteDataValue(cont, 2, i);
		if (cont.mAddresses.size() != len || positions.size() != len)
		{
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_ADDRESSES, true);
		}
		
		//////////////////////////////////////////////////////////
		////////////////////// ORGANIZATIONS /////////////////////
		//////////////////////////////////////////////////////////
		layout = (LinearLayout)dialog.findViewById(R.id.opt_contedit_organizationstable);
		positions = new ArrayList<Integer>();
		len = cont.mOrganizations.size();
		// Same paired walk as addresses, over the organization pairs.
		for (int i = 1; i < layout.getChildCount() - 1; i+=2)
		{
			layoutRow = (LinearLayout)layout.getChildAt(i);
			layoutRowDetails = (LinearLayout)layout.getChildAt(i+1);
			idx = (Integer)layoutRow.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				positions.add(idx);
				// existing value
				BaseOrganization org = new BaseOrganization();
				org.company = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_company)).getText().toString();
				org.mDepartment = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_department)).getText().toString();
				org.mOfficeLocation = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_address)).getText().toString();
				org.person = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_position)).getText().toString();
				org.title = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_title)).getText().toString();
				int selType = ((Spinner)layoutRow.findViewById(R.id.opt_contedit_organization_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)layoutRow.findViewById(R.id.opt_contedit_organization_type)).getAdapter().getCount()) selType = 0;				
				// Compared through toFormatted, like addresses.
				if (!org.toFormatted().equals(cont.mOrganizations.get(idx).toFormatted()))
				{
					// The fresh object replaces the stored one; the type check below sets its type
					// if needed.
					cont.mOrganizations.set(idx, org);
					cont.mOrganizations.get(idx).dirty = true;
					cont.dirtyOverall = true;
					cont.dirty.set(Contact.DIRTY_ORGANIZATIONS);
				}
				if (cont.mOrganizations.get(idx).type != selType)
				{
					cont.mOrganizations.get(idx).type = selType;
					cont.mOrganizations.get(idx).dirty = true;
					cont.dirtyOverall = true;
					cont.dirty.set(Contact.DIRTY_ORGANIZATIONS);
				}
			}
			else // new value
			{
				BaseOrganization org = new BaseOrganization();
				org.company = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_company)).getText().toString();
				org.mDepartment = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_department)).getText().toString();
				org.mOfficeLocation = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_address)).getText().toString();
				org.person = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_position)).getText().toString();
				org.title = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_title)).getText().toString();
				org.dirty = true;
				// An added organization with empty formatted text is dropped.
				if (org.toFormatted().length() == 0) continue;
				int selType = ((Spinner)layoutRow.findViewById(R.id.opt_contedit_organization_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)layoutRow.findViewById(R.id.opt_contedit_organization_type)).getAdapter().getCount()) selType = 0;
				org.type = selType;				
				cont.mOrganizations.add(org);
			}
		}
		for (int i = 0; i < len; i++)
			if (cont.mOrganizations.get(i).deleted) positions.add(i);
		for (int i = len - 1; i >= 0; i--)
			if (!positions.contains(i)) InternalData.DeleteDataValue(cont, 4, i);
		if (cont.mOrganizations.size() != len || positions.size() != len)
		{
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_ORGANIZATIONS, true);
		}
		
		//////////////////////////////////////////////////////////
		////////////////////// WEBSITES //////////////////////////
		//////////////////////////////////////////////////////////
		table = (TableLayout)dialog.findViewById(R.id.opt_contedit_websitestable);		
		positions = new ArrayList<Integer>();
		len = cont.mWebsites.size();
		// Single-row walk, as with phones and emails.
		for (int i = 1; i < table.getChildCount() - 1; i++)
		{
			row = (TableRow)table.getChildAt(i);			
			idx = (Integer)row.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				positions.add(idx);
				// existing value
				curVal = ((EditText)row.findViewById(R.id.opt_contedit_website_value)).getText().toString();
				int selType = ((Spinner)row.findViewById(R.id.opt_contedit_website_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)row.findViewById(R.id.opt_contedit_website_type)).getAdapter().getCount()) selType = 0;
				// Plain string comparison of the URL.
				if (!curVal.equals(cont.mWebsites.get(idx).mURL))
				{
					cont.mWebsites.get(idx).mURL = curVal;
					cont.mWebsites.get(idx).dirty = true;
					cont.dirtyOverall = true;
					cont.dirty.set(Contact.DIRTY_WEBSITES);
				}
				if (cont.mWebsites.get(idx).mType != selType)
				{
					cont.mWebsites.get(idx).mType = selType;
					cont.mWebsites.get(idx).dirty = true;
					cont.dirtyOverall = true;
					cont.dirty.set(Contact.DIRTY_WEBSITES);
				}
			}
			else // new value
			{
				BaseWebsite item = new BaseWebsite();
				item.dirty = true;
				item.mURL = ((EditText)row.findViewById(R.id.opt_contedit_website_value)).getText().toString();
				// A blank added website is dropped.
				if (item.mURL.length() == 0) continue;				
				int selType = ((Spinner)row.findViewById(R.id.opt_contedit_website_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)row.findViewById(R.id.opt_contedit_website_type)).getAdapter().getCount()) selType = 0;
				item.mType = selType;
				cont.mWebsites.add(item);
			}
		}
		for (int i = 0; i < len; i++)
			if (cont.mWebsites.get(i).deleted) positions.add(i);
		for (int i = len - 1; i >= 0; i--)
			if (!positions.contains(i)) InternalData.DeleteDataValue(cont, 6, i);
		if (cont.mWebsites.size() != len || positions.size() != len)
		{
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_WEBSITES, true);
		}
		
		//////////////////////////////////////////////////////////
		////////////////////// OTHER //////////////////////////
		//////////////////////////////////////////////////////////
		String note = ((EditText)dialog.findViewById(R.id.opt_contactedit_note)).getText().toString();
		String bDay = ((EditText)dialog.findViewById(R.id.opt_contactedit_birthday)).getText().toString();
		String anniv = ((EditText)dialog.findViewById(R.id.opt_contactedit_anniversary)).getText().toString();
		String nick = ((EditText)dialog.findViewById(R.id.opt_contactedit_nickname)).getText().toString();
		// Null stored and empty typed count as equal here, as with the name parts.
		if (!note.equals(cont.notes) && !(cont.notes == null && note.length() == 0))
		{
			cont.notes = note;
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_NOTES, true);
		}
		if (!bDay.equals(cont.mBirthday) && !(cont.mBirthday == null && bDay.length() == 0))
		{
			cont.mBirthday = bDay;
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_BIRTHDAY, true);
		}
		if (!anniv.equals(cont.mAnniversary) && !(cont.mAnniversary == null && anniv.length() == 0))
		{
			cont.mAnniversary = anniv;
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_ANNIVERSARY, true);
		}
		if (!nick.equals(cont.mNickname) && !(cont.mNickname == null && nick.length() == 0))
		{
			cont.mNickname = nick;
			cont.dirtyOverall = true;
			cont.dirty.set(Contact.DIRTY_NICKNAME, true);
		}
		
		// If RegenerateContactItem throws, the catch ignores it and the dismiss is skipped. The
		// editor then stays open while the contact already holds the changes.
		try
		{
			// Called only after every list and field has been written back.
			if (step != null) step.RegenerateContactItem(globalContId, groupId);
			if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
		}
		catch (Exception e){}
	}
	
	/**
	 * Makes the same comparisons as SaveChanges but returns at the first difference. The display
	 * name box is not compared, and any row tagged -1 counts as a change even when blank, though
	 * SaveChanges would drop it.
	 */
	private boolean HasChanged()
	{
		String curVal;
		int idx;
				
		// Name stuff
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_nametitlepre)).getText().toString();
		// Same null-equals-empty rule as SaveChanges uses for the prefix.
		if (!curVal.equals(cont.mNamePrefix) && !(cont.mNamePrefix == null && curVal.length() == 0)) return true;
		
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_namefirst)).getText().toString();
		if (!curVal.equals(cont.mFirstName) && !(cont.mFirstName == null && curVal.length() == 0)) return true;
		
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_namemiddle)).getText().toString();
		if (!curVal.equals(cont.mMiddleName) && !(cont.mMiddleName == null && curVal.length() == 0)) return true;
		
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_namelast)).getText().toString();
		if (!curVal.equals(cont.mLastName) && !(cont.mLastName == null && curVal.length() == 0)) return true;
		
		curVal = ((EditText)dialog.findViewById(R.id.opt_contedit_nametitlepost)).getText().toString();
		if (!curVal.equals(cont.mNameSuffix) && !(cont.mNameSuffix == null && curVal.length() == 0)) return true;

		//////////////////////////////////////////////////////////
		////////////////////// PHONES ////////////////////////////
		//////////////////////////////////////////////////////////
		TableLayout table = (TableLayout)dialog.findViewById(R.id.opt_contedit_phonestable);
		TableRow row;
		int len = cont.mPhones.size();
		int len2 = 0;
		// Same row bounds as SaveChanges: children 1 through count-2.
		for (int i = 1; i < table.getChildCount() - 1; i++)
		{
			row = (TableRow)table.getChildAt(i);			
			idx = (Integer)row.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				// len2 counts the surviving rows that refer to existing entries.
				len2++;
				// existing value
				curVal = ((EditText)row.findViewById(R.id.opt_contedit_phone_value)).getText().toString();
				int selType = ((Spinner)row.findViewById(R.id.opt_contedit_phone_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)row.findViewById(R.id.opt_contedit_phone_type)).getAdapter().getCount()) selType = 0; 
					
				// In type 9 the box holds numberSimpl, so that is the value compared.
				if (dialogType == 9)
				{
					if (!curVal.equals(cont.mPhones.get(idx).numberSimpl)) return true;
				}
				else
				{
					if (!curVal.equals(cont.mPhones.get(idx).number)) return true;
				}
				
				// The spinner position is mapped back to a stored type before comparing.
				if (cont.mPhones.get(idx).type != selType) return true;
			}
			else // new value
				return true;
		}
		// len counts every entry in mPhones, including ones flagged deleted that never got a row,
		// so those are counted into len2 here. len2 then differs from len when a row was removed.
		for (int i = 0; i < len; i++)
			if (cont.mPhones.get(i).deleted) len2++;
		// Example: 3 phones, one flagged deleted, and one row removed by the user. One surviving
		// row plus one deleted entry gives len2 2 against len 3, so this returns true.
		if (len2 != len) return true;
		
		//////////////////////////////////////////////////////////
		////////////////////// EMAILS ////////////////////////////
		//////////////////////////////////////////////////////////
		table = (TableLayout)dialog.findViewById(R.id.opt_contedit_emailstable);
		// len and len2 restart for the email table.
		len = cont.mEmails.size();
		len2 = 0;
		for (int i = 1; i < table.getChildCount() - 1; i++)
		{
			row = (TableRow)table.getChildAt(i);			
			idx = (Integer)row.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				len2++;
				// existing value
				curVal = ((EditText)row.findViewById(R.id.opt_contedit_email_value)).getText().toString();
				int selType = ((Spinner)row.findViewById(R.id.opt_contedit_email_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)row.findViewById(R.id.opt_contedit_email_type)).getAdapter().getCount()) selType = 0;

				// Plain string comparison with no null-equals-empty rule.
				if (!curVal.equals(cont.mEmails.get(idx).data)) return true;
				if (cont.mEmails.get(idx).type != selType)return true;
			}
			else // new value
				return true;
		}
		for (int i = 0; i < len; i++)
			if (cont.mEmails.get(i).deleted) len2++;
		// True when an email row was removed.
		if (len2 != len)return true;
		
		//////////////////////////////////////////////////////////
		////////////////////// ADDRESSES ////////////////////////////
		//////////////////////////////////////////////////////////
		LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.opt_contedit_addressestable);
		LinearLayout layoutRow, layoutRowDetails;
		len = cont.mAddresses.size();
		len2 = 0;
		// Paired walk by twos, as in SaveChanges.
		for (int i = 1; i < layout.getChildCount() - 1; i+=2)
		{
			layoutRow = (LinearLayout)layout.getChildAt(i);
			layoutRowDetails = (LinearLayout)layout.getChildAt(i+1);
			idx = (Integer)layoutRow.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				len2++;
				// existing value
				BaseAddress addr = new BaseAddress();
				addr.mStreet = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_street)).getText().toString();
				addr.mPOBox = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_pobox)).getText().toString();
				addr.mCity = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_city)).getText().toString();
				addr.mZip = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_zipcode)).getText().toString();
				addr.mCountry = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_country)).getText().toString();
				addr.mState = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_address_state)).getText().toString();
				int selType = ((Spinner)layoutRow.findViewById(R.id.opt_contedit_address_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)layoutRow.findViewById(R.id.opt_contedit_address_type)).getAdapter().getCount()) selType = 0;				
				// Compared through toFormatted of the rebuilt address, matching the save.
				if (!addr.toFormatted().equals(cont.mAddresses.get(idx).toFormatted())) return true;
				if (cont.mAddresses.get(idx).mType != selType) return true;
			}
			else // new value
				return true;
		}
		for (int i = 0; i < len; i++)
			if (cont.mAddresses.get(i).deleted) len2++;
		// True when an address pair was removed.
		if (len2 != len) return true;
		
		//////////////////////////////////////////////////////////
		////////////////////// ORGANIZATIONS ///////////////////////////
		//////////////////////////////////////////////////////////
		layout = (LinearLayout)dialog.findViewById(R.id.opt_contedit_organizationstable);
		len = cont.mOrganizations.size();
		len2 = 0;
		// Paired walk over the organization rows.
		for (int i = 1; i < layout.getChildCount() - 1; i+=2)
		{
			layoutRow = (LinearLayout)layout.getChildAt(i);
			layoutRowDetails = (LinearLayout)layout.getChildAt(i+1);
			idx = (Integer)layoutRow.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				len2++;
				// existing value
				BaseOrganization org = new BaseOrganization();
				org.company = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_company)).getText().toString();
				org.mDepartment = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_department)).getText().toString();
				org.mOfficeLocation = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_address)).getText().toString();
				org.person = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_position)).getText().toString();
				org.title = ((EditText)layoutRowDetails.findViewById(R.id.opt_contactedit_organization_title)).getText().toString();
				int selType = ((Spinner)layoutRow.findViewById(R.id.opt_contedit_organization_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)layoutRow.findViewById(R.id.opt_contedit_organization_type)).getAdapter().getCount()) selType = 0;				
				// The same formatted comparison that SaveChanges uses before replacing an entry.
				if (!org.toFormatted().equals(cont.mOrganizations.get(idx).toFormatted())) return true;
				if (cont.mOrganizations.get(idx).type != selType) return true;
			}
			else // new value
				return true;
		}
		for (int i = 0; i < len; i++)
			if (cont.mOrganizations.get(i).deleted) len2++;
		// True when an organization pair was removed.
		if (len2 != len) return true;
		
		//////////////////////////////////////////////////////////
		////////////////////// WEBSITES /////////////////////////////
		//////////////////////////////////////////////////////////
		table = (TableLayout)dialog.findViewById(R.id.opt_contedit_websitestable);
		len = cont.mWebsites.size();
		len2 = 0;
		// Single-row walk over the website rows.
		for (int i = 1; i < table.getChildCount() - 1; i++)
		{
			row = (TableRow)table.getChildAt(i);			
			idx = (Integer)row.getTag(R.string.opt_tagid_index);
			if (idx != -1)
			{
				len2++;
				// existing value
				curVal = ((EditText)row.findViewById(R.id.opt_contedit_website_value)).getText().toString();
				int selType = ((Spinner)row.findViewById(R.id.opt_contedit_website_type)).getSelectedItemPosition() + 1;
				if (selType == ((Spinner)row.findViewById(R.id.opt_contedit_website_type)).getAdapter().getCount()) selType = 0;

				if (!curVal.equals(cont.mWebsites.get(idx).mURL)) return true;
				if (cont.mWebsites.get(idx).mType != selType)return true;
			}
			else // new value
				return true;
		}
		for (int i = 0; i < len; i++)
			if (cont.mWebsites.get(i).deleted) len2++;
		// True when a website row was removed.
		if (len2 != len)return true;
		
		//////////////////////////////////////////////////////////
		////////////////////// OTHER //////////////////////////
		//////////////////////////////////////////////////////////
		String note = ((EditText)dialog.findViewById(R.id.opt_contactedit_note)).getText().toString();
		String bDay = ((EditText)dialog.findViewById(R.id.opt_contactedit_birthday)).getText().toString();
		String anniv = ((EditText)dialog.findViewById(R.id.opt_contactedit_anniversary)).getText().toString();
		String nick = ((EditText)dialog.findViewById(R.id.opt_contactedit_nickname)).getText().toString();
		// Uses the same null-equals-empty rule as the save for the four texts.
		if (!note.equals(cont.notes) && !(cont.notes == null && note.length() == 0)) return true;
		if (!bDay.equals(cont.mBirthday) && !(cont.mBirthday == null && bDay.length() == 0)) return true;
		if (!anniv.equals(cont.mAnniversary) && !(cont.mAnniversary == null && anniv.length() == 0)) return true;
		if (!nick.equals(cont.mNickname) && !(cont.mNickname == null && nick.length() == 0)) return true;
		
		// Every compared field and row matched, so HandleCancel closes the editor without asking.
		return false;
	}
}
