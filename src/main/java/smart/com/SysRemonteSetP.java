/*
 * Shows a device's name, channel total, default channel, version and device information text,
 * read-only, from the "deviceInfo" extra. While the alarm configuration flag is on, it registers
 * with ActivityList on resume and removes itself on destroy.
 */
package smart.com;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;

public class SysRemonteSetP extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sysremote);
		// Requires the extra to be present; the three numbers are turned into strings first, since
		// setText with an int treats it as a resource id.
		EyeDeviceInfo devInfo = (EyeDeviceInfo) getIntent().getSerializableExtra("deviceInfo");
		((TextView) findViewById(R.id.sys_name)).setText(devInfo.getName());
		((TextView) findViewById(R.id.sys_chantotal)).setText(String.valueOf(devInfo.getChanTotal()));
		((TextView) findViewById(R.id.sys_chandefault)).setText(String.valueOf(devInfo.getChanDefault()));
		((TextView) findViewById(R.id.sys_version)).setText(String.valueOf(devInfo.getVersion()));
		((TextView) findViewById(R.id.sys_deviceinfo)).setText(devInfo.getDeviceInfo());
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
