/*
 * Lists the stored device record names and routes to other screens: a tap opens EyePadView and a
 * long press opens InfoActivity, each given the tapped name as "current", while the add button
 * opens Settings. The long press and the add button both start for a result, and any result
 * reloads the list, so changes made there show on return.
 */
package smart.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import syririo.device.EyeDeviceManager;

public class ListActivity extends Activity {
	private ListView deviceList;
	/**
	 * Starts empty and is replaced only in loadList, which hands this same array to the adapter,
	 * so a list position is always a valid index into it.
	 */
	private String[] names = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		deviceList = (ListView) findViewById(R.id.device_list);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ListActivity.this, EyePadView.class);
				intent.putExtra("current", names[position]);
				startActivity(intent);
			}
		});
		deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ListActivity.this, InfoActivity.class);
				intent.putExtra("current", names[position]);
				startActivityForResult(intent, 1);
				return true;
			}
		});
		Button add = (Button) findViewById(R.id.list_add);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ListActivity.this, Settings.class);
				intent.putExtra("comefrom", GlobalUtil.fromList);
				intent.putExtra("gengxin", false);
				startActivityForResult(intent, 2);
			}
		});
		loadList();
	}

	private void loadList() {
		// Reloads the manager's records from the table before the names are read, so both come
		// from the same stored state.
		EyeDeviceManager.getInstance().loadStoreAll();
		SqlHelper helper = new SqlHelper();
		String[] list = helper.getList();
		helper.close();
		// A null name list becomes an empty array, which gives an empty list instead of a null
		// adapter array.
		names = list == null ? new String[0] : list;
		deviceList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads for every request code and result code, including a cancelled return.
		loadList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList activityList = new ActivityList();
			activityList.put(this, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}
	}
}
