/*
 * Shows a full-screen dialog that edits one contact taken from a host item: the name parts, photo,
 * phones, emails, postal addresses, organizations, websites, note, dates and nickname. show()
 * fills the views from the contact, or from the host's suggested values when the source is
 * Suggested. It tags each entry row with the index of the list item it came from, or -1 for a row
 * added in the dialog. When the dialog is dismissed with OK, or without a button outside mode 2,
 * save() reads the rows back, writes changed values into the contact or the host, marks dropped
 * entries removed and reports through the callback. The static showing flag stops a second dialog
 * from opening until the first is dismissed, and a picked photo comes back through
 * onActivityResult().
 */
package app.contactedit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.optimizer.R;

import app.contact.Contact;
import app.contactdata.ChangeFlag;
import app.contactdata.ContactEmailItem;
import app.contactdata.ContactPhoto;
import app.contactdata.ContactValueItem;
import app.contactdata.Organization;
import app.contactdata.PostalAddress;
import app.contactdata.Website;
import app.contacts.ActivityResultListener;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.logging.DebugLog;
import app.steps.OptimizationStep;
import app.steps.OptimizationStep.ActionType;
import app.steps.WriteCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Implements ActivityResultListener so that pickPhoto() can register this dialog with the
 * optimizer as the receiver of the image picker result.
 */
@SuppressWarnings("deprecation")
public class ContactEditDialog implements ActivityResultListener {
	/**
	 * photo starts as the same object the contact holds. save() therefore sees no photo change
	 * unless removePhoto() or a picked image has replaced that reference.
	 */
	public ContactEditDialog(
		ContactItem host,
		int mode,
		OptimizationStep callback,
		ActionType source
	) {
		this.host = host;
		this.contact = host.getType();

		this.photo = host.getType().getPhoto();

		this.mode = mode;
		this.callback = callback;
		this.source = source;
	}

