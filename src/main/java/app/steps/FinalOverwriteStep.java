/*
 * Final screen of the optimization flow: it decides whether anything needs writing, offers a
 * full-screen preview of the pending changes, and writes them back to the contact store on a
 * background thread. execute() looks at the step before this one and shows either write, preview
 * and summary buttons or a no-changes message with a home button. Pressing write goes through a
 * yes/no confirmation and then runs writeChanges(). That method saves or deletes every session
 * contact or, on the account-merging screen, moves contacts from the chosen source accounts to the
 * destination account, then posts the result view to the UI thread. The preview dialog is driven
 * by a lazily created FinalPreviewStep kept in delegate, and this step's item callbacks are
 * forwarded to it.
 */
package app.steps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.PurchaseFlow;
import app.contactdata.ChangeFlag;
import app.contact.Contact;
import app.contactedit.ButtonType;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.contacts.AccountInfo;
import app.contacts.CommonMethods;
import app.contacts.ContactLoader;
import app.contacts.ContactSaver;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.filter.OptimizerDialogs;
import app.logging.DebugLog;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.ScreenStateMachine;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Final step of contact optimization.
 * Writes changes to contacts and shows further actions.
 */
public class FinalOverwriteStep extends BaseStep implements SelectionListener {
	
	/**
	 * Opens the app store details page for this package through a market: URI. When no installed
	 * activity handles that URI, the exception is logged and a short toast is shown instead of
	 * letting it escape.
	 */
	public static void openMarketPage() {
		Uri uri = Uri.parse("market://details?id=" + Helper.getPackageName());
		Intent myAppStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
		
		try {
			Helper.getOptimizer().startActivity(myAppStoreIntent);
		} catch (ActivityNotFoundException e) {
			if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "lmr_10", DebugLog.formatException(e));
			Toast.makeText(Helper.getOptimizer(), Helper.getString(R.string.opt_screentext_finaloverwrite_marketerror), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Preview step behind the dialog from showDialog. It stays null until the first preview is
	 * opened, so the forwarding callbacks below do nothing before that.
	 */
	FinalPreviewStep delegate;
	
	/**
	 * Session set by init; it supplies the contacts that writeChanges saves and the change tracker
	 * used by the preview.
	 */
	InternalData session;
	
	@Override
	public OptimizationStep.StepKind getStepKind() {
		return OptimizationStep.StepKind.None;
	}

	/**
	 * Item callbacks here, in executeAction and in applyItem go to the preview step so edits in
	 * the preview dialog reach its list; they are ignored while no preview has been opened.
	 */
	@Override
	public void onSaved(ContactItem type) {
		if (delegate != null) {
			delegate.onSaved(type);
		}
	}

	@Override
	public void onItemAction(ContactItem type) {
		if (delegate != null) {
			delegate.onItemAction(type);
		}
	}

	/**
	 * This step shows no list header, so the header holder is hidden.
	 */
	@Override
	public void accept(HeaderManager inflater) {
		inflater.hide();
	}

	@Override
	public void setContainer(LinearLayout header) {
	}

	@Override
	public ContactListAdapter.DisplayMode getItemType() {
		return ContactListAdapter.DisplayMode.None;
	}

	/**
	 * Back, next and cancel all report disabled; the way onward is the buttons set up in execute
	 * and the next button relabelled there or in writeChanges.
	 */
	@Override
	public boolean isBackEnabled() {
		return false;
	}

	@Override
	public OptimizationStep.StepGroup getGroup() {
		return OptimizationStep.StepGroup.Other;
	}

	@Override
	public int getFoundCount() {
		return 0;
	}

	@Override
	public int getFixedCount() {
		return 0;
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_finaloverwrite;
	}

	@Override
	public String getProgressText() {
		return null;
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public boolean isNextEnabled() {
		return false;
	}

	@Override
	public void executeAction(ContactItem type, OptimizationStep.ActionType kind) {
		if (delegate != null) {
			delegate.executeAction(type, kind);
		}
	}

	@Override
	public boolean isCancelEnabled() {
		return false;
	}

	@Override
	public int getErrorResId() {
		return 0;
	}

	@Override
	public void updateHeader() {
	}

	/**
	 * -1 because this step has no list of its own; the preview list lives in the dialog.
	 */
	@Override
	public int getListId() {
		return -1;
	}

	@Override
	public void applyItem(ContactItem type) {
		if (delegate != null) {
			delegate.applyItem(type);
		}
	}
	
	/**
	 * Click handler for the write button once purchased. isBusyBlocked guards against repeated
	 * taps, and every exit from the confirmation (yes, no, cancel) calls clearBusy so the guard is
	 * released. On yes the write runs on a new thread, and writeChanges posts its own view updates
	 * back to the UI thread.
	 */
	class ConfirmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			if (Optimizer.isBusyBlocked()) { 
				return; 
			}
			
			new AlertDialog.Builder(Helper.getOptimizer())
				.setMessage(Helper.getString(R.string.opt_screentext_finaloverwriteconfirm))
				.setCancelable(true)
				.setPositiveButton(R.string.opt_button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						Optimizer.clearBusy();
						dialog.dismiss();
						
						Thread thread = new Thread() {
							public void run() {
								writeChanges();
							}
						};
						
						thread.start();
					}
				})
				.setNegativeButton(R.string.opt_button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Optimizer.clearBusy();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						Optimizer.clearBusy();
					}
				})
				.show();
		}
		
	}
	
	/**
	 * Views of the opt_finaloverwrite layout, looked up in execute. writeButton, previewButton and
	 * summaryButton are assigned only in the changed-data branch there, and writeChanges uses them
	 * afterwards.
	 */
	Button writeButton;
	Button previewButton;
	Button summaryButton;
	TextView headerText;
	TextView descrText;

	// Dialog to show changes before writing them
	public void showDialog(final InternalData session) {
		
		// Builds a full-screen dialog from the main optimizer layout, so the preview shows a
		// header, title, list and a next button relabelled as close, like a normal step.
		final Dialog dlg = new Dialog(Helper.getOptimizer(), android.R.style.Theme_Holo_Dialog_NoActionBar);
		
		dlg.setContentView(R.layout.opt_main);
		dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dlg.setCancelable(true);
		
		// Setup step preview
		
		if (delegate == null) {
			// First opening: the preview step is initialised with the dialog's context and execute
			// fills session.changeTracker with one item per non-deleted contact. Later openings
			// keep those items and only reset the step state and the tracker's filter.
			delegate = new FinalPreviewStep();
			delegate.init(session, dlg.getContext());
			delegate.execute();
			delegate.reset();
		} else {
			delegate.resetState();
			session.changeTracker.resetFilter(true);
		}

		LinearLayout header = (LinearLayout)dlg.findViewById(R.id.opt__header_holder);
		// Header with sort and search buttons; setContainer lets the preview step show the
		// tracker's contact count in it.
		header.addView(InternalData.inflater.inflate(R.layout.opt__header_sortsearchnoselect, header, false));
		delegate.setContainer(header);
		
		header.findViewById(R.id.opt_header_butsort).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OptimizerDialogs.showSortDialog(session);
			}
		});
		
		header.findViewById(R.id.opt_header_butsearch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OptimizerDialogs.showFilterDialog(session, delegate, header, false);
			}
		});
		
		final TextView step = (TextView)dlg.findViewById(R.id.opt_main_layoutStepname);
		step.setText(delegate.getTitle());
		
		final TextView title = (TextView)dlg.findViewById(R.id.opt_main_layoutTitle);
		title.setText(delegate.getDescription());
		
		FrameLayout optMainRoot = (FrameLayout)dlg.findViewById(R.id.opt_main_layoutRoot);
		
		// The list view comes from the preview step's layout and is registered with the change
		// tracker before the adapter is set.
		final ListView list = (ListView)InternalData.inflater.inflate(delegate.getLayoutId(), optMainRoot, false);
		optMainRoot.addView(list);
		
		session.changeTracker.setListView(list);
		
		// Reset for each new dialog so the title starts visible.
		scrolled = false;
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}
			
			// arg1 is the index of the first visible row. The title is hidden once row 2 or later
			// is at the top and shown again only at row 0, so row 1 changes nothing: scrolling 0→3
			// hides it, 3→1 keeps it hidden, 1→0 shows it. If a visibility call throws, scrolled
			// is set to true, so the next event at row 0 tries to show the title again.
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				
				try {
					if (arg1 >= 2 && !scrolled) {
						
						title.setVisibility(View.GONE);
						
						scrolled = true;
					} else if (arg1 == 0 && scrolled) {
						
						title.setVisibility(View.VISIBLE);
						
						scrolled = false;
					}
				} catch (Exception e) {
					scrolled = true;
				}
			}
		});
		
		// The adapter is built from the tracker's current items using the preview step's display
		// mode, which is Deletable.
		ArrayList items = session.changeTracker.getItems();
		
		list.setAdapter(new ContactListAdapter(Helper.getOptimizer(), items, delegate.getItemType()));

		// Do not make list fast scrollable if it becomes too short
		CommonMethods.setFastScroll(list, session.changeTracker.getCount() >= 10);
		
		// Setup navigation buttons
		
		Button nextButton = (Button)dlg.findViewById(R.id.opt_main_next);
		
		// The layout's next button becomes the close button; closing only dismisses the dialog and
		// writes nothing.
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setText(Helper.getString(R.string.opt_button_close));
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dlg.dismiss();
			}
		});
		
		dlg.show();
	}
	
	/**
	 * Whether the preview dialog's title is currently hidden by scrolling; read and set by the
	 * scroll listener in showDialog.
	 */
	boolean scrolled = false;
	
	// Writes changes to each contact
	public int writeChanges() {
		
		// Until the purchase flag is set, nothing is written and 0 is returned without any view
		// update.
		if (!PurchaseFlow.purchased) {
		    return 0;
		}
		
		// Returned count. In the normal branch it starts at the number of session contacts and
		// drops by one per deleted contact, so 10 contacts with 3 deleted return 7, whether or not
		// their saves succeeded. In the account-merging branch it stays 0.
		int contactCount = 0;
		
		try {
			
			StringBuilder errors = new StringBuilder();
			boolean failed = false;
			
			// A new saver is created for each write run and kept in the shared InternalData field.
			InternalData.contactSaver = new ContactSaver();
			
			// On the account-merging toolbox screen contacts are moved between accounts; on any
			// other screen the edited session contacts are written back.
			if (!Helper.getOptimizer().screenState.isState(ScreenStateMachine.Screen.ToolboxStepScreenAccMerging)) {
				
				int position = 0;
				contactCount = session.contacts.size();
				
				Helper.getOptimizer().showProgress(Helper.getString(R.string.opt_screentext_finalwritingdata), contactCount, true);
				
				// Write changes to each contact
				
				Iterator iterator = session.contacts.iterator();
				// Each contact is either deleted or saved. A failure is logged and adds a line
				// with the contact's full name to the error text, and the loop goes on, so one
				// failing contact does not stop the rest.
				while (iterator.hasNext()) {
					Contact se = (Contact) iterator.next();
										
					// Progress is reported before the contact is handled, so positions run from 0
					// to size-1.
					Optimizer.updateProgress(position++);
					
					try {
						if (se.data.deleted) {
							contactCount--;
							InternalData.contactSaver.deleteContact(se);
						} else {
							InternalData.contactSaver.save(se);
						}
					} catch (Exception e) {
						if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "wr_10", DebugLog.formatException(e));
						errors.append(se.getFullName() + ": " + Helper.getString(R.string.opt_screentext__processingfailed) + "\n");
						failed = true;
					}
				}
				
			} else {
				
				// Account merging
				
				AccountInfo[] sources = (AccountInfo[]) ((AccountChooserStep)Helper.getOptimizer().steps.get(0)).selectedAccounts.toArray(new AccountInfo[0]);
				// The source and destination accounts are read from the first step; the cast
				// requires steps.get(0) to be an AccountChooserStep on this screen.
				AccountInfo destination = ((AccountChooserStep)Helper.getOptimizer().steps.get(0)).selectedAccount;
				
				// The progress maximum is the sum of the sources' contact counts; sources with 40
				// and 25 contacts give 65.
				int count = 0;
				
				for (AccountInfo source : sources) {
					count += source.count;
				}
				
				Helper.getOptimizer().showProgress(Helper.getString(R.string.opt_screentext_finalwritingdata), count, true);
				
				int position = 0;
				
				try {
					for (AccountInfo source : sources) {
						
						if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "wr_20", source.accountName + ";" + source.accountType);
						
						// A source that matches the destination is skipped, and its count is added
						// to the position so progress still moves past it.
						if (!destination.matches(source.accountName, source.accountType)) {
							
							// Any earlier loader is closed before a new one, filtered to this
							// source account, replaces it in the shared contactCache field.
							if (InternalData.contactCache != null)
								InternalData.contactCache.close();
							InternalData.contactCache = new ContactLoader(Helper.getOptimizer());
							InternalData.contactCache.setFilter(source);
							
							// Progress also advances on the final empty read
							while (true) {
								
								// Contacts of the source are read one at a time until loadNext
								// returns null.
								Contact contact = InternalData.contactCache.loadNext(true);
								
								Optimizer.updateProgress(++position);
								
								if (contact == null) {
									break;
								}
								
								try {
									// The destination account name and type are written into the
									// account fields, with the ACCOUNT_NAME and ACCOUNT_TYPE flags and
									// forced set before the save.
									contact.setAccountName(destination.accountName);
									contact.setAccountType(destination.accountType);
									
									contact.data.flags.set(ChangeFlag.ACCOUNT_NAME);
									contact.data.flags.set(ChangeFlag.ACCOUNT_TYPE);
									contact.data.dirty = true;
									
									InternalData.contactSaver.save(contact);
								} catch (Exception e) {
									if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "wr_30", DebugLog.formatException(e));
									// A failing contact is reported under its source account's
									// label, so several failures in one account repeat that label.
									errors.append(source.label + ": " + Helper.getString(R.string.opt_screentext__processingfailed) + "\n");
									failed = true;
								}
							}
						} else {
							position += source.count;
						}
					}
				} catch (Exception e) {
					// An exception outside a single contact's save, for example from the loader,
					// ends the merge for all remaining sources and adds one accounts error line.
					if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "wr_40", DebugLog.formatException(e));
					errors.append(Helper.getString(R.string.opt_screentext__processingfailed_accounts));
					failed = true;
				}
			}
			
			// Copied into final locals so the UI runnable below can read them.
			final boolean succeeded = !failed;
			final String errorsMessage = errors.toString();
			
			if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "wr_50", String.valueOf(succeeded) + ";" + errorsMessage);
			
			// Progress is dismissed on the worker thread before the result view is posted to the
			// UI thread.
			Optimizer.dismissProgress();
			
			// Result view: next becomes finish and is the only enabled nav button, preview and
			// summary are hidden, and the title gives way to the summary heading. Any exception
			// while updating views is only logged.
			Helper.getOptimizer().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					try {
						
						Helper.getOptimizer().navButtons.setButtonText(Helper.getString(R.string.opt_button_finish), ButtonType.next);
						Helper.getOptimizer().navButtons.setButtonsEnabled(false, false, true, false);
						
						previewButton.setVisibility(View.GONE);
						summaryButton.setVisibility(View.GONE);
						
						TextView title = (TextView)Helper.getOptimizer().optMainView.findViewById(R.id.opt_main_layoutTitle);
						TextView head2 = (TextView)Helper.getOptimizer().findViewById(R.id.opt_main_layoutStepname);
						
						title.setVisibility(View.GONE);
						head2.setText(Helper.getString(R.string.opt_steps_finaloverwrite_summary));
						
						// On success finishOnLastStep is set, the write button becomes a rate
						// button opening the store page, and a share button sends the app name and
						// link as plain text.
						if (succeeded) {
							
							Optimizer.finishOnLastStep = true;
							
							writeButton.setText(R.string.opt_button_rateapp);
							writeButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									openMarketPage();
								}
							});
							
							Button share = (Button)Helper.getOptimizer().findViewById(R.id.opt_finaloverwrite_share);
							share.setVisibility(View.VISIBLE);
							share.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);  
									sharingIntent.setType("text/plain");
									
									sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Helper.getString(R.string.app_name));
									sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Helper.getString(R.string.app_link));
									
									Helper.getOptimizer().startActivity(Intent.createChooser(sharingIntent, Helper.getString(R.string.opt_button_share_via)));
								}
							});
							
							headerText.setVisibility(View.VISIBLE);
							headerText.setText(Html.fromHtml(
								"<b><big><font color='#fb605e'>" + Helper.getString(R.string.opt_screentext__datasavedsuccessfully) + "</font></big></b>" + 
								"<br /><br />" + 
								Helper.getString(R.string.opt_screentext__datasavedsuccessfully2) + " " + Helper.getString(R.string.app_name) + "." + 
								"<br />" + 
								Helper.getString(R.string.opt_screentext__datasavedsuccessfully3)),
								TextView.BufferType.SPANNABLE);
							
						} else {
							
							// On failure the write button and description are hidden, and the
							// collected error lines are listed under the error heading.
							writeButton.setVisibility(View.GONE);
							descrText.setVisibility(View.GONE);
							
							headerText.setVisibility(View.VISIBLE);
							headerText.setText(Helper.getString(R.string.opt_screentext__errorsoccured) + ":\n\n" + errorsMessage);
						}
						
					} catch (Exception e) {
						if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "wr_60", DebugLog.formatException(e));
					}
				}
			});
			
			// Normal exit; the fallback below runs only when something outside the per-contact and
			// per-account handlers throws first.
			return contactCount;
			
		} catch (Exception e) {
			if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "wr_70", DebugLog.formatException(e));
		}
		
		// Fallback view for an unexpected failure shows only the generic write error; nav buttons
		// are not touched here.
		Helper.getOptimizer().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				writeButton.setVisibility(View.GONE);
				descrText.setVisibility(View.GONE);
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(Helper.getString(R.string.opt_exception_finaloverwrite));
			}
		});
		
		return contactCount;
	}
	
	/**
	 * Sets the write button's label and handler from the purchase flag as it is at the time of
	 * this call: write with confirmation once purchased, otherwise a pay button that starts the
	 * purchase request.
	 */
	public void setupWriteButton() {
		
		if (PurchaseFlow.purchased) {
			writeButton.setText(R.string.opt_button_write);
			writeButton.setOnClickListener(new ConfirmClickListener());
		} else {
			writeButton.setText(R.string.opt_button_pay);
			writeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					PurchaseFlow.requestPurchase();
				}
			});
		}
	}
	
	@Override
	public void reset() {
	}
	
	@Override
	public void execute() {
		
		// All nav buttons start disabled; the UI runnable enables only next, and only when there
		// is nothing to write.
		Helper.getOptimizer().navButtons.setButtonsEnabled(false, false, false, false);
		
		Optimizer.finishOnLastStep = false;
		
		Helper.getOptimizer().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				final Optimizer opt = Helper.getOptimizer();
				// This step is taken to be last in steps, so size-2 is the step shown before it.
				final int prevStepIndex = opt.steps.size() - 2; // previous step
				
				headerText = ((TextView)opt.findViewById(R.id.opt_finaloverwrite_header));
				descrText = ((TextView)opt.findViewById(R.id.opt_finaloverwrite_descr));
				
				// The write path is taken when the previous step changed session data, or whenever
				// that step is a ContactListSource.
				if (opt.session.hasChangedData((OptimizationStep)opt.steps.get(prevStepIndex)) || opt.steps.get(prevStepIndex) instanceof ContactListSource) {
					
					if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "pc_10", "changed");
					
					// paused is set on the write path; init clears it again.
					Optimizer.paused = true;
					
					writeButton = (Button)opt.findViewById(R.id.opt_finaloverwrite_write);
					writeButton.setVisibility(View.VISIBLE);
					setupWriteButton();

					opt.optMainView.findViewById(R.id.opt_main_layoutTitle).setVisibility(View.VISIBLE);
					
					summaryButton = (Button)opt.findViewById(R.id.opt_finaloverwrite_summary);
					// The statistics summary is offered only outside the toolbox screens.
					if (!(opt.screenState.isToolboxStepState())) {
						
						summaryButton.setVisibility(View.VISIBLE);
						summaryButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								OptimizerDialogs.showStatisticsDialog(session, opt.steps);
							}
						});
						
					}
					
					previewButton = (Button)opt.findViewById(R.id.opt_finaloverwrite_preview);
					// The preview is offered only when the previous step is not a
					// ContactListSource.
					if (!(opt.steps.get(prevStepIndex) instanceof ContactListSource)) {
						
						previewButton.setVisibility(View.VISIBLE);
						previewButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									showDialog(session);
								} catch (Exception e) {
									if (DebugLog.enabled) DebugLog.logMessage("Optimizer", "ah_10", DebugLog.formatException(e));
								}
							}
						});
						
					}
					
				} else {
					
					// No changes: the screen turns into a summary with next relabelled home, and
					// finishOnLastStep is set as on the success path after writing.
					if (DebugLog.enabled) DebugLog.logMessage("FinalOverwriteStep", "pc_10", "notchanged");
					
					TextView head2 = (TextView)opt.findViewById(R.id.opt_main_layoutStepname);
					head2.setText(Helper.getString(R.string.opt_steps_finaloverwrite_summary));
					
					opt.optMainView.findViewById(R.id.opt_main_layoutTitle).setVisibility(View.GONE);
					
					Optimizer.finishOnLastStep = true;
					
					opt.navButtons.setButtonText(Helper.getString(R.string.opt_button_home), ButtonType.next);
					opt.navButtons.setButtonsEnabled(false, false, true, false);
					
					descrText.setVisibility(View.GONE);
					
					headerText.setVisibility(View.VISIBLE);
					headerText.setText(Html.fromHtml("<b><big><font color='#fb605e'>" + Helper.getString(R.string.opt_screentext__nochangesmade) + "</font></big></b>"),
						TextView.BufferType.SPANNABLE);
					
				}
			}
		});
	}
	
	@Override
	public int getStatisticsLayoutId() {
		
		return -1;
	}
	
	@Override
	public int getStatisticsTextId() {
		
		return -1;
	}
	
	/**
	 * Reports changes and selection as enabled no matter what the session holds.
	 */
	@Override
	public boolean hasChanges() {
		return true;
	}
	
	@Override
	public boolean isSelectable() {
		return true;
	}
	
	@Override
	public boolean isSkipEnabled() {
		return false;
	}
	
	/**
	 * Stores the session and clears the two static flags that execute and writeChanges set, so
	 * values from an earlier run don't carry over.
	 */
	@Override
	public void init(InternalData session, Context context) {
		
		this.session = session;
		
		Optimizer.finishOnLastStep = false;
		Optimizer.paused = false;
		
		loadStrings(context, R.string.opt_steps_finaloverwrite, R.string.opt_screentext_finaloverwrite, 0);
	}
	
	@Override
	public OptimizationStep.StepCategory getCategory() {
		return OptimizationStep.StepCategory.None;
	}
	
}
