package com.VelreRel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.player.PlayerActivity;
import com.renvidex.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lists the files of the folder given in "searchFile", newest name first, and plays a tapped one
 * in PlayerActivity. The player's delete button (Ret_stat DELE) deletes that file here.
 */
public class FileManagerActivity extends Activity {
	private File folder;
	private final List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private File playing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager);
		folder = new File(getIntent().getStringExtra("searchFile"));
		((TextView) findViewById(R.id.common_title_text)).setText(folder.getName());
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.file_list);
		list.setEmptyView(findViewById(R.id.empty_view));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(files.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (playing != null && FullScreenBrowserActivity.Ret_stat == FullScreenBrowserActivity.DELE) {
			playing.delete();
		}
		FullScreenBrowserActivity.Ret_stat = FullScreenBrowserActivity.IDLE;
		playing = null;
		loadFiles();
	}

	private void loadFiles() {
		files.clear();
		File[] all = folder.listFiles();
		if (all != null) {
			for (File f : all) {
				if (f.isFile()) {
					files.add(f);
				}
			}
		}
		Collections.sort(files, Collections.reverseOrder());
		adapter.clear();
		for (File f : files) {
			adapter.add(f.getName());
		}
		adapter.notifyDataSetChanged();
	}

	/** Same extras as the gallery gives PlayerActivity: the file, its thumbnail path and its day. */
	private void play(File file) {
		playing = file;
		String path = file.getPath();
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("playFile", path);
		intent.putExtra("thrumb", (path.split("\\.")[0] + "_thrumb.jpeg").replace("RenviDex", "RenviDexThrumb"));
		intent.putExtra("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(file.lastModified())));
		startActivity(intent);
	}
}
