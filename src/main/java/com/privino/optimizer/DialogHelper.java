/*
 * Shows modal Android dialogs that block the calling code until the user answers, then return the
 * answer as a DialogResult. Each show method stores a default in the static result, creates a new
 * static handler on the calling thread's Looper, shows the dialog and runs a nested Looper.loop().
 * Every button and cancel listener writes result and sends one message to handler, whose
 * handleMessage throws. The exception unwinds out of the nested loop and is caught, so the method
 * returns whatever result last held. Because handler and result are static, a call made while
 * another dialog is waiting overwrites both.
 */
package com.privino.optimizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.Helper;

import app.contactedit.SortSpec;
import app.contactedit.StepsChoosingAdapter;

import app.steps.OptimizationStep;
import app.steps.FinalOverwriteStep;
import app.steps.FinalPreviewStep;

public abstract class DialogHelper {

	public static enum DialogResult {Yes, No, Ok, Cancel, Action};

	/**
	 * Recreated by every show method; the no-argument Handler constructor binds it to the calling
	 * thread's Looper, so callers must run on a thread that has one.
	 */
	private static Handler handler;
	/**
	 * Answer of the dialog currently waiting; listeners write it during the nested loop and the
	 * show method reads it after the loop ends.
	 */
	private static DialogResult result;
	
