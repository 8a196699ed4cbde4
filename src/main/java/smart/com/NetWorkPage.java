/*
 * Shows the host, port and user of one device, read-only, and registers with ActivityList while
 * the alarm configuration flag is on.
 */
package smart.com;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;

public class NetWorkPage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.networkpage);
		// The caller must supply "deviceInfo", because the fields below use it without a null
		// check; the port goes through String.valueOf because setText with an int would look up a
		// string resource.
		EyeDeviceInfo devInfo = (EyeDeviceInfo) getIntent().getSerializableExtra("deviceInfo");
		((TextView) findViewById(R.id.net_host)).setText(devInfo.getHost());
		((TextView) findViewById(R.id.net_port)).setText(String.valueOf(devInfo.getPort()));
		((TextView) findViewById(R.id.net_user)).setText(devInfo.getUser());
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
