/*
 * Rewrites contact phone numbers into international form for one chosen country, as one step of a
 * paged review wizard. ProcessContacts takes the country from saved preferences or the network
 * operator's MCC, or asks for it in a dialog. A background thread then scans every non-deleted
 * contact, backs up and rewrites the numbers it can fix, and adds each changed contact to
 * internalData's found list. The paging methods hand those contacts out 100 per page, with curPage
 * and curCont tracking the position. FinalizeStep keeps only contacts that were shown and are
 * checked, and restores the rest from their backups.
 */
package com.privino.optimizer.steps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.privino.optimizer.CommonMethods;
import com.privino.optimizer.InternalData;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.Resources;
import com.privino.optimizer.XMLParser;
import com.privino.optimizer.common.baseitem.Contact;
import com.privino.optimizer.common.baseitem.ContactItem;
import com.privino.optimizer.view.ContactDialog;

public class InternationalizationStep implements IStep {

	/**
	 * Holds the shared contact array, the backup maps and the found list; InitializeStep must set
	 * it before any other method runs.
	 */
	InternalData internalData;
	
	/**
	 * curPage is the page of 100 found contacts; curCont counts the rows handed out on that page,
	 * so curPage 2 and curCont 5 means found indexes 200 to 204 are on screen.
	 */
	int curPage = 0;
	int curCont = 0;
	
	/**
	 * Index into InternalData.countries, or -1 when none is known; it must be valid before any
	 * scan, because the scan calls countries.get with it.
	 */
	int countrySelected = -1;
	String COUNTRY_PREFS = "INTERNATIONALIZATION_COUNTRYINDEX";
	
	/**
	 * Set by an edit and cleared after each full scan; HasChanged reads it.
	 */
	boolean contactChanged = false;
	
	public void InitializeStep(InternalData iD) {
		internalData = iD;
	}
	
