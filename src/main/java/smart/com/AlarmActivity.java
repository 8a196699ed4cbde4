/*
 * Plays the alarm's channel in one view and stops the stream when destroyed. While the alarm flag
 * is set, it also registers itself in ActivityList.
 */
package smart.com;

import android.app.Activity;
import android.os.Bundle;

import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/**
 * Live video of the channel an alarm came from: extras "recordName" and "channel" (0-based).
 */
public class AlarmActivity extends Activity {
	EyeVideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);
		mVideoView = (EyeVideoView) findViewById(R.id.alarm_video);
		String record = getIntent().getStringExtra("recordName");
		// The channel extra defaults to 0 and is narrowed to a byte.
		SourceIdent ident = SourceIdent.createSourceIdent(record, (byte) getIntent().getIntExtra("channel", 0));
		// Without an ident the view is left idle.
		if (ident == null)
			return;
		ident.setRecordName(record);
		EyeDeviceInfo info = EyeDeviceManager.getInstance().getDeviceInfo(record);
		// A device missing from the manager is played as version 1.
		mVideoView.requestSource(ident, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA, true, null,
				info == null ? 1 : info.getVersion(), false, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, but put ignores duplicates.
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList activityList = new ActivityList();
			activityList.put(this, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVideoView.stopSource();
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}
	}
}
