/*
 * Builds the toolbox list screen and handles taps on it. Initialize turns each step into a row
 * with a recased title, then adds two fixed link rows, and keeps the steps in a static list so
 * that a row position maps to a step by index. Taps on the step rows clear the shared lists, reset
 * and queue the chosen step, and switch the optimizer to screen 6. Taps on the two link rows start
 * the migrator app, its store page, or a web page. Warnings go through the
 * StartAlertDialog/StopAlertDialog pair.
 */
package com.privino.optimizer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.privino.optimizer.steps.IStep;
import com.privino.optimizer.view.ViewAccountTarget;
import com.privino.optimizer.view.ViewAccountTargetAdapter;

import java.util.ArrayList;
import java.util.List;

public class Toolbox 
{
  /**
   * Kept in the same order as the list rows, so positions below its size index straight into it;
   * rebuilt on each Initialize.
   */
  static ArrayList<IStep> toolboxSteps;
    
  public static void Initialize(List<IStep> stepList, LinearLayout layoutToolbox, final Optimizer optimizer)
  {
    toolboxSteps = new ArrayList<IStep>();
    ArrayList<ViewAccountTarget> listToolbox = new ArrayList<ViewAccountTarget>();
    
    for (int i = 0; i < stepList.size(); i++)
    {
      StringBuilder text = new StringBuilder(stepList.get(i).GetHeaderTitle()); 
      // Starts at index 1 so the first character keeps its case: "MERGE ACCOUNTS" becomes "Merge
      // accounts".
      for (int j = 1; j < text.length(); j++)
      {
        text.setCharAt(j, Character.toLowerCase(text.charAt(j)));
      }
      
      listToolbox.add(new ViewAccountTarget(text.toString(), stepList.get(i).GetHeaderShortDescription()));
      toolboxSteps.add(stepList.get(i));
    }
    
    // These two rows come after the steps, at positions toolboxSteps.size() and
    // toolboxSteps.size() + 1, which the click handler relies on.
    listToolbox.add(new ViewAccountTarget(Resources.getString(R.string.opt_toolbox_link1_header), Resources.getString(R.string.opt_toolbox_link1_text)));
    listToolbox.add(new ViewAccountTarget(Resources.getString(R.string.opt_toolbox_link2_header), Resources.getString(R.string.opt_toolbox_link2_text)));
    
    ListView listView = (ListView)layoutToolbox.findViewById(R.id.opt_toolbox_list); 
    ViewAccountTargetAdapter adapter = new ViewAccountTargetAdapter(Resources.getActivity(), 
                                                                    listToolbox, true);
  
    listView.setAdapter(adapter);
    
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
      {        
        // Row 0 is refused with a message when exactly one account is used and exactly one is
        // writable, subject to the equals check on the first used account.
        if(position == 0 &&
           Resources.getActivity().internalData.mAccountsUsed.size() == 1 && Resources.getActivity().internalData.mAccountsWritable.size() == 1 && Resources.getActivity().internalData.mAccountsUsed.get(0).equals(Resources.getActivity().internalData.mAccountsUsed.get(0).name, 
                                                                                                                                                                                                                  Resources.getActivity().internalData.mAccountsUsed.get(0).type))
        {
          // The message is shown only when StartAlertDialog returns false, and StopAlertDialog is
          // called right after it.
          if(!Optimizer.StartAlertDialog())
          {          
            optimizer.DisplayMessage(R.string.opt_screentext_menu_accountmergingnotpossible);
            Optimizer.StopAlertDialog();
          }
        }
        else if(position == toolboxSteps.size())
        {
          try
          {
            // Starts the installed migrator through an explicit component, bringing an existing
            // task to the front; otherwise it opens the store page.
            if(Resources.appInstalledOrNot("com.privino.migrator"))
            {
              
              Intent mIntent = new Intent(Intent.ACTION_MAIN);
              mIntent.setComponent(new ComponentName("com.privino.migrator", "com.privino.migrator.AndroidConnectorNewActivity"));
              mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              Resources.getActivity().startActivity(mIntent);
          
            }
            else
            {
              try
              {
                // Uses the market scheme first; if no activity handles it, the web store address
                // is tried instead.
                Resources.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.privino.migrator")));
              }
              catch (ActivityNotFoundException anfe)
              {
                Resources.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.privino.migrator")));
              }
            }
          }
          catch (Exception e)
          {        
          
          }
        }
        else if(position == toolboxSteps.size() + 1)
        {
          try
          {
            Resources.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/product.htm")));
          }
          catch (Exception e)
          {        
        	
          }
        }
        else if (optimizer.internalData.mAccountTarget == -1 && position != 0)
        {
          if(!Optimizer.StartAlertDialog())
          {
            optimizer.DisplayMessage(R.string.opt_screentext_menu_noaccountselected);
            Optimizer.StopAlertDialog();
          }
        }
        else if (optimizer.duplicatesProcessed || position == 0)
        {
          optimizer.internalData.ClearLists();

          toolboxSteps.get(position).ResetStep();
          optimizer.AddSteps(toolboxSteps.get(position));
          
          optimizer.SwitchFromLayout();
          optimizer.mScreen = 6;
          optimizer.SwitchToLayout();
        }
        else
        {           
          // Otherwise the user must confirm; the dialog cannot be cancelled, so one of the two
          // buttons always calls StopAlertDialog.
          if(!Optimizer.StartAlertDialog())
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(Resources.getActivity());
            builder.setMessage(Resources.getString(R.string.opt_screentext_menu_noduplicatesprocessed))
                   .setCancelable(false)
                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
                   {
                     @Override
                     public void onClick(DialogInterface dialog, int id) 
                     {
                       Optimizer.StopAlertDialog();
          
                       optimizer.internalData.ClearLists();
                       // On yes, deleted contacts are restored as well as the lists cleared before
                       // the step runs.
                       optimizer.internalData.UnDeleteContacts();
                       
                       toolboxSteps.get(position).ResetStep();
                       optimizer.AddSteps(toolboxSteps.get(position));
            
                       optimizer.SwitchFromLayout();
                       optimizer.mScreen = 6;
                       optimizer.SwitchToLayout();  
                     }
                   })
                   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
                   {
                     @Override
                     public void onClick(DialogInterface dialog, int id) 
                     {
                       Optimizer.StopAlertDialog();
                     }
                   }).show();
          }
        }
      }
    });
  }
}
