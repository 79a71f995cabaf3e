/*
 * Lets the user browse directories, starting at the public Downloads folder, and choose one as the
 * log directory. onCreate sets the layout and starting folder, then refreshList rebuilds the
 * choose button and the list for currentDir. Tapping an entry descends into it and refreshes. The
 * button stores the path in DebugLog, calls Optimizer.refreshLoggingPath and finishes the
 * activity.
 */
package com.privino.optimizer.logging;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.logging.DebugLog;

public class DirectoryPicker extends Activity
{
	/**
	 * Stays null until onCreate. Both listeners read it when clicked, not when they are created.
	 */
	private File currentDir = null;

	/**
	 * Keeps only non-hidden directories, sorted by File's natural pathname order. Requires a
	 * non-null array.
	 */
	private ArrayList<File> listDirectories(File[] files)
	{
		ArrayList<File> result = new ArrayList<File>();
		for (File file : files)
			if (file.isDirectory() && !file.isHidden())
				result.add(file);
		Collections.sort(result);
		return result;
	}

	private void refreshList()
	{
		Button btn = (Button)findViewById(R.id.dc_btnChoose);
		String dirName = currentDir.getName();
		// The root directory's name is empty, so it is shown as "/".
		if (dirName.length() == 0)
			dirName = "/";
		btn.setText(getString(R.string.directory_select, dirName));
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.setLogDirectory(currentDir.getAbsolutePath());
				Optimizer.refreshLoggingPath();
				finish();
			}
		});
		ListView list = (ListView)findViewById(R.id.dc_list);
		list.setTextFilterEnabled(true);
		// For an unreadable folder, the button has already been rebound to it, but the list keeps
		// its previous adapter. Tapping an old entry then resolves against the new folder and is
		// ignored unless it is a directory there.
		if(!currentDir.canRead()) {
			Toast.makeText(getApplicationContext(), R.string.directory_unable_read, Toast.LENGTH_LONG).show();
			return;
		}
		final ArrayList<File> directories = listDirectories(currentDir.listFiles());
		String[] directoryNames = new String[directories.size()];
		for (int i = 0; i < directories.size(); ++i)
			directoryNames[i] = directories.get(i).getName();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dc_list_item, directoryNames);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Each list entry is a bare name, so it is resolved against currentDir at click
				// time. An entry that is no longer a directory is ignored.
				File dir = new File(currentDir, (String)parent.getItemAtPosition(position));
				if (!dir.isDirectory())
					return;
				currentDir = new File(dir.getAbsolutePath());
				refreshList();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Portrait orientation is requested again on every configuration change delivered to this
		// activity.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onConfigurationChanged(newConfig);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dc_chooser_list);
		currentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		refreshList();
	}
}
