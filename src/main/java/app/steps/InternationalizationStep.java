/*
 * A contact optimisation step that rewrites phone numbers into international form for a chosen
 * country. execute() loads the country list if needed and finds the country from a saved index or
 * the network operator's MCC. It then runs convertAllContacts(), or opens a forced country dialog
 * when no country is found. buildContactEdit() turns each contact's convertible phones into a
 * ContactItem in session.changeTracker, with toInternationalNumber() deciding each value. The
 * remaining overrides serve the step framework: header text, found and fixed counts, a per-item
 * edit or preview dialog, and rebuilding an item after it is saved.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import app.contact.Contact;
import app.contactedit.ContactEditDialog;
import app.contactedit.ContactItem;
import app.contactedit.ContactItem.ContactField;
import app.contactedit.ContactListAdapter.DisplayMode;
import app.contactedit.HeaderManager;
import app.contacts.CommonMethods;
import app.contacts.CommonMethods.CleanupMode;
import app.contacts.CountryCodeLoader;
import app.contacts.CountryCodeLoader.CountryCode;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactdata.ContactValueItem;
import app.logging.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Optimization step for converting country-specific phone number formats to the international form.
 */
public class InternationalizationStep extends BaseStep {
	/**
	 * The shared session. Its contacts, changeTracker and counters are read and written
	 * throughout, so init() must run before the other methods.
	 */
	InternalData session;

	LinearLayout container;

	/**
	 * The active country. It is null until detectCountry() or the selection dialog sets it, and
	 * toInternationalNumber() dereferences it whenever no ISO code is given.
	 */
	CountryCode country = null;

	boolean useDefaultCountry = true;

	/**
	 * A map from each locale display country name to its ISO code, built on first use by
	 * resolveCountryCode().
	 */
	Map countryNames = null;

	/**
	 * Returns null when the value should stay as it is. With an ISO code, the platform E.164
	 * formatter decides. Otherwise leading non-digits are stripped and the country's rules are
	 * tried in order: international prefix, then trunk, then any plain number longer than four
	 * characters. Example with prefix "00", trunk "0" and countryCode "+49": "0030 1234" becomes
	 * "+30 1234", and "(030) 1234" becomes "(+4930) 1234".
	 */
	private String toInternationalNumber(String str, String isoCountry) {
		if ((str == null) || (str.length() <= 4)) return null;

		if (isoCountry != null) {
			String result = PhoneNumberUtils.formatNumberToE164(str, isoCountry);
			// An unformattable result, or one identical to the input, counts as no change.
			if ((result == null) || (result.equals(str))) return null;
			return result;
		}

		// Skip leading non-digit characters, remembering an opening bracket
		String openingBracket = "";
		for (;;) {
			if ((str.length() < 1) || str.startsWith("+")
					|| Character.isDigit(str.charAt(0))) {
				break;
			}
			// A "(" is remembered only while the remaining text still contains a ")", and a
			// leading ")" forgets it. The remembered bracket is put back in front of the rebuilt
			// number.
			if (str.startsWith("(") && str.contains(")")) {
				openingBracket = "(";
			} else if (str.startsWith(")")) {
				openingBracket = "";
			}
			str = str.substring(1);
		}
		// Numbers already written with "+" are left alone.
		if (str.startsWith("+")) return null;
		if (isSpecialAustralianNumber(str)) return null;
		// The prefix is tested before the trunk, which matters when one starts with the other.
		// With prefix "00" and trunk "0", "0030..." must be read as international, not as a trunk
		// call.
		if (str.startsWith(country.prefix)) {
			if (DebugLog.enabled)
				DebugLog.logAtLevel(
						"InternationalizationStep",
						"inf_11",
						str + ";" + country.name, 2);
			return openingBracket + "+" + str.substring(country.prefix.length());
		} else if ((country.trunk != null) && (country.trunk.length() > 0)
				&& str.startsWith(country.trunk)) {
			if (DebugLog.enabled)
				DebugLog.logAtLevel(
						"InternationalizationStep",
						"inf_12",
						str + ";" + country.name, 2);
			return openingBracket + country.countryCode
					+ str.substring(country.trunk.length());
		} else if ((str.length() > 4) && Character.isDigit(str.charAt(0))) {
			if (DebugLog.enabled)
				DebugLog.logAtLevel(
						"InternationalizationStep",
						"inf_13",
						str + ";" + country.name, 2);
			return country.countryCode + openingBracket + str;
		}
		return null;
	}