	private static void createHandler() {
		
		// Throwing is the only way the nested Looper.loop() in each show method ends; the
		// exception leaves message dispatch and is caught right after loop().
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// just finish Looper
				throw new RuntimeException();
			}
		};
	}
	
	public static DialogResult showSyncWarning() {

	    // Action is also what a cancel returns, because onCancel leaves result untouched; back or
	    // an outside touch returns the same value as the open-settings button.
	    result = DialogResult.Action;
	    
	    createHandler();	

		AlertDialog.Builder builder = new AlertDialog.Builder(Helper.getOptimizer());
		builder.setMessage(Helper.getString(R.string.opt_screentext_syncwarning));

		builder.setNegativeButton(Helper.getString(R.string.opt_button_skip), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = DialogResult.Ok;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		builder.setPositiveButton(Helper.getString(R.string.opt_button_opensettings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = DialogResult.Action;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				handler.sendMessage(handler.obtainMessage());
			}
		});
		builder.setCancelable(true);
		
		builder.show();
		
        // Blocks here while still dispatching UI events, until a listener's message makes the
        // handler throw.
        try {
        	Looper.loop();
        } catch(RuntimeException r) {}	        
        
		return result;
	}    		    		    	
	
	public static DialogResult showHtmlDialog(String s, boolean hasOtpLinks) {
		
	    // Kept when the dialog is cancelled; each button overwrites it.
	    result = DialogResult.Cancel;
	    
	    createHandler();	

		AlertDialog.Builder builder = new AlertDialog.Builder(Helper.getOptimizer());
		builder.setMessage(Html.fromHtml(s));

		// With hasOtpLinks only a pay button is offered, returning Action; otherwise Ok, Cancel
		// and a neutral pay button map to Ok, Cancel and Action.
		if (hasOtpLinks) {
			builder.setPositiveButton(R.string.opt_button_pay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result = DialogResult.Action;
					handler.sendMessage(handler.obtainMessage());
				}
			});
		} else {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result = DialogResult.Ok;
					handler.sendMessage(handler.obtainMessage());
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result = DialogResult.Cancel;
					handler.sendMessage(handler.obtainMessage());
				}
			});
			builder.setNeutralButton(R.string.opt_button_pay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result = DialogResult.Action;
					handler.sendMessage(handler.obtainMessage());
				}
			});
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				result = DialogResult.Cancel;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		
		builder.setCancelable(true);
		
		builder.show();
		
        try {
        	Looper.loop();
        } catch(RuntimeException r) {}	        
        
		return result;
	}
	    		    	
	/**
	 * Blocks until OK or cancel and returns nothing; a null title leaves the dialog untitled.
	 */
	public static void showMessage(String title, String s) {
	    	    
	    createHandler();	

		AlertDialog.Builder builder = new AlertDialog.Builder(Helper.getOptimizer());
		
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(s);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendMessage(handler.obtainMessage());
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				handler.sendMessage(handler.obtainMessage());
			}
		});
		
		builder.show();
		
        try {
        	Looper.loop();
        } catch(RuntimeException r) {}	        	        
	}
	
	/**
	 * Lets the user tick which steps of s to run and, on confirm, removes unticked steps from s in
	 * place. Returns Ok only when the button is pressed and a listed step remains; returns Cancel
	 * otherwise.
	 */
	public static DialogResult showStepsDialog(List s) {
		
	    result = DialogResult.Cancel;
	    
	    createHandler();	

	    final Dialog dialog = new Dialog(Helper.getOptimizer(), android.R.style.Theme_Holo_Dialog_NoActionBar);

	    dialog.setContentView(R.layout.opt_dialog_stepschoosing);
	    
	    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

	    dialog.setCancelable(true);
	    		    	    	    
	    List list = new ArrayList();
	    
	    // Final preview and overwrite steps are never listed, so they cannot be unticked; each
	    // other step becomes a row whose ascending flag holds its ticked state, starting from
	    // isSelectable().
	    for (int i = 0; i < s.size(); i++) {
	    	if ((s.get(i) instanceof FinalPreviewStep) || (s.get(i) instanceof FinalOverwriteStep)) {
	    		continue;
	    	}
	    	SortSpec row = new SortSpec(((OptimizationStep) s.get(i)).getTitle(), ((OptimizationStep) s.get(i)).getSummary());
	    	row.setAscending(((OptimizationStep) s.get(i)).isSelectable());
	    	list.add(row);
	    }
 
		ListView listView = (ListView) dialog.findViewById(R.id.opt_stepschoosing_list);
		listView.setAdapter(new StepsChoosingAdapter(Helper.getOptimizer(), list));
		
		MenuDesigner.applyDefaultStyle((TextView) dialog.findViewById(R.id.opt_stepschoosing_header));
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface i) {
				i.dismiss();
				handler.sendMessage(handler.obtainMessage());
			}
		});
		
		((Button) dialog.findViewById(R.id.opt_stepschoosing_but)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing does not fire the cancel listener, so Ok set here is what the method
				// returns.
				dialog.dismiss();
				result = DialogResult.Ok;
				handler.sendMessage(handler.obtainMessage());
			}
		});
				
		dialog.show();
		
        try {
        	Looper.loop();
        } catch(RuntimeException r) {}	        	        
        
        if (result == DialogResult.Ok) {
        	
    		// j is the position in s of row i; a removal shrinks s, so j steps back before the
    		// shared increment. This lines up only when the skipped final steps sit after every
    		// listed step. Example: s=[A,B,C,Final] with B unticked: i=0 keeps A, j=1; i=1 removes
    		// s[1], j=0 then 1; i=2 keeps C at s[1], j=2; s becomes [A,C,Final].
    		int j = 0;
        	for (int i = 0; i < list.size(); i++) {
	    		if (!((SortSpec) (list.get(i))).isAscending()) {
	    			s.remove(j--);
	    		}
	    		j++;
	    	}

        	// A final overwrite step now at the head means every listed step ahead of it was
        	// unticked, so there is nothing to run and Cancel is reported.
        	if (s.get(0) instanceof FinalOverwriteStep) {
        		result = DialogResult.Cancel;
        	}
        }
        
		return result;
	}    
	
	/**
	 * Asks a yes/no question and returns cancel when the dialog is cancelled; with cancelable
	 * false, back and outside touches do not cancel, so only Yes or No can end it.
	 */
	public static DialogResult showChoiceDialog(String title, String s, final DialogResult cancel, boolean cancelable) {
		
	    result = cancel;
	    
	    createHandler();	

		AlertDialog.Builder builder = new AlertDialog.Builder(Helper.getOptimizer());
		
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(s);

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = DialogResult.Yes;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = DialogResult.No;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				result = cancel;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		
		builder.setCancelable(cancelable);
		builder.show();
		
        try {
        	Looper.loop();
        } catch(RuntimeException r) {}	        	        
        
		return result;
	}    
	
}