	/**
	 * Recomputes the display name after any edit of a name part; the other two callbacks stay
	 * empty because only the final text is used.
	 */
	private class NameWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) {
			ContactEditDialog.this.updateDisplayName();
		}
	}

	/**
	 * Two values that isEmpty2 judges empty count as equal, even when one is null. Otherwise an
	 * empty side or differing text counts as a change. For example, ("Ann", "Ann") gives false and
	 * ("Ann", "Anne") gives true.
	 */
	private boolean isChanged(String s1, String s2) {
		boolean e1 = CommonMethods.isEmpty2(s1);
		boolean e2 = CommonMethods.isEmpty2(s2);
		if (e1 && e2) return false;
		if (e1) return true;
		if (e2) return true;
		if (!s1.equals(s2)) return true;
		return false;
	}

	/**
	 * Maps a null Editable to an empty string, so callers can call length() and equals() on the
	 * result without null checks.
	 */
	private String textOf(Editable text) {
		if (text == null) return "";
		return text.toString();
	}

	/**
	 * Shows the thumbnail of the working photo. It falls back to the default person image both
	 * when there is no photo data and when decoding the thumbnail gives null. removePhoto() and
	 * onActivityResult() call it after changing photo.
	 */
	private void loadPhotoView() {
		ImageView photoView = (ImageView) dialog.findViewById(R.id.opt_contedit_picture);

		if (Contact.hasPhotoData(photo)) {
			Bitmap bitmap = Contact.loadThumbnail(photo);
			if (bitmap != null) {
				photoView.setImageBitmap(bitmap);
			} else {
				photoView.setImageResource(R.drawable.android_6_social_person);
			}
		} else {
			photoView.setImageResource(R.drawable.android_6_social_person);
		}
	}

	/**
	 * Rebuilds the display name from the five name fields and writes it into both the display name
	 * field and the title, so any edit of a part replaces a display name typed by hand. Parts are
	 * joined with a space, but the suffix is joined with a comma and space. An empty result shows
	 * the shared empty-text placeholder.
	 */
	private void updateDisplayName() {
		String prefix = textOf(namePrefixField.getText());
		String first = textOf(firstNameField.getText());
		String middle = textOf(middleNameField.getText());
		String last = textOf(lastNameField.getText());
		String suffix = textOf(nameSuffixField.getText());

		String result = "";
		result = CommonMethods.concatWithSeparator(result, prefix, " ");
		result = CommonMethods.concatWithSeparator(result, first, " ");
		result = CommonMethods.concatWithSeparator(result, middle, " ");
		result = CommonMethods.concatWithSeparator(result, last, " ");
		result = CommonMethods.concatWithSeparator(result, suffix, ", ");

		if (CommonMethods.isEmpty2(result)) {
			result = CommonMethods.getEmptyText();
		}

		displayNameField.setText(result);
		titleView.setText(result);
	}

	/**
	 * Tracks whether the name parts block is visible; the name icon flips it, and show() can
	 * preset it through its argument.
	 */
	boolean nameExpanded = false;
	/**
	 * Builds and shows the dialog and wires all listeners in one pass. It returns at once while
	 * another instance is showing. Fields are filled before the name watchers are attached. The
	 * add buttons and the row builders depend on source, which is fixed at construction.
	 */
	public void show(boolean nameExpandedArg) {
		// showing is static, so this check spans every instance; only the dismiss listener set at
		// the end of this method clears it.
		if (ContactEditDialog.showing) return;
		showing = true;

		// Helper.getOptimizer() supplies the Context for the dialog here, and also for the photo
		// menu, the picker launch and the error toast.
		final Context context = Helper.getOptimizer();
		dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialog.setContentView(R.layout.opt_dialog_contactedit);

		// The window takes the full width and wraps its content in height; FLAG_FULLSCREEN hides
		// the status bar while the dialog is shown.
		Window window = dialog.getWindow();
		if (window != null) {
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		if (window != null) {
			window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		}

		dialog.show();

		// Cancelable lets a back press close the dialog without a button, which leaves result at
		// None. The dismiss listener still saves in that case unless mode is 2.
		dialog.setCancelable(true);

		titleView = (TextView) dialog.findViewById(R.id.opt_contedit_titlename);

		displayNameField = (EditText) dialog.findViewById(R.id.opt_contedit_namedisplay);
		namePrefixField = (EditText) dialog.findViewById(R.id.opt_contedit_nametitlepre);
		firstNameField = (EditText) dialog.findViewById(R.id.opt_contedit_namefirst);
		middleNameField = (EditText) dialog.findViewById(R.id.opt_contedit_namemiddle);
		lastNameField = (EditText) dialog.findViewById(R.id.opt_contedit_namelast);
		nameSuffixField = (EditText) dialog.findViewById(R.id.opt_contedit_nametitlepost);

		// An empty account name is shown as the phone-memory label.
		String account = contact.getAccountName();
		if (CommonMethods.isEmpty2(account)) {
			account = context.getString(R.string.opt_text_phonememory);
		}
		((TextView)dialog.findViewById(R.id.opt_contedit_titleaccount)).setText(account);

		{
			// The display name and the title start from the contact's display name, or from the
			// host's suggested value for a Suggested source. They fall back to the empty-text
			// placeholder, while the name parts below fall back to an empty string.
			String fieldValue = pickValue((byte) 18, -1, contact.getDisplayName(), CommonMethods.getEmptyText());
			titleView.setText(fieldValue);
			displayNameField.setText(fieldValue);
		}
		{
			String fieldValue = pickValue((byte) 13, -1, contact.getNamePrefix(), "");
			namePrefixField.setText(fieldValue);
			// A read-only dialog still allows editing a part that already has a value; only empty
			// parts are disabled. readOnly is read here at show time, so it must be set before
			// show().
			namePrefixField.setEnabled(!readOnly || !CommonMethods.isEmpty2(fieldValue));
		}
		{
			String fieldValue = pickValue((byte) 16, -1, contact.getFirstName(), "");
			firstNameField.setText(fieldValue);
			firstNameField.setEnabled(!readOnly || !CommonMethods.isEmpty2(fieldValue));
		}
		{
			String fieldValue = pickValue((byte) 15, -1, contact.getMiddleName(), "");
			middleNameField.setText(fieldValue);
			middleNameField.setEnabled(!readOnly || !CommonMethods.isEmpty2(fieldValue));
		}
		{
			String fieldValue = pickValue((byte) 17, -1, contact.getLastName(), "");
			lastNameField.setText(fieldValue);
			lastNameField.setEnabled(!readOnly || !CommonMethods.isEmpty2(fieldValue));
		}
		{
			String fieldValue = pickValue((byte) 14, -1, contact.getNameSuffix(), "");
			nameSuffixField.setText(fieldValue);
			nameSuffixField.setEnabled(!readOnly || !CommonMethods.isEmpty2(fieldValue));
		}

		// Toggles the name parts block and swaps the icon between collapse and expand;
		// nameExpanded carries the state from one click to the next.
		ImageView nameBtn = (ImageView) dialog.findViewById(R.id.opt_cediticon_name);
		nameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!nameExpanded) {
					((ImageView) v).setImageDrawable(v.getResources().getDrawable(R.drawable.android_1_navigation_collapse));
					nameExpanded = true;
					dialog.findViewById(R.id.opt_contedit_nameblock).setVisibility(View.VISIBLE);
				} else {
					((ImageView) v).setImageDrawable(v.getResources().getDrawable(R.drawable.android_1_navigation_expand));
					nameExpanded = false;
					dialog.findViewById(R.id.opt_contedit_nameblock).setVisibility(View.GONE);
				}
			}
		});
		// Opens the block up front with the same icon and flag the click handler sets, so the
		// first click then collapses it.
		if (nameExpandedArg) {
			nameBtn.setImageDrawable(nameBtn.getResources().getDrawable(R.drawable.android_1_navigation_collapse));
			nameExpanded = true;
			dialog.findViewById(R.id.opt_contedit_nameblock).setVisibility(View.VISIBLE);
		}

		// The watcher is attached only after every field has been filled. Attaching it earlier
		// would let the initial setText calls rebuild the display name from the parts and
		// overwrite the contact's stored display name.
		NameWatcher watcher = new NameWatcher();
		namePrefixField.addTextChangedListener(watcher);
		firstNameField.addTextChangedListener(watcher);
		middleNameField.addTextChangedListener(watcher);
		lastNameField.addTextChangedListener(watcher);
		nameSuffixField.addTextChangedListener(watcher);

		// The photo view doubles as the button that opens the add or add/remove menu.
		final ImageView picture = (ImageView) dialog.findViewById(R.id.opt_contedit_picture);
		loadPhotoView();
		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoMenu(picture);
			}
		});

		// ---------------------------------------------------------------------
		// Phones

		final TableLayout phonestable = (TableLayout) dialog.findViewById(R.id.opt_contedit_phonestable);
		// A phone gets a row only if it is not flagged deleted. With a Suggested source, it also
		// needs the host to hold a value for that index.
		boolean addedPhone = false;
		for (int i = 0; i < contact.getPhones().size(); ++i) {
			ContactValueItem phone = contact.getPhones().get(i);
			if (phone.deleted) continue;
			if (!shouldShow((byte) 0, i)) continue;

			String fieldValue = pickValue((byte) 0, i, phone.value, "");
			// The list index i is stored in the row's tag; save() uses it to map the row back onto
			// contact.getPhones().
			addPhoneRow(fieldValue, phone.type, phonestable, i);
			addedPhone = true;
		}
		// Adding rows is offered only for an Original source, and those new rows carry index -1.
		// For any other source, a section with no rows is hidden entirely.
		if (source == ActionType.Original) {
			View addPhoneButton = phonestable.findViewById(R.id.opt_style_conteditaddphone);
			addPhoneButton.setVisibility(View.VISIBLE);
			addPhoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addPhoneRow("", 1, phonestable, -1);
				}
			});
		} else {
			if (!addedPhone) {
				phonestable.setVisibility(View.GONE);
			}
		}

		// ---------------------------------------------------------------------
		// Emails

		final TableLayout emailstable = (TableLayout) dialog.findViewById(R.id.opt_contedit_emailstable);
		// Same pattern as the phones: deleted entries are skipped, Suggested shows only fields the
		// host holds, and the list index tags each row.
		boolean addedEmail = false;
		for (int i = 0; i < contact.getEmails().size(); ++i) {
			ContactEmailItem email = contact.getEmails().get(i);
			if (email.deleted) continue;
			if (!shouldShow((byte) 1, i)) continue;

			String element = pickValue((byte) 1, i, email.address, "");
			addEmailRow(element, email.type, emailstable, i);
			addedEmail = true;
		}
		if (source == ActionType.Original) {
			View addButton = emailstable.findViewById(R.id.opt_style_conteditaddemail);
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addEmailRow("", 1, emailstable, -1);
				}
			});
		} else {
			if (!addedEmail) {
				emailstable.setVisibility(View.GONE);
			}
		}

		// ---------------------------------------------------------------------
		// Addresses

		final LinearLayout addressestable = (LinearLayout) dialog.findViewById(R.id.opt_contedit_addressestable);
		// Each address adds two views, a summary row and a detail row. Existing entries start
		// collapsed.
		boolean addedAddress = false;
		for (int index = 0; index < contact.getAddresses().size(); ++index) {
			PostalAddress elem = contact.getAddresses().get(index);
			if (elem.deleted) continue;
			if (!shouldShow((byte) 2, index)) continue;

			addAddressRow(elem, addressestable, index, true);
			addedAddress = true;
		}
		if (source == ActionType.Original) {
			View addButton = addressestable.findViewById(R.id.opt_style_conteditaddaddress);
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A fresh PostalAddress is passed with existing set to false, so
					// addAddressRow() forces its type to 1 and opens its details.
					addAddressRow(new PostalAddress(), addressestable, -1, false);
				}
			});
		} else {
			if (!addedAddress) {
				addressestable.setVisibility(View.GONE);
			}
		}

		// ---------------------------------------------------------------------
		// Organizations

		final LinearLayout organizationstable = (LinearLayout) dialog.findViewById(R.id.opt_contedit_organizationstable);
		// Organizations use the same two-view layout as addresses, filtered by the same deleted
		// and shouldShow() checks.
		boolean addedOrganization = false;
		for (int index = 0; index < contact.getOrganizations().size(); ++index) {
			Organization elem = contact.getOrganizations().get(index);
			if (elem.deleted) continue;
			if (!shouldShow((byte) 4, index)) continue;
			addOrganizationRow(elem, organizationstable, index, true);
			addedOrganization = true;
		}
		if (source == ActionType.Original) {
			View addButton = organizationstable.findViewById(R.id.opt_style_conteditaddorganization);
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addOrganizationRow(new Organization(), organizationstable, -1, false);
				}
			});
		} else {
			if (!addedOrganization) {
				organizationstable.setVisibility(View.GONE);
			}
		}

		// ---------------------------------------------------------------------
		// Websites

		final TableLayout websitestable = (TableLayout) dialog.findViewById(R.id.opt_contedit_websitestable);
		// Websites follow the single-row pattern of phones and emails, with the list index stored
		// in each row's tag.
		boolean addedWebsite = false;
		for (int i = 0; i < contact.getWebsites().size(); ++i) {
			if (contact.getWebsites().get(i).deleted) continue;
			if (!shouldShow((byte) 6, i)) continue;

			String fieldValue = pickValue((byte) 6, i, contact.getWebsites().get(i).value, "");
			addWebsiteRow(fieldValue, contact.getWebsites().get(i).type, websitestable, i);
			addedWebsite = true;
		}
		if (source == ActionType.Original) {
			View addWebsiteButton = websitestable.findViewById(R.id.opt_style_conteditaddwebsite);
			addWebsiteButton.setVisibility(View.VISIBLE);
			addWebsiteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addWebsiteRow("", 1, websitestable, -1);
				}
			});
		} else {
			if (!addedWebsite) {
				websitestable.setVisibility(View.GONE);
			}
		}

		((EditText)dialog.findViewById(R.id.opt_contactedit_note)).setText(pickValue((byte) 12, -1, contact.getNote(), ""));

		((EditText)dialog.findViewById(R.id.opt_contactedit_anniversary)).setText(pickValue((byte) 9, -1, contact.getAnniversary(), ""));
		((EditText)dialog.findViewById(R.id.opt_contactedit_birthday)).setText(pickValue((byte) 10, -1, contact.getBirthday(), ""));
		((EditText)dialog.findViewById(R.id.opt_contactedit_nickname)).setText(pickValue((byte) 11, -1, contact.getNickname(), ""));

		// Each button only records the outcome and dismisses. The save happens in the dismiss
		// listener, so buttons and back press share one path. Once finished is set, taps are
		// ignored and result can no longer change.
		dialog.findViewById(R.id.opt_dialog_contactedit_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (finished) return;

				result = Result.Cancel;
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.opt_dialog_contactedit_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (finished) return;

				result = Result.Accept;
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finished = true;
				// Accept always saves and Cancel never does. A dismissal without a button leaves
				// result at None, which saves in every mode except 2. For example, a back press
				// saves in mode 1 and discards in mode 2.
				if (result == Result.Accept || (result == Result.None && mode != 2)) {
					save();
				}
				ContactEditDialog.showing = false;
			}
		});
	}

	/**
	 * Static, so one flag is shared by every ContactEditDialog; it is true from show() until the
	 * dismiss listener runs.
	 */
	public static boolean showing;
	TextView titleView;

	EditText displayNameField;
	EditText namePrefixField;
	EditText firstNameField;
	EditText middleNameField;
	EditText lastNameField;
	EditText nameSuffixField;

	/**
	 * When true, empty name parts are disabled at show time. save() then records the display name
	 * through host.addField() instead of writing it into the contact, unless the host already
	 * holds it as a suggested field.
	 */
	public boolean readOnly = false;

	/**
	 * Supplies the contact and, for a Suggested source, the per-field values that pickValue()
	 * reads and save() writes back.
	 */
	ContactItem host;
	Contact contact;
	Dialog dialog;

	/**
	 * Compared only against 2. Mode 2 skips saving on a dismissal without a button and makes
	 * save() end with WriteCallback.onWrite() instead of onSaved() or an adapter refresh.
	 */
	int mode;
	/**
	 * In mode 2 this is cast to WriteCallback; in other modes it may be null, and onSaved() is
	 * then skipped.
	 */
	OptimizationStep callback;
	/**
	 * Original enables the add and delete controls and the removal pass in save(). Suggested hides
	 * the delete buttons, locks the type spinners and routes suggested values through the host.
	 */
	OptimizationStep.ActionType source;

	/**
	 * Values stored under opt_tagid_type on the summary view (kindNew) and the detail view
	 * (kindExisting) of address and organization entries.
	 */
	final int kindNew = 1;
	final int kindExisting = 2;

	/**
	 * Working photo for this dialog; null means no photo, which also selects the add-only menu.
	 */
	ContactPhoto photo;
	/**
	 * Set by the OK and Cancel buttons; it stays None when the dialog is closed any other way.
	 */
	Result result = Result.None;
	/**
	 * Set in the dismiss listener; the button handlers ignore clicks once it is true.
	 */
	boolean finished = false;

	enum Result {
		None,
		Accept,
		Cancel
	}

	/**
	 * Inflates one phone row, fills its value and type, and inserts it just before the table's
	 * last child. Entry rows thus stay between the first child and that last child, which is the
	 * range save() walks.
	 */
	private void addPhoneRow(String value, int type, final TableLayout parent, int index) {
		final TableRow addRow = (TableRow) InternalData.inflater.inflate(R.layout.opt_dialog_contactedit_phonerow, null);
		addRow.setTag(R.string.opt_tagid_index, index);

		EditText editorValue = (EditText) addRow.findViewById(R.id.opt_contedit_phone_value);

		editorValue.setText(value);

		Spinner typeSpinner = (Spinner) addRow.findViewById(R.id.opt_contedit_phone_type);
		// Type 0 maps to the last spinner item, type t to position t-1, and a type past the list
		// to the last item. save() reverses this with position+1, turning the last position back
		// into 0. With 5 items: type 0 → position 4 → saved as 0; type 3 → position 2 → saved as
		// 3; type 9 → position 4 → saved as 0.
		if (type == 0) {
			typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
		} else {
			if (type - 1 < typeSpinner.getAdapter().getCount()) {
				typeSpinner.setSelection(type - 1);
			} else {
				typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
			}
		}

		// A Suggested row keeps its value editable but cannot be deleted or retyped.
		if (source == ActionType.Suggested) {
			((ImageView) addRow.findViewById(R.id.opt_contedit_phone_delete)).setVisibility(View.GONE);
			addRow.findViewById(R.id.opt_contedit_phone_type).setEnabled(false);
			addRow.findViewById(R.id.opt_contedit_phone_type).setFocusable(false);
		} else {
			((ImageView) addRow.findViewById(R.id.opt_contedit_phone_delete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the row leaves its index out of the set save() collects, and that
					// is how a deletion reaches the removal pass.
					parent.removeView(addRow);
				}
			});
		}

		parent.addView(addRow, parent.getChildCount() - 1);
	}

	/**
	 * Same as addPhoneRow() for the email row layout, with the same type mapping and the same
	 * insertion just before the last child.
	 */
	private void addEmailRow(String value, int type, final TableLayout parent, int index) {
		final TableRow addRow = (TableRow) InternalData.inflater.inflate(R.layout.opt_dialog_contactedit_emailrow, null);
		addRow.setTag(R.string.opt_tagid_index, index);

		EditText editorValue = (EditText) addRow.findViewById(R.id.opt_contedit_email_value);

		editorValue.setText(value);

		Spinner typeSpinner = (Spinner) addRow.findViewById(R.id.opt_contedit_email_type);
		if (type == 0) {
			typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
		} else {
			if (type - 1 < typeSpinner.getAdapter().getCount()) {
				typeSpinner.setSelection(type - 1);
			} else {
				typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
			}
		}

		if (source == ActionType.Suggested) {
			((ImageView) addRow.findViewById(R.id.opt_contedit_email_delete)).setVisibility(View.GONE);
			addRow.findViewById(R.id.opt_contedit_email_type).setEnabled(false);
			addRow.findViewById(R.id.opt_contedit_email_type).setFocusable(false);
		} else {
			((ImageView) addRow.findViewById(R.id.opt_contedit_email_delete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parent.removeView(addRow);
				}
			});
		}

		parent.addView(addRow, parent.getChildCount() - 1);
	}

	/**
	 * Builds the summary row and the detail row for one address and inserts them as an adjacent
	 * pair before the last child. Starting from [first, last], the summary goes to index 1 and the
	 * detail to index 2, giving [first, summary, detail, last]. save() relies on this by reading
	 * children i and i+1 in steps of 2.
	 */
	private void addAddressRow(PostalAddress address, final LinearLayout parent, final int index, boolean existing) {
		// A new entry gets type 1, which the spinner shows at position 0.
		if (!existing) address.type = 1;

		final LinearLayout addRow = (LinearLayout) InternalData.inflater.inflate(R.layout.opt_dialog_contactedit_addressrow, null);
		final LinearLayout addRowEx = (LinearLayout) InternalData.inflater.inflate(R.layout.opt_dialog_contactedit_addressrowdetails, null);

		addRow.setTag(R.string.opt_tagid_index, index);
		addRow.setTag(R.string.opt_tagid_type, kindNew);

		addRowEx.setTag(R.string.opt_tagid_index, index);
		addRowEx.setTag(R.string.opt_tagid_type, kindExisting);
		addRowEx.setTag(R.string.opt_tagid_expanded, !existing);
		if (existing) {
			addRowEx.setVisibility(View.GONE);
		} else {
			addRowEx.setVisibility(View.VISIBLE);
			ImageView expand = (ImageView) addRow.findViewById(R.id.opt_contedit_addressexpand);
			expand.setImageDrawable(addRow.getResources().getDrawable(R.drawable.android_1_navigation_collapse));
		}

		((EditText) addRow.findViewById(R.id.opt_contedit_address_value)).setText(address.formatAddress());
		((EditText) addRow.findViewById(R.id.opt_contedit_address_value)).setKeyListener(null);

		// Same type-to-position mapping as the phone rows.
		Spinner typeSpinner = (Spinner) addRow.findViewById(R.id.opt_contedit_address_type);
		if (address.type == 0) {
			typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
		} else {
			if (address.type - 1 < typeSpinner.getAdapter().getCount()) {
				typeSpinner.setSelection(address.type - 1);
			} else {
				typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
			}
		}

		// Only non-empty parts are written into the detail fields; the others stay as inflated.
		if (!CommonMethods.isEmpty2(address.getStreet())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_street)).setText(address.getStreet());
		}
		if (!CommonMethods.isEmpty2(address.getPoBox())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_pobox)).setText(address.getPoBox());
		}
		if (!CommonMethods.isEmpty2(address.getNeighborhood())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_neighborhood)).setText(address.getNeighborhood());
		}
		if (!CommonMethods.isEmpty2(address.getCity())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_city)).setText(address.getCity());
		}
		if (!CommonMethods.isEmpty2(address.getState())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_state)).setText(address.getState());
		}
		if (!CommonMethods.isEmpty2(address.getZipCode())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_zipcode)).setText(address.getZipCode());
		}
		if (!CommonMethods.isEmpty2(address.getCountry())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_country)).setText(address.getCountry());
		}

		// Suggested entries get no delete button and a fixed type.
		if (source == ActionType.Suggested) {
			((ImageView) addRow.findViewById(R.id.opt_contedit_addressdelete)).setVisibility(View.GONE);
			addRow.findViewById(R.id.opt_contedit_address_type).setEnabled(false);
			addRow.findViewById(R.id.opt_contedit_address_type).setFocusable(false);
		} else {
			((ImageView) addRow.findViewById(R.id.opt_contedit_addressdelete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both views of the pair are removed together, which keeps the summary/detail
					// alternation that save() steps through.
					parent.removeView(addRow);
					parent.removeView(addRowEx);
				}
			});
		}
		((ImageView) addRow.findViewById(R.id.opt_contedit_addressexpand)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The expanded state lives in the detail row's tag. addAddressRow() sets it true
				// only for a new entry, whose details start visible.
				if (((Boolean) addRowEx.getTag(R.string.opt_tagid_expanded))) {
					addRowEx.setVisibility(View.GONE);
					addRowEx.setTag(R.string.opt_tagid_expanded, false);
					((ImageView) v).setImageDrawable(v.getResources().getDrawable(R.drawable.android_1_navigation_expand));

					// Collapsing rebuilds a PostalAddress from the detail fields only to refresh
					// the summary, which the user cannot type into. The contact itself is not
					// touched until save().
					PostalAddress address = new PostalAddress();
					address.setStreet(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_street)).getText()));
					address.setPoBox(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_pobox)).getText()));
					address.setNeighborhood(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_neighborhood)).getText()));
					address.setCity(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_city)).getText()));
					address.setState(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_state)).getText()));
					address.setZipCode(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_zipcode)).getText()));
					address.setCountry(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_address_country)).getText()));

					((EditText) addRow.findViewById(R.id.opt_contedit_address_value)).setText(address.formatAddress());
				} else {
					addRowEx.setVisibility(View.VISIBLE);
					addRowEx.setTag(R.string.opt_tagid_expanded, true);
					((ImageView) v).setImageDrawable(v.getResources().getDrawable(R.drawable.android_1_navigation_collapse));
				}
			}
		});
		// Summary first, then detail: each addView targets the current last-but-one slot, so the
		// two views end up adjacent and in this order.
		parent.addView(addRow, parent.getChildCount() - 1);
		parent.addView(addRowEx, parent.getChildCount() - 1);
	}

	/**
	 * Same two-view layout, pairing and expand behaviour as addAddressRow(), for an Organization;
	 * the summary shows getName() and cannot be typed into.
	 */
	private void addOrganizationRow(Organization organization, final LinearLayout parent, final int index, boolean existing) {
		if (!existing) organization.type = 1;

		final LinearLayout addRow = (LinearLayout) InternalData.inflater.inflate(R.layout.opt_dialog_contactedit_organizationrow, null);
		final LinearLayout addRowEx = (LinearLayout) InternalData.inflater.inflate(R.layout.opt_dialog_contactedit_organizationrowdetails, null);

		addRow.setTag(R.string.opt_tagid_index, index);
		addRow.setTag(R.string.opt_tagid_type, kindNew);

		addRowEx.setTag(R.string.opt_tagid_index, index);
		addRowEx.setTag(R.string.opt_tagid_type, kindExisting);
		addRowEx.setTag(R.string.opt_tagid_expanded, !existing);
		if (existing) {
			addRowEx.setVisibility(View.GONE);
		} else {
			addRowEx.setVisibility(View.VISIBLE);
			ImageView expand = (ImageView) addRow.findViewById(R.id.opt_contedit_organizationexpand);
			expand.setImageDrawable(addRow.getResources().getDrawable(R.drawable.android_1_navigation_collapse));
		}

		((EditText) addRow.findViewById(R.id.opt_contedit_organization_value)).setText(organization.getName());
		((EditText) addRow.findViewById(R.id.opt_contedit_organization_value)).setKeyListener(null);

		Spinner typeSpinner = (Spinner) addRow.findViewById(R.id.opt_contedit_organization_type);
		if (organization.type == 0) {
			typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
		} else {
			if (organization.type - 1 < typeSpinner.getAdapter().getCount()) {
				typeSpinner.setSelection(organization.type - 1);
			} else {
				typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
			}
		}

		if (!CommonMethods.isEmpty2(organization.getCompany())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_company)).setText(organization.getCompany());
		}
		if (!CommonMethods.isEmpty2(organization.getTitle())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_title)).setText(organization.getTitle());
		}
		if (!CommonMethods.isEmpty2(organization.getDepartment())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_department)).setText(organization.getDepartment());
		}
		if (!CommonMethods.isEmpty2(organization.getPosition())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_position)).setText(organization.getPosition());
		}
		if (!CommonMethods.isEmpty2(organization.getAddress())) {
			((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_address)).setText(organization.getAddress());
		}

		if (source == ActionType.Suggested) {
			((ImageView) addRow.findViewById(R.id.opt_contedit_organizationdelete)).setVisibility(View.GONE);
			addRow.findViewById(R.id.opt_contedit_organization_type).setEnabled(false);
			addRow.findViewById(R.id.opt_contedit_organization_type).setFocusable(false);
		} else {
			((ImageView) addRow.findViewById(R.id.opt_contedit_organizationdelete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parent.removeView(addRow);
					parent.removeView(addRowEx);
				}
			});
		}
		((ImageView) addRow.findViewById(R.id.opt_contedit_organizationexpand)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((Boolean) addRowEx.getTag(R.string.opt_tagid_expanded))) {
					addRowEx.setVisibility(View.GONE);
					addRowEx.setTag(R.string.opt_tagid_expanded, false);
					((ImageView) v).setImageDrawable(v.getResources().getDrawable(R.drawable.android_1_navigation_expand));

					// On collapse, the summary text is recomputed through getName() of an
					// Organization built from the detail fields; the contact is unchanged until
					// save().
					Organization organization = new Organization();
					organization.setCompany(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_company)).getText()));
					organization.setDepartment(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_department)).getText()));
					organization.setAddress(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_address)).getText()));
					organization.setPosition(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_position)).getText()));
					organization.setTitle(textOf(((EditText) addRowEx.findViewById(R.id.opt_contactedit_organization_title)).getText()));

					((EditText) addRow.findViewById(R.id.opt_contedit_organization_value)).setText(organization.getName());
				} else {
					addRowEx.setVisibility(View.VISIBLE);
					addRowEx.setTag(R.string.opt_tagid_expanded, true);
					((ImageView) v).setImageDrawable(v.getResources().getDrawable(R.drawable.android_1_navigation_collapse));
				}
			}
		});
		parent.addView(addRow, parent.getChildCount() - 1);
		parent.addView(addRowEx, parent.getChildCount() - 1);
	}

	/**
	 * Same as addPhoneRow() for the website row layout.
	 */
	private void addWebsiteRow(String value, int type, final TableLayout parent, int index) {
		final TableRow addRow = (TableRow) InternalData.inflater.inflate(R.layout.opt_dialog_contactedit_websiterow, null);
		addRow.setTag(R.string.opt_tagid_index, index);

		EditText editorValue = (EditText) addRow.findViewById(R.id.opt_contedit_website_value);

		editorValue.setText(value);

		Spinner typeSpinner = (Spinner) addRow.findViewById(R.id.opt_contedit_website_type);
		if (type == 0) {
			typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
		} else {
			if (type - 1 < typeSpinner.getAdapter().getCount()) {
				typeSpinner.setSelection(type - 1);
			} else {
				typeSpinner.setSelection(typeSpinner.getAdapter().getCount() - 1);
			}
		}

		if (source == ActionType.Suggested) {
			((ImageView) addRow.findViewById(R.id.opt_contedit_website_delete)).setVisibility(View.GONE);
			addRow.findViewById(R.id.opt_contedit_website_type).setEnabled(false);
			addRow.findViewById(R.id.opt_contedit_website_type).setFocusable(false);
		} else {
			((ImageView) addRow.findViewById(R.id.opt_contedit_website_delete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parent.removeView(addRow);
				}
			});
		}
		parent.addView(addRow, parent.getChildCount() - 1);
	}

	/**
	 * True only for a Suggested source when the host holds a value for this field code and group.
	 * save() then writes the edited value back to the host instead of the contact.
	 */
	private boolean isSuggestedField(byte fieldType, int group) {
		if (source == ActionType.Suggested && host.hasField(fieldType, group)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks the shown text. A Suggested source that holds the field gives the host's value;
	 * otherwise the contact's value is used if non-empty, and the default if not. Group -1 is used
	 * for single-valued fields and a list index for list entries.
	 */
	private String pickValue(byte fieldType, int group, String originalValue, String defaultValue) {
		if (source == ActionType.Suggested && host.hasField(fieldType, group)) {
			return host.getFieldValue(fieldType, group);
		} else if (!CommonMethods.isEmpty2(originalValue)) {
			return originalValue;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Every entry is shown unless the source is Suggested; then only entries the host holds a
	 * value for appear.
	 */
	private boolean shouldShow(byte fieldType, int group) {
		if (source != ActionType.Suggested) {
			return true;
		} else {
			return host.hasField(fieldType, group);
		}
	}

	/**
	 * Clears only the working copy; the contact's photo changes in save(), where this null differs
	 * from the stored reference.
	 */
	private void removePhoto() {
		photo = null;
		loadPhotoView();
	}

	/**
	 * The add-only menu is used when there is no photo and the add-and-remove menu otherwise; the
	 * listener set above handles both items.
	 */
	private void showPhotoMenu(ImageView photoView) {
		PopupMenu popupMenu = new PopupMenu(Helper.getOptimizer(), photoView);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.opt_menu_contdialog_photo_add:
					pickPhoto();
					return true;
				case R.id.opt_menu_contdialog_photo_remove:
					removePhoto();
					return true;
				default:
					return false;
				}
			}
		});
		if (photo == null) {
			popupMenu.getMenuInflater().inflate(R.menu.opt_contdialog_photo_add, popupMenu.getMenu());
		} else {
			popupMenu.getMenuInflater().inflate(R.menu.opt_contdialog_photo_addremove, popupMenu.getMenu());
		}
		popupMenu.show();
	}

	/**
	 * Registers this dialog as the optimizer's result handler before launching, because the image
	 * comes back later through onActivityResult().
	 */
	private void pickPhoto() {
		Helper.getOptimizer().activityResultHandler = this;

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// Opens a chooser for any image type; this request code must match the one tested in
		// onActivityResult().
		Helper.getOptimizer().startActivityForResult(
			Intent.createChooser(
				intent,
				Helper.getString(R.string.opt_menu_contdialog_photo_selectphoto)
			),
			11112
		);
	}

	/**
	 * Scales both sides by the same ratio, taken from the longer side. For example, 1200x800 with
	 * a target of 300 gives a ratio of 0.25 and a 300x200 result. Smaller images are enlarged the
	 * same way. The source bitmap is recycled unless it is itself returned, so callers must use
	 * only the returned bitmap afterwards.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapOriginal, int newWidth, int newHeight) {

		int width = bitmapOriginal.getWidth();
		int height = bitmapOriginal.getHeight();

		float ratio;
		// Only one target is used: newWidth for landscape or square images, newHeight for portrait
		// ones.
		if (width >= height) ratio = (float) newWidth / width;
		else ratio = (float) newHeight / height;

		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOriginal, 0, 0, width, height, matrix, false);
		if (resizedBitmap != bitmapOriginal) bitmapOriginal.recycle();

		return resizedBitmap;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for any other request code, reporting the result as not handled. For this
		// code it returns true even when the pick was cancelled or brought no data.
		if (requestCode == 11112) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();
					if (DebugLog.enabled) {
						DebugLog.logAtLevel("ContactDialog", "prsp_10", uri.toString(), 2);
					}
					try {
						// Loads the full image, scales its longer side to the maximum photo
						// dimension and stores it as a JPEG at quality 75 in a new ContactPhoto.
						// photo is assigned only after compression, so a failure keeps the
						// previous working photo and shows a toast.
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(Helper.getContentResolver(), uri);
						int dimension = CommonMethods.getMaxPhotoDimension(Helper.getOptimizer());

						bitmap = scaleBitmap(bitmap, dimension, dimension);

						ByteArrayOutputStream blob = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 75, blob);

						photo = new ContactPhoto();
						photo.data = blob.toByteArray();
					} catch (Exception ex) {
						if (DebugLog.enabled) {
							DebugLog.logMessage("ContactDialog", "prsp_20", DebugLog.formatException(ex));
						}
						Toast.makeText(Helper.getOptimizer(), Helper.getString(R.string.opt_menu_contdialog_photo_selectphotoerror), Toast.LENGTH_LONG).show();
					}
					// Refreshes the view after both success and failure.
					loadPhotoView();
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Applies each section from the views. Fields the host holds as suggestions go to the host.
	 * Other changed values go into the contact, with dirty set and that section's ChangeFlag. List
	 * sections match rows to entries through the index tag and append non-empty new rows; only for
	 * an Original source do they also mark entries with no remaining row as removed. The method
	 * ends by notifying the callback or refreshing the change tracker.
	 */
	private void save() {
		// ---------------------------------------------------------------------
		// name

		String namePrefix = textOf(namePrefixField.getText());
		String first = textOf(firstNameField.getText());
		String middle = textOf(middleNameField.getText());
		String last = textOf(lastNameField.getText());
		String nameSuffix = textOf(nameSuffixField.getText());
		String fullname = textOf(displayNameField.getText());

		// Each name part goes to the host when suggested; otherwise only a real change, as judged
		// by isChanged(), touches the contact.
		if (isSuggestedField((byte) 13, -1)) {
			host.setFieldValue((byte) 13, -1, namePrefix);
		} else if (isChanged(namePrefix, contact.getNamePrefix())) {
			contact.setNamePrefix(namePrefix);
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.NAME_PREFIX);
		}

		if (isSuggestedField((byte) 16, -1)) {
			host.setFieldValue((byte) 16, -1, first);
		} else if (isChanged(first, contact.getFirstName())) {
			contact.setFirstName(first);
			// First, middle, last and display names also store a normalized form; the prefix and
			// suffix do not.
			contact.setFirstNameAlt(Helper.normalizeName(first));
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.FIRST_NAME);
		}

		if (isSuggestedField((byte) 15, -1)) {
			host.setFieldValue((byte) 15, -1, middle);
		} else if (isChanged(middle, contact.getMiddleName())) {
			contact.setMiddleName(middle);
			contact.setMiddleNameAlt(Helper.normalizeName(middle));
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.MIDDLE_NAME);
		}

		if (isSuggestedField((byte) 17, -1)) {
			host.setFieldValue((byte) 17, -1, last);
		} else if (isChanged(last, contact.getLastName())) {
			contact.setLastName(last);
			contact.setLastNameAlt(Helper.normalizeName(last));
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.LAST_NAME);
		}

		if (isSuggestedField((byte) 14, -1)) {
			host.setFieldValue((byte) 14, -1, nameSuffix);
		} else if (isChanged(nameSuffix, contact.getNameSuffix())) {
			contact.setNameSuffix(nameSuffix);
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.NAME_SUFFIX);
		}

		// The display name has an extra read-only case: instead of changing the contact, the
		// edited text is added to the host as a field.
		if (isSuggestedField((byte) 18, -1)) {
			host.setFieldValue((byte) 18, -1, fullname);
		} else if (readOnly) {
			host.addField((byte) 18, -1, fullname);
		} else if (isChanged(fullname, contact.getDisplayName())) {
			contact.setDisplayName(fullname);
			contact.setDisplayNameAlt(Helper.normalizeName(fullname));
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.DISPLAY_NAME);
		}

		// ---------------------------------------------------------------------
		// phones

		TableLayout phonestable = (TableLayout) dialog.findViewById(R.id.opt_contedit_phonestable);
		ArrayList<Integer> newPhonesIndex = new ArrayList<Integer>();
		// Captured before new rows are appended by addPhone. New entries get indices at or
		// above this count, so the removal pass below only ever touches entries that existed when
		// the dialog opened.
		final int oldPhoneCount = contact.getPhones().size();

		// Child 0 and the last child are skipped; the entry rows sit between them, where
		// addPhoneRow() placed them.
		for (int i = 1; i < phonestable.getChildCount() - 1; ++i) {
			TableRow row = (TableRow) phonestable.getChildAt(i);
			String value = textOf(((EditText) row.findViewById(R.id.opt_contedit_phone_value)).getText());

			// Rows from existing entries carry their list index, and rows added in the dialog
			// carry -1.
			int index = ((Integer) row.getTag(R.string.opt_tagid_index)).intValue();

			if (index != -1) {
				// existing phone number.
				// update if nessesary.

				newPhonesIndex.add(index);
				// Undoes the type mapping of addPhoneRow(): position+1, with the last position
				// mapping back to 0.
				int type = ((Spinner) row.findViewById(R.id.opt_contedit_phone_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) row.findViewById(R.id.opt_contedit_phone_type)).getAdapter().getCount()) type = 0;
				if (isSuggestedField((byte) 0, index)) {
					host.setFieldValue((byte) 0, index, value);
				} else {
					// An existing row updates the contact only when its value or type differs;
					// normalized is recomputed from the new value.
					if (!value.equals(contact.getPhones().get(index).value) || contact.getPhones().get(index).type != type) {
						contact.getPhones().get(index).value = value;
						contact.getPhones().get(index).normalized = Helper.extractDialNumber(value);
						contact.getPhones().get(index).type = type;
						contact.getPhones().get(index).changed = true;
						contact.data.dirty = true;
						contact.data.flags.set(ChangeFlag.PHONE);
					}
				}
			} else {
				// new phone number.
				// add if not empty.

				ContactValueItem newValue = new ContactValueItem();
				newValue.changed = true;
				newValue.value = value;
				newValue.normalized = Helper.extractDialNumber(value);
				// A blank new row adds nothing.
				if (newValue.value.length() == 0) continue;

				int type = ((Spinner) row.findViewById(R.id.opt_contedit_phone_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) row.findViewById(R.id.opt_contedit_phone_type)).getAdapter().getCount()) type = 0;
				newValue.type = type;

				contact.addPhone(newValue);
			}
		}
		if (source == ActionType.Original) {
			// remove deleted phone numbers.

			for (int i = oldPhoneCount - 1; i >= 0; --i) {
				// Each index below oldPhoneCount without a row is marked removed. Counting down
				// keeps lower indices pointing at the same entries if markRemoved shortens the
				// list. Entries already flagged deleted never got a row, so they are passed here
				// again.
				if (!newPhonesIndex.contains(i)) {
					InternalData.markRemoved(contact, 0, i);
				}
			}
			// Sets the phone flag when the list size changed or any old index lacks a row.
			// Example: with 3 old phones, one row deleted and one added, newPhonesIndex holds 2
			// indices rather than 3, so the flag is set.
			if (contact.getPhones().size() != oldPhoneCount || newPhonesIndex.size() != oldPhoneCount) {
				contact.data.dirty = true;
				contact.data.flags.set(ChangeFlag.PHONE, true);
			}
		}

		// ---------------------------------------------------------------------
		// emails

		TableLayout emailstable = (TableLayout) dialog.findViewById(R.id.opt_contedit_emailstable);
		// Same three steps as the phones: update tagged rows, append non-empty new rows, then, for
		// an Original source, mark unmatched old entries removed.
		ArrayList<Integer> newEmailsIndex = new ArrayList<Integer>();
		final int oldEmailCount = contact.getEmails().size();

		for (int i = 1; i < emailstable.getChildCount() - 1; ++i) {
			TableRow row = (TableRow) emailstable.getChildAt(i);
			String value = textOf(((EditText) row.findViewById(R.id.opt_contedit_email_value)).getText());

			int index = ((Integer) row.getTag(R.string.opt_tagid_index)).intValue();

			if (index != -1) {
				// existing email address.
				// update if nessesary.

				newEmailsIndex.add(index);
				int type = ((Spinner) row.findViewById(R.id.opt_contedit_email_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) row.findViewById(R.id.opt_contedit_email_type)).getAdapter().getCount()) type = 0;
				if (isSuggestedField((byte) 1, index)) {
					host.setFieldValue((byte) 1, index, value);
				} else {
					// Email entries have no normalized form, so only the address and type are
					// compared and written.
					if (!value.equals(contact.getEmails().get(index).address) || contact.getEmails().get(index).type != type) {
						contact.getEmails().get(index).address = value;
						contact.getEmails().get(index).type = type;
						contact.getEmails().get(index).changed = true;
						contact.data.dirty = true;
						contact.data.flags.set(ChangeFlag.EMAIL);
					}
				}
			} else {
				// new email address.
				// add if not empty.

				ContactEmailItem newValue = new ContactEmailItem();
				newValue.changed = true;
				newValue.address = value;
				if (newValue.address.length() == 0) continue;

				int type = ((Spinner) row.findViewById(R.id.opt_contedit_email_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) row.findViewById(R.id.opt_contedit_email_type)).getAdapter().getCount()) type = 0;
				newValue.type = type;

				contact.addEmail(newValue);
			}
		}
		if (source == ActionType.Original) {
			// remove deleted email addresses.

			for (int i = oldEmailCount - 1; i >= 0; --i) {
				if (!newEmailsIndex.contains(i)) {
					InternalData.markRemoved(contact, 1, i);
				}
			}
			if (contact.getEmails().size() != oldEmailCount || newEmailsIndex.size() != oldEmailCount) {
				contact.data.dirty = true;
				contact.data.flags.set(ChangeFlag.EMAIL, true);
			}
		}

		// ---------------------------------------------------------------------
		// addresses

		LinearLayout addressestable = (LinearLayout) dialog.findViewById(R.id.opt_contedit_addressestable);
		ArrayList<Integer> newAddressesIndex = new ArrayList<Integer>();
		final int oldAddressesCount = contact.getAddresses().size();

		// Steps two children at a time: i is the summary row, which holds the index and type, and
		// i+1 is the detail row, which holds the parts.
		for (int i = 1; i < addressestable.getChildCount() - 1; i += 2) {
			LinearLayout rowHead = (LinearLayout) addressestable.getChildAt(i);
			LinearLayout rowHidden = (LinearLayout) addressestable.getChildAt(i + 1);

			int index = ((Integer) rowHead.getTag(R.string.opt_tagid_index)).intValue();

			if (index != -1) {
				// existing address.
				// update if nessesary.

				newAddressesIndex.add(index);

				PostalAddress address = new PostalAddress();
				address.setStreet(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_street)).getText()));
				address.setPoBox(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_pobox)).getText()));
				address.setNeighborhood(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_neighborhood)).getText()));
				address.setCity(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_city)).getText()));
				address.setState(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_state)).getText()));
				address.setZipCode(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_zipcode)).getText()));
				address.setCountry(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_country)).getText()));

				int type = ((Spinner) rowHead.findViewById(R.id.opt_contedit_address_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) rowHead.findViewById(R.id.opt_contedit_address_type)).getAdapter().getCount()) type = 0;

				// Compares by formatted text and type. On a change, the whole PostalAddress is
				// replaced by the one built from the fields rather than edited in place.
				if (!address.formatAddress().equals(contact.getAddresses().get(index).formatAddress()) || contact.getAddresses().get(index).type != type) {
					contact.getAddresses().set(index, address);
					contact.getAddresses().get(index).type = type;
					contact.getAddresses().get(index).changed = true;
					contact.data.dirty = true;
					contact.data.flags.set(ChangeFlag.ADDRESS);
				}
			} else {
				// new address.
				// add if not empty.

				PostalAddress newValue = new PostalAddress();
				newValue.setStreet(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_street)).getText()));
				newValue.setPoBox(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_pobox)).getText()));
				newValue.setNeighborhood(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_neighborhood)).getText()));
				newValue.setCity(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_city)).getText()));
				newValue.setState(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_state)).getText()));
				newValue.setZipCode(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_zipcode)).getText()));
				newValue.setCountry(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_address_country)).getText()));

				newValue.changed = true;
				// A new address counts as blank when its formatted text is empty.
				if (newValue.formatAddress().length() == 0) continue;

				int type = ((Spinner) rowHead.findViewById(R.id.opt_contedit_address_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) rowHead.findViewById(R.id.opt_contedit_address_type)).getAdapter().getCount()) type = 0;
				newValue.type = type;

				contact.addAddress(newValue);
			}
		}
		if (source == ActionType.Original) {
			// remove deleted addresses.

			for (int i = oldAddressesCount - 1; i >= 0; --i) {
				if (!newAddressesIndex.contains(i)) {
					InternalData.markRemoved(contact, 2, i);
				}
			}
			if (contact.getAddresses().size() != oldAddressesCount || newAddressesIndex.size() != oldAddressesCount) {
				contact.data.dirty = true;
				contact.data.flags.set(ChangeFlag.ADDRESS, true);
			}
		}

		// ---------------------------------------------------------------------
		// organizations

		LinearLayout organizationstable = (LinearLayout) dialog.findViewById(R.id.opt_contedit_organizationstable);
		ArrayList<Integer> newOrganizationsIndex = new ArrayList<Integer>();
		final int oldOrganizationsCount = contact.getOrganizations().size();

		// Same paired stepping as the addresses: the summary row holds the index and type, and the
		// detail row holds the organization fields.
		for (int i = 1; i < organizationstable.getChildCount() - 1; i += 2) {
			LinearLayout rowHead = (LinearLayout) organizationstable.getChildAt(i);
			LinearLayout rowHidden = (LinearLayout) organizationstable.getChildAt(i + 1);

			int index = ((Integer) rowHead.getTag(R.string.opt_tagid_index)).intValue();

			if (index != -1) {
				// existing organization.
				// update if nessesary.

				newOrganizationsIndex.add(index);

				Organization organization = new Organization();
				organization.setCompany(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_company)).getText()));
				organization.setDepartment(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_department)).getText()));
				organization.setAddress(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_address)).getText()));
				organization.setPosition(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_position)).getText()));
				organization.setTitle(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_title)).getText()));

				int type = ((Spinner) rowHead.findViewById(R.id.opt_contedit_organization_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) rowHead.findViewById(R.id.opt_contedit_organization_type)).getAdapter().getCount()) type = 0;

				// Compares by getName() and type; on a change, the stored Organization is replaced
				// by the newly built one.
				if (!organization.getName().equals(contact.getOrganizations().get(index).getName()) || contact.getOrganizations().get(index).type != type) {
					contact.getOrganizations().set(index, organization);
					contact.getOrganizations().get(index).type = type;
					contact.getOrganizations().get(index).changed = true;
					contact.data.dirty = true;
					contact.data.flags.set(ChangeFlag.ORGANIZATION);
				}
			} else {
				// new organization.
				// add if not empty.

				Organization newValue = new Organization();
				newValue.setCompany(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_company)).getText()));
				newValue.setDepartment(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_department)).getText()));
				newValue.setAddress(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_address)).getText()));
				newValue.setPosition(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_position)).getText()));
				newValue.setTitle(textOf(((EditText) rowHidden.findViewById(R.id.opt_contactedit_organization_title)).getText()));

				newValue.changed = true;
				// A new organization counts as blank when getName() is empty.
				if (newValue.getName().length() == 0) continue;

				int type = ((Spinner) rowHead.findViewById(R.id.opt_contedit_organization_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) rowHead.findViewById(R.id.opt_contedit_organization_type)).getAdapter().getCount()) type = 0;
				newValue.type = type;

				contact.addOrganization(newValue);
			}
		}
		if (source == ActionType.Original) {
			// remove deleted organizations.

			for (int i = oldOrganizationsCount - 1; i >= 0; --i) {
				if (!newOrganizationsIndex.contains(i)) {
					InternalData.markRemoved(contact, 4, i);
				}
			}
			if (contact.getOrganizations().size() != oldOrganizationsCount || newOrganizationsIndex.size() != oldOrganizationsCount) {
				contact.data.dirty = true;
				contact.data.flags.set(ChangeFlag.ORGANIZATION, true);
			}
		}

		// ---------------------------------------------------------------------
		// websites

		TableLayout websitestable = (TableLayout) dialog.findViewById(R.id.opt_contedit_websitestable);
		ArrayList<Integer> newWebsitesIndex = new ArrayList<Integer>();
		final int oldWebsiteCount = contact.getWebsites().size();

		// Websites follow the phone pattern, minus any normalized form.
		for (int i = 1; i < websitestable.getChildCount() - 1; ++i) {
			TableRow row = (TableRow) websitestable.getChildAt(i);
			EditText valueEdit = (EditText) row.findViewById(R.id.opt_contedit_website_value);

			int index = ((Integer) row.getTag(R.string.opt_tagid_index)).intValue();
			if (index != -1) {
				// existing website.
				// update if nessesary.

				newWebsitesIndex.add(index);
				String value = textOf(valueEdit.getText());
				int type = ((Spinner) row.findViewById(R.id.opt_contedit_website_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) row.findViewById(R.id.opt_contedit_website_type)).getAdapter().getCount()) type = 0;
				if (isSuggestedField((byte) 6, index)) {
					host.setFieldValue((byte) 6, index, value);
				} else {
					if (!value.equals(contact.getWebsites().get(index).value) || contact.getWebsites().get(index).type != type) {
						contact.getWebsites().get(index).value = value;
						contact.getWebsites().get(index).type = type;
						contact.getWebsites().get(index).changed = true;
						contact.data.dirty = true;
						contact.data.flags.set(ChangeFlag.WEBSITE);
					}
				}
			} else {
				// new website.
				// add if not empty.

				Website newValue = new Website();
				newValue.changed = true;
				newValue.value = textOf(valueEdit.getText());
				if (newValue.value.length() == 0) continue;

				int type = ((Spinner) row.findViewById(R.id.opt_contedit_website_type)).getSelectedItemPosition() + 1;
				if (type == ((Spinner) row.findViewById(R.id.opt_contedit_website_type)).getAdapter().getCount()) type = 0;
				newValue.type = type;

				contact.addWebsite(newValue);
			}
		}
		if (source == ActionType.Original) {
			// remove deleted websites.

			for (int i = oldWebsiteCount - 1; i >= 0; --i) {
				if (!newWebsitesIndex.contains(i)) {
					InternalData.markRemoved(contact, 6, i);
				}
			}
			if (contact.getWebsites().size() != oldWebsiteCount || newWebsitesIndex.size() != oldWebsiteCount) {
				contact.data.dirty = true;
				contact.data.flags.set(ChangeFlag.WEBSITE, true);
			}
		}

		// An empty note, birthday, anniversary or nickname becomes null, so clearing a field
		// stores null rather than an empty string.
		String note = textOf(((EditText) dialog.findViewById(R.id.opt_contactedit_note)).getText());
		if (note.length() == 0) note = null;

		String birthday = textOf(((EditText) dialog.findViewById(R.id.opt_contactedit_birthday)).getText());
		if (birthday.length() == 0) birthday = null;

		String anniversary = textOf(((EditText) dialog.findViewById(R.id.opt_contactedit_anniversary)).getText());
		if (anniversary.length() == 0) anniversary = null;

		String nickName = textOf(((EditText) dialog.findViewById(R.id.opt_contactedit_nickname)).getText());
		if (nickName.length() == 0) nickName = null;

		if (isSuggestedField((byte) 12, -1)) {
			host.setFieldValue((byte) 12, -1, note);
		} else if (isChanged(note, contact.getNote())) {
			contact.setNote(note);
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.NOTE, true);
		}

		if (isSuggestedField((byte) 10, -1)) {
			host.setFieldValue((byte) 10, -1, birthday);
		} else if (isChanged(birthday, contact.getBirthday())) {
			contact.setBirthday(birthday);
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.BIRTHDAY, true);
		}

		if (isSuggestedField((byte) 9, -1)) {
			host.setFieldValue((byte) 9, -1, anniversary);
		} else if (isChanged(anniversary, contact.getAnniversary())) {
			contact.setAnniversary(anniversary);
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.ANNIVERSARY, true);
		}

		if (isSuggestedField((byte) 11, -1)) {
			host.setFieldValue((byte) 11, -1, nickName);
		} else if (isChanged(nickName, contact.getNickname())) {
			contact.setNickname(nickName);
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.NICKNAME, true);
		}

		// Compares by reference: the same ContactPhoto object means no change, while removePhoto()
		// or a newly picked image always counts as one.
		if (contact.getPhoto() != photo) {
			contact.setPhoto(photo);
			contact.data.dirty = true;
			contact.data.flags.set(ChangeFlag.PHOTO, true);
		}

		try {
			// Mode 2 hands the contact to WriteCallback.onWrite() unless
			// CommonMethods.isRemovable() reports it removable. Other modes call onSaved() for an
			// Original source or refresh the change tracker for a Suggested one. Exceptions from
			// these calls are caught and dropped.
			if (mode == 2) {
				if (!CommonMethods.isRemovable(contact)) {
					((WriteCallback)callback).onWrite(contact);
				}
			} else {
				if (source == OptimizationStep.ActionType.Original) {
					if (callback != null) {
						callback.onSaved(host);
					}
				} else {
					if (source == OptimizationStep.ActionType.Suggested) {
						Helper.getOptimizer().session.changeTracker.refreshAdapter();
					}
				}
			}
		} catch (Exception e) { }
	}
}