	/**
	 * True for numbers beginning with 13, 18 or 19 when the country is Australia, compared
	 * ignoring case. Such numbers are kept as dialled.
	 */
	private boolean isSpecialAustralianNumber(String str) {
		return ((country.name.equalsIgnoreCase("Australia"))
				&& (str.startsWith("13")
						|| str.startsWith("18")
						|| str.startsWith("19")
				));
	}

	/**
	 * Does nothing if a country is already set. It tries the saved index first, then the first
	 * list entry whose MCC equals the first three characters of the network operator code, saving
	 * that index. Any exception, such as an operator string shorter than three characters or a
	 * saved index outside the list, is logged and leaves country null.
	 */
	private void detectCountry() {
		if (country != null) return;
		try {
			int storedCountryIndex = Helper.getOptimizer().errorReporter
					.getSavedCountry();
			if (storedCountryIndex != -1) {
				if (DebugLog.enabled)
					DebugLog.logMessage(
							"InternationalizationStep",
							"gci_10",
							String.valueOf(storedCountryIndex));
				country = ((CountryCode) InternalData.countryCodes
						.get(storedCountryIndex)).clone();
				return;
			}
			// No saved country: match the network operator's MCC
			String mcc = ((TelephonyManager) Helper.getOptimizer()
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getNetworkOperator().substring(0, 3);
			for (int i = 0; i < InternalData.countryCodes.size(); i++) {
				String m = ((CountryCode) InternalData.countryCodes.get(i)).mcc;
				if ((m != null) && (mcc.equals(m))) {
					if (DebugLog.enabled)
						DebugLog.logMessage("InternationalizationStep",
								"gci_30",
								String.valueOf(i));
					country = ((CountryCode) InternalData.countryCodes.get(i))
							.clone();
					persistCountryIndex(i);
					return;
				}
			}
		} catch (Exception ex) {
			if (DebugLog.enabled)
				DebugLog.logMessage("InternationalizationStep",
						"gci_40",
						DebugLog.formatException(ex));
		}

		// Reached with country still null, so execute() forces the selector.
		if (DebugLog.enabled)
			DebugLog.logMessage("InternationalizationStep",
					"gci_50",
					"usa");
	}

	/**
	 * Progress is reported for every index, including deleted contacts and contacts whose
	 * conversion throws. A failing contact is logged and skipped, so the rest still convert.
	 */
	private void convertAllContacts() {
		for (int i = 0; i < session.contacts.size(); i++) {
			if (session.contacts.get(i).data.deleted) {
				reportProgress(i);
				continue;
			}
			try {
				Contact contact = session.contacts.get(i);
				ContactItem contactEdit = buildContactEdit(contact, true);
				if (contactEdit != null) {
					session.changeTracker.addItem(contactEdit);
				}
			} catch (Exception ex) {
				if (DebugLog.enabled)
					DebugLog.logMessage("InternationalizationStep",
							"li_10",
							DebugLog.formatException(ex));
			}
			reportProgress(i);
		}
	}

	/**
	 * Collects the non-deleted phones whose value converts, as field type 0 at index k. The
	 * final-step path returns null when nothing converts, otherwise counts the contact and
	 * snapshots it as original. saveContact's path does neither and may return an item with no
	 * fields.
	 */
	private ContactItem buildContactEdit(Contact contact, boolean isFinalStep) {
		ArrayList<ContactField> cvi = new ArrayList<ContactField>();

		// A null ISO code makes toInternationalNumber fall back to the country's prefix and trunk
		// rules.
		String isoCode = resolveCountryCode(contact);

		for (int k = 0; k < contact.getPhones().size(); k++) {
			if (!contact.getPhones().get(k).deleted) {
				String intNum = toInternationalNumber(contact.getPhones().get(k)
						.value, isoCode);
				// k is the position in getPhones(), counting deleted entries too, so each field
				// stays aligned with the contact's phone list.
				if (intNum != null)
					cvi.add(new ContactField((byte) 0, k, intNum));
			}
		}
		if ((cvi.size() <= 0) && isFinalStep) return null;

		if (isFinalStep) {
			session.nicknameCount++;
			contact.original = contact.copy();
		}
		return new ContactItem(contact, cvi, false);
	}

	/**
	 * Saving is best effort: a failure is only logged and does not stop the caller from using the
	 * country.
	 */
	final void persistCountryIndex(int index) {
		try {
			Helper.getOptimizer().errorReporter.saveCountry(index);
		} catch (Exception e) {
			if (DebugLog.enabled)
				DebugLog.logMessage("InternationalizationStep",
						"sci_10",
						DebugLog.formatException(e));
		}
	}

	/**
	 * Shows how many tracked items are checked out of the total tracked.
	 */
	@Override
	public void updateHeader() {
		TextView view = (TextView) container.findViewById(R.id.opt_header_found);
		view.setText(
				Helper.getFormattedString(R.string.opt_header_selected_of_contacts,
						session.changeTracker.countChecked(),
						session.changeTracker.getCount()));
	}

	/**
	 * Entering the step restores contacts and clears the session cache. CountryConfirmListener
	 * runs the same sequence after a country change.
	 */
	@Override
	public void onEnter() {
		CommonMethods.restoreContacts(session);
		session.clearCache(true);
	}

	@Override
	public StepCategory getCategory() {
		return StepCategory.Optimisation;
	}

	@Override
	public int getStatisticsTextId() {
		return R.id.opt_statistics_internationalization;
	}

	/**
	 * The cleanup result is kept in titleCount, which getFixedCount() reports.
	 */
	@Override
	public void onExit() {
		session.titleCount = CommonMethods.applyCleanup(
				session, CleanupMode.SuggestedChanges);
	}

	@Override
	public StepKind getStepKind() {
		return StepKind.Step;
	}

	@Override
	public void setContainer(LinearLayout container) {
		this.container = container;
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_advancedstep;
	}

	@Override
	public String getProgressText() {
		return Helper.getString(
				R.string.opt_screentext__searchinginternationalization);
	}

	@Override
	public int getErrorResId() {
		return 0;
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	/**
	 * Shows the country selection dialog. When forced, the default country is
	 * preselected and the dialog cannot be cancelled.
	 */
	public void showCountrySelector(final boolean forced) {
		if (DebugLog.enabled)
			DebugLog.logMessage("InternationalizationStep",
					"scd_10",
					String.valueOf(forced));
		// The default country is set before the dialog is posted because CountryDialogTask reads
		// this field to preselect and prefill the dialog.
		if (forced) {
			this.country = ((CountryCode) InternalData.countryCodes
					.get(CountryCodeLoader.defaultIndex)).clone();
		}

		Helper.getOptimizer().runOnUiThread(new CountryDialogTask(this, forced));
	}

	@Override
	public StepGroup getGroup() {
		return StepGroup.Other;
	}

	/**
	 * Looks up the contact's getFirstPhoneNumber() value as a display country name and returns the
	 * matching ISO code. If the value is itself one of the ISO codes, it is returned as is.
	 * Otherwise the result is null, which sends toInternationalNumber down its manual rules.
	 */
	public String resolveCountryCode(Contact contact) {
		String avatar = contact.getFirstPhoneNumber();
		if (avatar == null) return null;
		if (countryNames == null) {
			countryNames = new HashMap();
			// Built once per instance from every ISO country's display name in the default locale.
			// If two codes share a display name, the later code replaces the earlier one.
			for (String iso : Locale.getISOCountries()) {
				Locale l = new Locale("", iso);
				String name = l.getDisplayCountry();
				countryNames.put(name, iso);
			}
		}
		String result = (String) countryNames.get(avatar);
		if (result != null) return result;
		if (countryNames.containsValue(avatar)) {
			return avatar;
		}
		return null;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public void reset() {
	}

	@Override
	public int getStatisticsLayoutId() {
		return R.id.opt_statisticsholder_internationalization;
	}

	/**
	 * The country list is loaded only when it has not been loaded before.
	 */
	@Override
	public void execute() {
		if (InternalData.countryCodes == null) {
			CommonMethods.loadCountries();
		}

		detectCountry();

		// Reset before conversion because buildContactEdit increments it once for each contact
		// with a convertible phone, and getFoundCount() reports it.
		session.nicknameCount = 0;
		if (DebugLog.enabled) {
			if (country == null) {
				DebugLog.logMessage(
						"InternationalizationStep",
						"pc_10",
						"");
			} else {
				DebugLog.logMessage(
						"InternationalizationStep",
						"pc_10",
						country.countryCode + ";" + country.prefix + ";"
								+ country.mcc + ";" + country.name + ";"
								+ country.trunk);
			}
		}

		// Without a country, no conversion happens here. The forced dialog's confirm later
		// restores contacts, clears the cache and redisplays the step.
		if (country == null) {
			showCountrySelector(true);
		} else {
			convertAllContacts();
		}
	}

	/**
	 * Opens a two-action dialog for one item. The first action edits the item and the second shows
	 * a merge preview; each uses Suggested when the item is checked and Original otherwise. Every
	 * click returns early while Optimizer.isBusyBlocked() is true and calls clearBusy() when done.
	 */
	@Override
	public void applyItem(final ContactItem item) {
		try {
			final Dialog dialog = CommonMethods.createHeaderDialog(
					R.layout.opt_dialog_longclick_editdelete);
			if (item.isChecked()) {
				((TextView) dialog.findViewById(R.id.opt_dialog_longclick_edit))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (Optimizer.isBusyBlocked()) return;
								dialog.dismiss();
								executeAction(item, ActionType.Suggested);
								Optimizer.clearBusy();
							}
						});
			} else {
				((TextView) dialog.findViewById(R.id.opt_dialog_longclick_edit))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (Optimizer.isBusyBlocked()) return;
								dialog.dismiss();
								executeAction(item, ActionType.Original);
								Optimizer.clearBusy();
							}
						});
			}
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_delete))
					.setText(R.string.opt_longclick_original);
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_delete))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (Optimizer.isBusyBlocked()) return;
							dialog.dismiss();
							if (item.isChecked()) {
								CommonMethods.showMergePreview(item, ActionType.Suggested);
							} else {
								CommonMethods.showMergePreview(item, ActionType.Original);
							}
							Optimizer.clearBusy();
						}
					});
			dialog.show();
		} catch (Exception e) {
			if (DebugLog.enabled)
				DebugLog.logMessage("InternationalizationStep",
						"lc_10",
						DebugLog.formatException(e));
		}
	}

	@Override
	public DisplayMode getItemType() {
		return DisplayMode.SuggestedChanges;
	}

	@Override
	public boolean hasChanges() {
		return session.hasContactChanges();
	}

	@Override
	public boolean isCancelEnabled() {
		return true;
	}

	@Override
	public void accept(HeaderManager visitor) {
		visitor.addInternationalizationHeader(this, session);
	}

	/**
	 * The number of contacts that buildContactEdit accepted on the final-step path since the last
	 * execute().
	 */
	@Override
	public int getFoundCount() {
		return session.nicknameCount;
	}

	@Override
	public int getFixedCount() {
		return session.titleCount;
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public boolean isBackEnabled() {
		return false;
	}

	/**
	 * Opens the edit dialog for the item, passing this step and the chosen action type.
	 */
	@Override
	public void executeAction(final ContactItem item, final ActionType type) {
		new ContactEditDialog(item, 1, this, type)
				.show(false);
	}

	/**
	 * Skip is offered only when the tracker holds at least one item.
	 */
	@Override
	public boolean isSkipEnabled() {
		return session.changeTracker.getCount() > 0;
	}

	/**
	 * Rebuilds the saved item through buildContactEdit's non-final path, so the contact is not
	 * counted again or snapshotted again. The rebuilt item may have no fields. A failure is logged
	 * and shown to the user as a toast.
	 */
	@Override
	public void onSaved(ContactItem item) {
		try {
			this.session.changeTracker.replaceItem(item,
					buildContactEdit(item.getType(), false));
		} catch (Exception ex) {
			if (DebugLog.enabled)
				DebugLog.logMessage("InternationalizationStep",
						"rci_10",
						DebugLog.formatException(ex));
			Helper.getOptimizer().showToast(
					R.string.opt_exception_contacteditsavedata);
		}
	}

	@Override
	public int getListId() {
		return R.id.opt_advancedstep_list;
	}

	/**
	 * Must run before the other methods: stores the session and loads the step's three text
	 * resources.
	 */
	@Override
	public void init(InternalData session, Context context) {
		this.session = session;
		this.loadStrings(context, R.string.opt_steps_internationalization,
				R.string.opt_screentext_internationalization,
				R.string.opt_screentext_internationalization_short
		);
	}
}
