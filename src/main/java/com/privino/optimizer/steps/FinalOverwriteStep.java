/*
 * Runs the last wizard step, which writes the edited contacts back. ProcessContacts disables all
 * four navigation buttons. On the UI thread it then checks whether the data changed against the
 * previous step. If it changed, the write button opens a confirmation, and "yes" runs WriteData on
 * a new thread. If nothing changed, the step is marked written and only Finish is offered.
 * WriteData either saves or deletes each finalizable contact, or, when account merging is on,
 * reloads every ticked account and re-saves its contacts under the target account. Either way it
 * posts a report and the Finish button back to the UI thread. The static flags Optimizer.written
 * and Optimizer.writtenchanges record the outcome.
 */
package com.privino.optimizer.steps;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.optimizer.ContactSaverV2;
import com.privino.optimizer.InternalData;
import com.privino.optimizer.MigAccount;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.Resources;
import com.privino.optimizer.common.baseitem.Contact;
import com.privino.optimizer.view.ButtonTypes;

import java.util.ArrayList;

/////////////////////////////////////////////////////////////////////////////////////////
//
//Purpose: Step implementation for "Final Overwrite" worker step.
//
/////////////////////////////////////////////////////////////////////////////////////////
	public class FinalOverwriteStep implements IStep {
		
		/**
		 * Assigned in InitializeStep; only WriteData's per-contact path reads it, while the other
		 * paths go through the activity's internalData.
		 */
		InternalData internalData;
		
		@Override
		public void InitializeStep(InternalData internalData) {
			this.internalData = internalData;
			// Both flags are reset on entry, so a result from an earlier run is not carried over.
			Optimizer.written = false;
			Optimizer.writtenchanges = false;
		}
		
		@Override
		public void ResetStep() {
			
		}
		
		@Override
		public void ProcessContacts() {
			
			// All four buttons stay off until a result is known; both outcomes later switch on
			// only the third one.
			Resources.getActivity().mButtonsHandler.SetActive(false, false, false, false);
			Optimizer.written = false;
			
			Resources.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Button but = (Button)Resources.getActivity().findViewById(R.id.opt_finaloverwrite_write);
					// Compares the data against the step just before the current one.
					if (Resources.getActivity().internalData.HasChanged(Resources.getActivity().steps.get(
							Resources.getActivity().stepCurrent - 1))) {
						// Records that something is to be written; written stays false until a
						// successful write.
						Optimizer.writtenchanges = true;
						but.setEnabled(true);
						but.setText(R.string.opt_button_write);
						
						but.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (!Optimizer.StartAlertDialog()) {
									new AlertDialog.Builder(Resources.getActivity())
										.setMessage(Resources.getString(R.string.opt_screentext_finaloverwriteconfirm))
										.setCancelable(false)
										.setPositiveButton(R.string.opt_button_yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												Optimizer.StopAlertDialog();
												dialog.dismiss();
												// Writing runs off the UI thread; WriteData posts
												// its own UI updates through runOnUiThread.
												new Thread() {
													public void run() {
														int total = WriteData();
														// contactsEnding is taken from WriteData's return
														// value only when the wizard is not active.
														if (!Resources.getActivity().wizardActive) {
															Resources.getActivity().internalData.contactsEnding = total;	
														}
													}
												}.start();
											}
										})
										.setNegativeButton(R.string.opt_button_no, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// "No" only releases the dialog lock, so the write
												// button stays enabled for another try.
												Optimizer.StopAlertDialog();
										     	}
										})
										.show();
								}
							}	
						});
					} else {
						((TextView)Resources.getActivity().findViewById(R.id.opt_main_layoutStepname))
							.setText(Resources.getString(R.string.opt_steps_finaloverwrite_nochanges));
						((TextView)Resources.getActivity().findViewById(R.id.opt_main_layoutTitle)).setText("");
						but.setVisibility(View.INVISIBLE);
						// With nothing to write, the step counts as written, and the ending count
						// equals the beginning count.
						Optimizer.written = true;
						
						Resources.getActivity().internalData.contactsEnding = Resources.getActivity().internalData.contactsBeginning;
						
						Resources.getActivity().mButtonsHandler.SetText(Resources.getString(R.string.opt_button_finish), ButtonTypes.next);
						// This is the same pair of button calls that WriteData makes once it
						// finishes.
						Resources.getActivity().mButtonsHandler.SetActive(false, false, true, false);
						
						((TextView)Resources.getActivity().findViewById(R.id.opt_finaloverwrite_report)).setText(Html.fromHtml("<b><big><font color='#fb605e'>" +
								Resources.getString(R.string.opt_screentext__nochangesmade) + "</font></big></b>"), TextView.BufferType.SPANNABLE);
					}
				}
			});
		}
				
		/**
		 * Returns the contact count after writing. In the per-contact path that is
		 * mContacts.length minus finalizable deleted contacts, for example 120 - 5 = 115. In the
		 * merge path it stays 0, as it does if a failure occurs before it is set.
		 */
		public int WriteData() {
			int totalContacts = 0;
			try {
				boolean success;
				final StringBuilder report = new StringBuilder();
								
				//Write data
				InternalData.contactSaver = new ContactSaverV2();
				
				if (!Resources.getActivity().toolboxAccMerging) {
					totalContacts = internalData.mContacts.length;
					success = true;
					Resources.getActivity().ShowProgressDialog(Resources.getString(R.string.opt_screentext_finalwritingdata), totalContacts);
					Contact contact;
					for (int i = 0; i < internalData.mContacts.length; i++) {
						contact = internalData.mContacts[i];
						Optimizer.SetProgressBar(i);
	
						// Contacts that are not finalizable are neither saved nor deleted.
						if (contact.finalizable) {
							try {
								if (contact.deleted) {
									totalContacts--;
									InternalData.contactSaver.deleteContact(contact);	
								} else {
									InternalData.contactSaver.processContact(contact);
								}
							} catch (Exception e) {
								success = false;
								report.append(internalData.mContacts[i].getLabel() + ": " + 
										Resources.getString(R.string.opt_screentext__processingfailed) + "\n");
							}
						}
					}
				} else {
					int total = 0;
					
					// In merge mode the first step is cast to AccountMergeStep; any failure here
					// falls through to the outer catch and its generic message.
					ArrayList<Boolean> ticks = ((AccountMergeStep)Resources.getActivity().steps.get(0)).ticks;
					int accTarget = ((AccountMergeStep)Resources.getActivity().steps.get(0)).accTarget;
					
					//Free up the internal data.
					Resources.getActivity().internalData.mContacts = null;
					
					//Count total number of contacts
					for (int k = 0; k < Resources.getActivity().internalData.mAccountsUsed.size(); k++) {
						// Accounts beyond the end of ticks are treated as unticked.
						if (ticks.size() > k) {
							if (ticks.get(k)) {
								// The progress maximum is the sum of the counts of the ticked
								// accounts.
								total += Resources.getActivity().internalData.mAccountsUsed.get(k).count;
							}
						}
					}
					
					Resources.getActivity().ShowProgressDialog(Resources.getString(R.string.opt_screentext_finalwritingdata), total);
					success = true;
					// total is reused from here on as the running progress value.
					total = 0;
					MigAccount targetAcc = Resources.getActivity().internalData.mAccountsWritable.get(accTarget);
					// The target's count is kept from before the merge for the check after the
					// loop.
					int targetAccCount = targetAcc.count;					
					
					try {
						//Go through all 'ticked' accounts and move their contacts to the target one.
						accounts:
						for (int k = 0; k < Resources.getActivity().internalData.mAccountsUsed.size(); k++) {
							if (ticks.size() > k) {
								if (ticks.get(k)) {
									MigAccount curAcc = Resources.getActivity().internalData.mAccountsUsed.get(k);
									
									//In case we just target the existing account [skip the next step].
									if (!targetAcc.equals(curAcc.name, curAcc.type)) {
										// The loader is pointed at the account and reset so
										// loading starts from its first contact.
										InternalData.contactLoader.setSelectedAccount(curAcc);
										InternalData.contactLoader.reset();
										
										Contact cont;
										while (true) {
											//Load each contact
											cont = InternalData.contactLoader.loadNext();
											total++;
											Optimizer.SetProgressBar(total);
											
											// A null result ends this account; the labelled
											// continue goes straight to the next account.
											if (cont == null) {
												continue accounts;
											} else {
												try {
													// Both account fields are marked dirty, and
													// dirtyOverall is set, before the contact is handed
													// to processContact.
													cont.mAccountName = targetAcc.name;
													cont.mAccountType = targetAcc.type;
													cont.dirty.set(Contact.DIRTY_ACC_NAME);
													cont.dirty.set(Contact.DIRTY_ACC_TYPE);
													cont.dirtyOverall = true;
													InternalData.contactSaver.processContact(cont);
												} catch (Exception e) {
													success = false;
													report.append(
															cont.getLabel() + ": " + 
															Resources.getString(R.string.opt_screentext__processingfailed) + "\n");
												}
											}
										}
										
									}
									// The loading loop above only leaves through continue
									// accounts, so this line is reached only when curAcc is the
									// target, and it advances progress by that account's whole
									// count.
									total += curAcc.count;
								}
							}
						}
					} catch (Exception e) {
						success = false;
						report.append(Resources.getString(R.string.opt_screentext__processingfailed_accounts));
					}
					
					// If the target's count was 0 before the merge and is non-zero now, the target
					// is added to mAccountsUsed.
					if (targetAcc.count != 0 && targetAccCount == 0) {
						Resources.getActivity().internalData.mAccountsUsed.add(targetAcc);
					}
				}
		      
				// Final copies are needed so the runnable can read the report and the result.
				final String reportConst = report.toString();
				final boolean successConst = success;
				// The progress dialog is dismissed before the result screen is posted.
				Optimizer.DismissProgressBar();
				Resources.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Resources.getActivity().mButtonsHandler.SetText(Resources.getString(R.string.opt_button_finish), 
									ButtonTypes.next);
							Resources.getActivity().mButtonsHandler.SetActive(false, false, true, false);
							
							Button but = (Button)Resources.getActivity().findViewById(R.id.opt_finaloverwrite_write);
							// On success the step is marked written and the write button turns
							// into the rating button. On failure the report lists each failed
							// label, the button is hidden, and written stays false.
							if (successConst) {
								Optimizer.written = true;
								but.setText(R.string.opt_button_rateapp);
								but.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										LaunchMarketRating();
									}
								});
								
								((TextView)Resources.getActivity().findViewById(R.id.opt_finaloverwrite_report)).setText(Html.fromHtml("<b><big>" +
										"<font color='#fb605e'>" + Resources.getString(R.string.opt_screentext__datasavedsuccessfully) + "</font></big></b><br /><br />" + 
										Resources.getString(R.string.opt_screentext__datasavedsuccessfully2) + " " + Resources.getString(R.string.app_name) + ".<br />" + 
										Resources.getString(R.string.opt_screentext__datasavedsuccessfully3)), TextView.BufferType.SPANNABLE);
										
							} else {
								((TextView)Resources.getActivity().findViewById(R.id.opt_finaloverwrite_report)).setText(
									Resources.getString(R.string.opt_screentext__errorsoccured) + ":\n\n" + reportConst);
								but.setVisibility(View.INVISIBLE);
							}
							
						} catch (Exception e) {
							
						}
					}
				});
				
			} catch (Exception e) {
				// Any failure not caught further in shows a generic message and hides the write
				// button.
				Resources.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((TextView)Resources.getActivity().findViewById(R.id.opt_finaloverwrite_report)).setText(
								Resources.getString(R.string.opt_exception_finaloverwrite));
						((Button)Resources.getActivity().findViewById(R.id.opt_finaloverwrite_write)).setVisibility(View.INVISIBLE);
					}
				});
			}
			return totalContacts;
		}
		
		@Override
		public void LongClick(final int globalContId, final int group) { }
		
		@Override
		public void ShowContactEditing(final int globalContId, final int group) { }
		
		@Override
		public void RegenerateContactItem(final int globalContId, final int group) { }
		
		@Override
		public LinearLayout GetNextPageItem() {
			return null;
		}

		@Override
		public boolean NextPage() {
			return false;
		}

		@Override
		public boolean SkipPage() {
			return false;
		}

		@Override
		public boolean BackPage() {
			return false;
		}

		@Override
		public void SkipStep() {

		}
		
		@Override
		public void FinalizeStep() {

		}
		
		@Override
		public void DeselectAll() {

		}
		
		@Override
		public void SelectAll() {
			
		}
		
		@Override
		public HeaderType GetHeaderType() {
			return HeaderType.FinalOverwrite;
		}
		
		@Override
		public String GetHeaderTitle() {
			return Resources.getString(R.string.opt_steps_finaloverwrite);
		}

		@Override
		public String GetHeaderDescription() {
			return Resources.getString(R.string.opt_screentext_finaloverwrite);
		}
		
		@Override
		public String GetHeaderShortDescription() {
			return null;
		}
		
		@Override
		public String GetLoadingMessage() {
			return null;
		}
		
		@Override
		public void SetHeader(LinearLayout header) {
			
		}
		
		@Override
		public int GetLayoutId() {
			return R.layout.opt_finaloverwrite;
		}

		@Override
		public int GetItemsListId() {
			return -1;
		}

		@Override
		public int GetItemsCurrentFrom() {
			return 0;
		}

		@Override
		public int GetItemsCurrentTo() {
			return 0;
		}

		@Override
		public int GetItemsTotal() { 
			return 0;
		}

		@Override
		public String GetItemsName() {
			return null;
		}

		@Override
		public boolean GetButtonBack() {
			return false;
		}

		@Override
		public boolean GetButtonCancel() {
			return false;
		}

		@Override
		public boolean GetButtonNext() {
			return false;
		}

		@Override
		public boolean GetButtonSkip() {
			return false;
		}
		
		@Override
		public boolean AllowNext() {
			return true;
		}
		
		@Override
		public int AllowCancelledText() {
			return 0;
		}
		
		@Override
		public int GetToolboxDrawable() {
			return 0;
		}

		//Purpose: Called when the 'Market Rating' button is clicked in the final step
		public static void LaunchMarketRating() {
			// Builds a market link from the package name; if no installed activity can open it, a
			// short toast is shown instead.
			Uri uri = Uri.parse("market://details?id="+ Resources.getPkgName());
					
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);		 
			try {
				Resources.getActivity().startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(Resources.getActivity(), 
						Resources.getString(R.string.opt_screentext_finaloverwrite_marketerror), Toast.LENGTH_SHORT).show();
			}
		}
	}