	/**
	 * Loads the country list on first use, then either scans at once or asks for a country first.
	 */
	public void ProcessContacts() {
		if (InternalData.countries == null)
			CommonMethods.LoadCountries();
		
		countrySelected = GetCountryIndex();
		
		if (countrySelected == -1) {
			// The dialog must be built on the UI thread; any exception while building it shows an
			// error, and OK skips the whole step.
			Resources.getActivity().runOnUiThread(new Runnable() {public void run() {
				try {
					ShowCountriesDialog(true);
				} catch (Exception e) {
					Resources.getActivity().runOnUiThread(new Runnable() {public void run() {
						new AlertDialog.Builder(Resources.getActivity()).setMessage(
							Resources.getString(R.string.opt_exception_loadcountries)).setCancelable(false).setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									Optimizer.StopAlertDialog();
									Resources.getActivity().SkipAdvancedStep();
								}
							}).show(); }});
				}
			}});
		} else {
			StartLoadingItems();
		}
		
	}
	
	/**
	 * The first-time layout has OK and Skip, and OK starts the first scan. The other layout,
	 * opened from the country button, has OK and Cancel and rescans only when the selection
	 * changed.
	 */
	private void ShowCountriesDialog(boolean firsttime) {
		final Dialog dialog = new Dialog(Resources.getActivity());
		if (firsttime)
			dialog.setContentView(R.layout.opt_dialog_countryselect);
		else
			dialog.setContentView(R.layout.opt_dialog_countryselect_simple);
		dialog.setCancelable(false);
		dialog.setTitle(Resources.getString(R.string.opt_screentext__internatcountryselecttitle));
		
		String[] countriesArray = new String[InternalData.countries.size()];
		for (int i = 0; i < countriesArray.length; i++) {
			XMLParser.Country ctr = InternalData.countries.get(i);
			String trunkprefix = "";
			if (!CommonMethods.IsEmpty(ctr.trunkprefix))
				trunkprefix = "/" + ctr.trunkprefix;
			countriesArray[i] = ctr.name + " (" + ctr.countrycode + "/" + ctr.internationalprefix + trunkprefix + ")";
		}
		// Every path that closes this dialog resets the flag to false.
		Optimizer.showinginternstart = true;
		dialog.show();
		
		final ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(Resources.getActivity(),
				R.layout.opt_dialog_countryselect_item, R.id.opt_dialog_countryselect_item_textview, countriesArray);
		final Spinner spinner = (Spinner)dialog.findViewById(R.id.opt_dialog_countryselect_countries);
		spinner.setAdapter(arrAdapter);
		
		// On first use the preselection comes from GetCountryIndex again, so a saved or
		// MCC-matched country is offered.
		int index;
		if (firsttime)
			index = GetCountryIndex();
		else
			index = countrySelected;	// current selected value
			
		if (index != -1)
			spinner.setSelection(index);
		
		if (firsttime) {
			Button ok = (Button)dialog.findViewById(R.id.opt_dialog_countryselect_ok);
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					countrySelected = spinner.getSelectedItemPosition();
					dialog.dismiss();
					Optimizer.showinginternstart = false;
					SaveCountryIndex();
					StartLoadingItems();
				}
			});
			
			Button skip = (Button)dialog.findViewById(R.id.opt_dialog_countryselect_skip);
			skip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Skip asks first; answering no leaves the country dialog open.
					new AlertDialog.Builder(Resources.getActivity()).setMessage(
						Resources.getString(R.string.opt_skips_internationalization)).setCancelable(false).setPositiveButton(android.R.string.yes, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int id) {
									dialog.dismiss();
									Optimizer.showinginternstart = false;
									Resources.getActivity().SkipAdvancedStep();
								}
			        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int id) {
						}
					}).show();					 
				}
			});
		} else {
			Button ok = (Button)dialog.findViewById(R.id.opt_dialog_countryselect_ok);
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An unchanged selection just closes. A change asks for confirmation, because
					// the rescan restores every contact and discards edits made in this step.
					if (countrySelected == spinner.getSelectedItemPosition()) {
						dialog.dismiss();
						Optimizer.showinginternstart = false;
					} else {
						new AlertDialog.Builder(Resources.getActivity()).setMessage(
							Resources.getString(R.string.opt_screentext__internationalization_reload)).setCancelable(false).setPositiveButton(android.R.string.yes, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg, int id) {
										countrySelected = spinner.getSelectedItemPosition();
										dialog.dismiss();
										Optimizer.showinginternstart = false;
										SaveCountryIndex();
										
										// The rescan runs off the UI thread;
										// LoadInternationalizationItems drives the progress bar
										// itself.
										new Thread() {
											public void run() {
												try {
													LoadInternationalizationItems(false);
												} catch (final Exception e) {
													Optimizer.DismissProgressBar();
													Resources.getActivity().runOnUiThread(new Runnable() {public void run() {
														new AlertDialog.Builder(Resources.getActivity()).setMessage(Resources.getString(R.string.opt_exception_stepprocess_1) +
			        	    									GetHeaderTitle() + Resources.getString(R.string.opt_exception_stepprocess_2)).setCancelable(false).setNeutralButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
			        	    										public void onClick(DialogInterface dialog, int id) {
			        	    											dialog.dismiss();
			        	    											Resources.getActivity().SkipAdvancedStep();
			        	    										}
			        	    									}).show(); }});
												}
											} 
										}.start();
									}
			        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int id) {
						}
					}).show();
					}
				}
			});
			
			Button cancel = (Button)dialog.findViewById(R.id.opt_dialog_countryselect_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					Optimizer.showinginternstart = false;
				}
			});
		}
	}
	
	/**
	 * Runs the first scan on a worker thread; any exception closes the progress bar, shows an
	 * error and skips the step.
	 */
	private void StartLoadingItems() {
		new Thread() {
			public void run() {
				try {
					LoadInternationalizationItems(true);
				} catch (final Exception e) {
					Optimizer.DismissProgressBar();
					Resources.getActivity().runOnUiThread(new Runnable() {public void run() {
						new AlertDialog.Builder(Resources.getActivity()).setMessage(Resources.getString(R.string.opt_exception_stepprocess_1) +
							GetHeaderTitle() + Resources.getString(R.string.opt_exception_stepprocess_2)).setCancelable(false).setNeutralButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									Resources.getActivity().SkipAdvancedStep();
								}
							}).show(); }});
				}
			} 
		}.start();
	}
	
	/**
	 * The progress bar's maximum is the contact count. A rescan first restores all contacts and
	 * resets the found counter and paging, so the found list is rebuilt from zero. The first scan
	 * wires the country button instead.
	 */
	private void LoadInternationalizationItems(boolean firstTime) {
		Resources.getActivity().ShowProgressDialog(GetLoadingMessage(), internalData.mContacts.length);
		
		if (!firstTime) {
			CommonMethods.RestoreContactsAll(internalData);
			internalData.internFound = 0;
			curPage = 0;
			curCont = 0;
		} else {
			Button country = (Button)Resources.getActivity().findViewById(R.id.opt_main_country);
			country.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ShowCountriesDialog(false);
				}
			});
		}
		
		for (int i = 0; i < internalData.mContacts.length; i++) {
			if (!internalData.mContacts[i].deleted) {
				// Progress moves only every progressUpdateItems contacts; with a step of 50 it
				// would move at indexes 0, 50, 100, and not at all when the contact at that index
				// is deleted.
				if (i % CommonMethods.progressUpdateItems == 0) {
					Optimizer.SetProgressBar(i);
				}
				ProcessInternationalizationContact(i, InternalData.countries.get(countrySelected), true);
			}
		}
		// Reset so the scan's own rewrites do not count as a user edit.
		contactChanged = false;
		Optimizer.DismissProgressBar();
		Resources.getActivity().ShowAdvancedPage();
	}
	
	/**
	 * Builds a four-action menu for one row; group is the row's position in the list. Each action
	 * runs only when StartAlertDialog returns false, and StopAlertDialog is called after it.
	 */
	public void LongClick(final int globalContId, final int group) {
		final Dialog dialog = new Dialog(Resources.getActivity());
		try {
			dialog.setContentView(R.layout.opt_dialog_longclick_4items);
			dialog.setCancelable(true);
			dialog.setTitle(Resources.getString(R.string.opt_longclick_headertext));
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.show();
			
			TextView edit = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_4items_edit);
			edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Optimizer.StartAlertDialog()) {
						dialog.dismiss();
						ShowContactEditing(globalContId, group);
						Optimizer.StopAlertDialog();
					}
				}
			});

			TextView original = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_4items_delete);
			// The delete slot is relabelled to show the contact's backup, which the first scan
			// stored for every found contact.
			original.setText(R.string.opt_longclick_original);
			original.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Optimizer.StartAlertDialog()) {
						dialog.dismiss();
						CommonMethods.ShowOriginalData(internalData.backupContacts.get(globalContId));
						Optimizer.StopAlertDialog();
					}
				}
			});

			TextView selectall = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_4items_selectall);
			selectall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Optimizer.StartAlertDialog()) {
						SelectAll();
						dialog.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
			});
			
			TextView deselectall = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_4items_deselectall);
			deselectall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Optimizer.StartAlertDialog()) {
						DeselectAll();
						dialog.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
			});

		} catch (Exception e) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Opens the contact editor for one found contact, passing this step, the global id and the row
	 * position.
	 */
	public void ShowContactEditing(int globalContId, int group) {
		Contact cont = internalData.mContacts[globalContId];
		ContactItem cItem = internalData.contactItems.get(globalContId);
		ContactDialog cDlg = new ContactDialog(cont, cItem, 1, this, globalContId, group);
		cDlg.InflateDialog();
	}
	
	/**
	 * Reprocesses one contact after an edit in non-first mode, which keeps the first-scan backup
	 * and the row's check state. It then replaces the row at position group, so group must be that
	 * row's index in the list.
	 */
	public void RegenerateContactItem(final int globalContId, final int group) {
		final LinearLayout llMain = (LinearLayout)Resources.getActivity().findViewById(GetItemsListId());
		contactChanged = true;
		Resources.getActivity().runOnUiThread(new Runnable() { public void run() {
			try {
				ProcessInternationalizationContact(globalContId, InternalData.countries.get(countrySelected), false);
				
				LinearLayout ll = CommonMethods.InflateSimpleTableRow(internalData.mContacts[globalContId], internalData.contactItems.get(globalContId));
				ll.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View arg) {
						LongClick(globalContId, group);
						return true;
					}
				});
				
				// Removing and re-adding at the same index keeps the row order.
				llMain.removeViewAt(group);
				llMain.addView(ll, group);
			} catch (Exception e) {
				Resources.getActivity().DisplayMessage(R.string.opt_exception_contacteditsavedata);
			}
		}});
	}
	
	/**
	 * Returns the next row of the current page, or null once 100 rows are out or the found list
	 * ends; with internFound 250 and curPage 2, it yields found indexes 200 to 249, then null at
	 * curCont 50.
	 */
	public LinearLayout GetNextPageItem() {
		LinearLayout ll = null;
		final int globalContId;
		if (internalData.internFound != 0 && (curPage * 100 + curCont) < internalData.internFound && curCont < 100) {
			globalContId = internalData.contactIdLocalGlobal.get(curPage * 100 + curCont);
			// Marks the contact as shown, so FinalizeStep may keep its change; contacts never
			// shown are restored.
			internalData.mContacts[globalContId].finalizable = true;
			ll = CommonMethods.InflateSimpleTableRow(internalData.mContacts[globalContId], internalData.contactItems.get(globalContId));
			// A copy is captured because curCont keeps changing after the listener is created.
			final int ccurCont = curCont;
			ll.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View arg) {
					LongClick(globalContId, ccurCont);
					return true;
				}
			});
			
			curCont++;
		}
		
		return ll;
	}
	
	/**
	 * Returns whether the new page has any contacts; with internFound 250, going to curPage 3
	 * gives 300 < 250, which is false.
	 */
	public boolean NextPage() {
		curPage++;
		curCont = 0;
		return ((curPage * 100) < internalData.internFound);
	}
	
	/**
	 * Reverts the rows already shown on this page before moving on, so none of them can be
	 * finalized.
	 */
	public boolean SkipPage() {
		RestoreContactsPage();
		return NextPage();
	}
	
	/**
	 * Returns whether pages remain before the new one; going from page 1 to 0 returns false. No
	 * rows are restored.
	 */
	public boolean BackPage() {
		curPage--;
		curCont = 0;
		return (curPage > 0);
	}
	
	public void SkipStep() {
		CommonMethods.RestoreContactsAll(internalData);
		internalData.ClearLists();
	}
	
	/**
	 * processed starts at the found count and drops once for each contact that is unchecked or was
	 * never shown; that contact is put back from its backup. With 10 found and 3 such contacts,
	 * internProcessed becomes 7.
	 */
	public void FinalizeStep() {
		int processed = internalData.internFound;
		for (int i = 0; i < internalData.internFound; i++) {
			int globalContId = internalData.contactIdLocalGlobal.get(i);
			if (!internalData.contactItems.get(globalContId).checked || !internalData.mContacts[globalContId].finalizable) {
				internalData.mContacts[globalContId] = internalData.backupContacts.get(globalContId);
				processed--;
			}
		}
		internalData.internProcessed = processed;
		internalData.ClearLists();
	}
	
	/**
	 * Covers only the rows already handed out on this page, curPage*100 up to
	 * curPage*100+curCont-1. Clones keep the backups intact for later restores, and finalizable is
	 * cleared.
	 */
	private void RestoreContactsPage() {
		for (int i = curPage * 100; i < curPage * 100 + curCont; i++) {
			int globalContId = internalData.contactIdLocalGlobal.get(i);
			internalData.mContacts[globalContId] = internalData.backupContacts.get(globalContId).Clone();
			internalData.mContacts[globalContId].finalizable = false;
			internalData.contactItems.put(globalContId, internalData.backupContactItems.get(globalContId).Clone());
		}
	}
	
	/**
	 * Latches to true after an edit, or once an earlier finalization kept at least one contact.
	 */
	public boolean HasChanged() {
		if (!contactChanged) {
			if (internalData.internProcessed > 0)
				contactChanged = true;
		}
		return contactChanged;
	}

	/**
	 * Unchecks each row's checkbox on the UI thread; a child without that checkbox throws and is
	 * skipped.
	 */
	public void DeselectAll() {
		final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(GetItemsListId());
		Resources.getActivity().runOnUiThread(new Runnable() { public void run() {
        	for (int i = 0; i < ll.getChildCount(); i++) {
        		try {
        			LinearLayout newLL = (LinearLayout)ll.getChildAt(i);
        			CheckBox cboContact = (CheckBox)newLL.findViewById(R.id.opt_crippledcontacts_checkbox);
        			cboContact.setChecked(false);
        		} catch (Exception e) {
        			;
        		}
        	}        	
		}});
	}
	
	/**
	 * Same walk as DeselectAll, but checks every box.
	 */
	public void SelectAll() {
		final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(GetItemsListId());
		Resources.getActivity().runOnUiThread(new Runnable() { public void run() {	
        	for (int i = 0; i < ll.getChildCount(); i++) {
        		try {
	        		LinearLayout newLL = (LinearLayout)ll.getChildAt(i);
	        		CheckBox cboContact = (CheckBox)newLL.findViewById(R.id.opt_crippledcontacts_checkbox);
	        		cboContact.setChecked(true);
	    		} catch (Exception e) {
					;
    			}
        	}
		}});
	}
	
	public HeaderType GetHeaderType() {
		return HeaderType.Internationalization;
	}
	
	public String GetHeaderTitle() {
		return Resources.getString(R.string.opt_steps_internationalization);
	}
	
	public String GetHeaderDescription() {
		return Resources.getString(R.string.opt_screentext_internationalization);
	}
	
	public String GetHeaderShortDescription() {
		return Resources.getString(R.string.opt_screentext_internationalization_short);
	}
	
	public String GetLoadingMessage() {
		return Resources.getString(R.string.opt_screentext__searchinginternationalization);
	}
	
	public void SetHeader(LinearLayout header) {
		((TextView)header.findViewById(R.id.opt__header_found)).setText(GetItemsName() + " " + GetItemsCurrentFrom() + "-" +
			GetItemsCurrentTo() + " " + Resources.getString(R.string.opt_header_of) +
			" " + GetItemsTotal());
	}
	
	public int GetLayoutId() {
		return R.layout.opt_advancedstep;
	}
	
	public int GetItemsListId() {
		return R.id.opt_advancedstep_list;
	}
	
	/**
	 * Header range: with curPage 1 and curCont 40, From is 101 and To is 140.
	 */
	public int GetItemsCurrentFrom() {
		return curPage * 100 + 1;
	}
	
	public int GetItemsCurrentTo() {
		return curPage * 100 + curCont;
	}
	
	public int GetItemsTotal() {
		return internalData.internFound;
	}
	
	public String GetItemsName() {
		return Resources.getString(R.string.opt_header_itemsBeg);
	}
	
	public boolean GetButtonBack() {
		return (curPage > 0);
	}
	
	public boolean GetButtonCancel() {
		return true;
	}
	
	public boolean GetButtonNext() {
		return true;
	}
	
	public boolean GetButtonSkip() {
		return true;
	}
	
	public boolean AllowNext() {
		return true;
	}
	
	public int AllowCancelledText() {
		return 0;
	}
	
	public int GetToolboxDrawable() {
		return -1;
	}
	
	public void ResetStep() {
		curPage = 0;
		curCont = 0;
	}
	
	/**
	 * Rewrites each fixable phone and records its state in reds. On the first scan a contact with
	 * no fixable phone returns early and is never listed. It then builds a fresh ContactItem,
	 * marks the rewritten phone rows red, and either appends the contact to the found list with
	 * backups or replaces its item, keeping the check state and earlier red marks.
	 */
	private void ProcessInternationalizationContact(final int globalContId, XMLParser.Country country, boolean firstTime) {
		Contact cont = internalData.mContacts[globalContId];
		// Clone taken before any rewrite; on the first scan it replaces whatever backup
		// IsNumberFixable stored.
		Contact backedCont = cont.Clone();
		boolean isInternationalized = false;
		boolean backedUp = false;
		
		// 0 = deleted phone, 1 = unchanged phone, 2 = internationalized phone
		Byte[] reds = new Byte[cont.mPhones.size()];
		int i;
		for (i = 0; i < reds.length; i++)
			reds[i] = 1;
		
		String number;
		for (i = 0; i < cont.mPhones.size(); i++) {
			if (!cont.mPhones.get(i).deleted) {
				number = cont.mPhones.get(i).number;
				// On the first scan only the first fixable phone stores a backup, because backedUp
				// turns true. On re-runs backupExists is always true, so the first-scan backup is
				// never overwritten with edited data.
				if (IsNumberFixable(number, country, globalContId, i, (firstTime) ? backedUp : true)) {
					isInternationalized = true;
					backedUp = true;
					cont.mPhones.get(i).dirty = true;
					reds[i] = 2;
				}
			} else {
				reds[i] = 0;
			}
		}
		
		if (!isInternationalized && firstTime)
			return;
		
		if (isInternationalized) {
			cont.dirty.set(Contact.DIRTY_PHONES);
			cont.dirtyOverall = true;
		}		
		
		// Element 0 of the returned array is the contact's item.
		ContactItem cItem = (ContactItem)CommonMethods.PrepareBasicContactItemObject(cont, -1)[0];
		if (!firstTime) {
			if (internalData.contactItems.get(globalContId).checked)
				cItem.checked = true;
		}

		// Finds the first phone row (dataId 0). The walk below assumes phone rows run in mPhones
		// order with no row for deleted phones, since code 0 does not advance. For reds [1,0,2]
		// with the first phone row at 3, row 3 stays plain and row 4 turns red.
		int iterator = 0;
		for (i = 0; i < cItem.rows.size(); i++) {
			if (cItem.rows.get(i).dataId == 0) {
				iterator = i;
				break;
			}
		}
		
		for (i = 0; i < reds.length; i++) {
			if (reds[i] == 2) {
				cItem.rows.get(iterator++).red = true;
			} else if (reds[i] == 1)
				iterator++;
		}

		
		if (firstTime) {
			internalData.contactIdLocalGlobal.put(internalData.internFound, globalContId);
			internalData.internFound++;
			internalData.contactItems.put(globalContId, cItem);
			internalData.backupContactItems.put(globalContId, cItem.Clone());
			internalData.backupContacts.put(globalContId, backedCont);
		} else {
			ContactItem cItemOld = internalData.contactItems.get(globalContId);
			
			// Carries red marks over from the old item for phone rows with the same arrayId, so a
			// phone rewritten earlier stays highlighted after an edit.
			for (int j = 0; j < cItem.rows.size(); j++) {
				if (cItem.rows.get(j).dataId == 0) {
					for (i = 0; i < cItemOld.rows.size(); i++) {
						if (cItemOld.rows.get(i).dataId == 0 && cItemOld.rows.get(i).red) {
							if (cItemOld.rows.get(i).dataId == cItem.rows.get(j).dataId && cItemOld.rows.get(i).arrayId == cItem.rows.get(j).arrayId)
								cItem.rows.get(j).red = true;
						}
					}
				}
			}
			
			internalData.contactItems.put(globalContId, cItem);
		}
	}
	
	/**
	 * Tries three rules in order, writing to data kind 0 at arrayId. A number starting with the
	 * international prefix gets that prefix replaced by "+". Otherwise one starting with a
	 * non-empty trunk prefix gets it replaced by the country code. Otherwise a number longer than
	 * 4 characters that starts with a digit gets the country code put in front. Anything else,
	 * such as "+…" or a short code, is left unchanged and returns false.
	 */
	private boolean IsNumberFixable(String number, XMLParser.Country country, int globalContId, int arrayId, boolean backupExists) {
		boolean fixable = true;
		Contact cont = internalData.mContacts[globalContId];
		
		// Checked before the trunk prefix: with international prefix 00 and trunk prefix 0, a
		// number starting "00" must take this branch.
		if (number.startsWith(country.internationalprefix)) {
			if (!backupExists)
				internalData.backupContacts.put(globalContId, cont.Clone());
			InternalData.SetDataValue(cont, 0, arrayId, "+" + number.substring(country.internationalprefix.length()));
		} else if (country.trunkprefix != null && country.trunkprefix.length() > 0 && number.startsWith(country.trunkprefix)) {
			if (!backupExists)
				internalData.backupContacts.put(globalContId, cont.Clone());
			InternalData.SetDataValue(cont, 0, arrayId, country.countrycode + number.substring(country.trunkprefix.length()));
		} else {
			if (number.length() > 4 && Character.isDigit(number.charAt(0))) {
				if (!backupExists)
					internalData.backupContacts.put(globalContId, cont.Clone());
				InternalData.SetDataValue(cont, 0, arrayId, country.countrycode + number);
			} else
				fixable = false;
		}

		return fixable;
	}
	
	/**
	 * Uses the saved index first, without a range check. If none is saved, it uses the first three
	 * characters of the network operator code and returns the first country whose mcc matches. A
	 * missing operator, no match or any exception gives -1.
	 */
	private int GetCountryIndex() {
		int index;
		try {
			SharedPreferences settings = Resources.getPrefs();

			// Restore preferences
			index = settings.getInt(COUNTRY_PREFS, -1);
			if (index == -1) {
				// No saved country: match by the network operator's MCC
				TelephonyManager manager = (TelephonyManager)Resources.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				String mcc;
				try {
					mcc = manager.getNetworkOperator().substring(0, 3);
				} catch (Exception e) {
					return -1;
				}
				for (index = 0; index < InternalData.countries.size(); index++) {
					String contMcc = InternalData.countries.get(index).mcc;
					if (contMcc != null && mcc.equals(contMcc))
						return index;
				}
				return -1;
			}
			return index;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * commit writes synchronously. A failure is ignored, so the next run falls back to MCC
	 * matching or the dialog.
	 */
	private void SaveCountryIndex() {
		try {
			SharedPreferences settings = Resources.getPrefs();
			android.content.SharedPreferences.Editor editor = settings.edit();
			editor.putInt(COUNTRY_PREFS, countrySelected);
			editor.commit();
		} catch (Exception e) {
			;
		}
	}
}
