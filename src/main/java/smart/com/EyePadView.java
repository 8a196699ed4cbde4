/*
 * Shows a grid of live views for one stored device, two per row, and drives the selected view from
 * a control bar. onResume starts each view on the channel matching its position, and onPause stops
 * them all, so streams run only while the screen is visible. Every handler acts on mSelected,
 * which select() sets before any click can arrive. refreshControls enables the bar only while that
 * view is running.
 */
package smart.com;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/**
 * The live pad: GlobalUtil.viewNumber views on the channels of one stored device, and one control
 * per action on the selected view.
 */
public class EyePadView extends Activity implements EyeVideoView.EyeVideoCallBack {
	/**
	 * Messages with what 1 or 2 refresh the control bar; any other message is ignored.
	 */
	public Handler viewHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1 || msg.what == 2)
				refreshControls();
		}
	};
	EyeVideoView[] mViews;
	EyeVideoView mSelected;
	private String mRecord;
	private int mVersion;
	private int mChanTotal;
	private ToggleButton mRecordButton, mAudioButton, mTalkButton;
	/**
	 * Every control in this list is enabled or disabled together by refreshControls.
	 */
	private final int[] mControlIds = { R.id.pad_snapshot, R.id.pad_record, R.id.pad_audio, R.id.pad_talk, R.id.pad_channel,
			R.id.pad_left, R.id.pad_right, R.id.pad_up, R.id.pad_down, R.id.pad_zoom_in, R.id.pad_zoom_out,
			R.id.pad_focus_inc, R.id.pad_focus_dec, R.id.pad_aperture_inc, R.id.pad_aperture_dec };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pad);
		mRecord = getIntent().getStringExtra("current");
		// Without a "current" extra, the record name comes from the saved settings and defaults to
		// an empty string.
		if (mRecord == null)
			mRecord = getSharedPreferences(Settings.shareFile, MODE_PRIVATE).getString(Settings.SET_RECORDNAME, "");
		EyeDeviceInfo info = EyeDeviceManager.getInstance().getDeviceInfo(mRecord);
		// An unknown device falls back to version 1 and a channel total of 0; elsewhere a total of
		// 0 is read as unknown.
		mVersion = info == null ? 1 : info.getVersion();
		mChanTotal = info == null ? 0 : info.getChanTotal();

		LinearLayout box = (LinearLayout) findViewById(R.id.pad_views);
		mViews = new EyeVideoView[GlobalUtil.viewNumber];
		LinearLayout row = null;
		for (int i = 0; i < mViews.length; i++) {
			// Each even index starts a new row of equal height weight, so views fill the rows left
			// to right two at a time.
			if (i % 2 == 0) {
				row = new LinearLayout(this);
				box.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			}
			final EyeVideoView view = new EyeVideoView(this, null);
			view.setContext(this);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select(view);
				}
			});
			row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			mViews[i] = view;
		}

		findViewById(R.id.pad_snapshot).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelected.saveImage();
			}
		});
		mRecordButton = (ToggleButton) findViewById(R.id.pad_record);
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops a running recording, or starts one only once the view has a picture. The
				// button state is then rebuilt from the view rather than taken from the toggle.
				if (mSelected.isSavingVideo())
					mSelected.saveVideoEnd();
				else if (mSelected.getBitmap() != null)
					mSelected.saveVideoBegin();
				refreshControls();
			}
		});
		mAudioButton = (ToggleButton) findViewById(R.id.pad_audio);
		mAudioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelected.setAudio(!mSelected.getAudio());
				refreshControls();
			}
		});
		mTalkButton = (ToggleButton) findViewById(R.id.pad_talk);
		mTalkButton.setVisibility(GlobalUtil.OVSITalkAUDIO ? View.VISIBLE : View.GONE);
		mTalkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelected.setTalk(!mSelected.getTalk());
				refreshControls();
			}
		});
		findViewById(R.id.pad_channel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int total = mChanTotal > 0 ? mChanTotal : mViews.length;
				// Cycles to the next channel and wraps around: with 4 channels, index 3 goes to 0.
				// When the total is unknown, the number of views is used instead.
				byte next = (byte) ((mSelected.getIndet().getChanIndex() + 1) % total);
				mSelected.requestChanSwitch(next, false, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA);
			}
		});
		remote(R.id.pad_left, EyeRemoteCommand.DirectLeft);
		remote(R.id.pad_right, EyeRemoteCommand.DirectRight);
		remote(R.id.pad_up, EyeRemoteCommand.DirectUp);
		remote(R.id.pad_down, EyeRemoteCommand.DirectDown);
		remote(R.id.pad_zoom_in, EyeRemoteCommand.ZoomIn);
		remote(R.id.pad_zoom_out, EyeRemoteCommand.ZoomOut);
		remote(R.id.pad_focus_inc, EyeRemoteCommand.FocusInc);
		remote(R.id.pad_focus_dec, EyeRemoteCommand.FocusDec);
		remote(R.id.pad_aperture_inc, EyeRemoteCommand.ApertureInc);
		remote(R.id.pad_aperture_dec, EyeRemoteCommand.ApertureDec);
		// Selecting the first view here keeps mSelected non-null for every handler above.
		select(mViews[0]);
	}

	private void remote(int id, final EyeRemoteCommand cmd) {
		findViewById(id).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing starts the action, and lifting or cancelling stops it. Returning false
				// leaves the event to the button's own handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					mSelected.remoteControlStart(cmd);
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					mSelected.remoteControlStop();
				return false;
			}
		});
	}

	private void select(EyeVideoView view) {
		mSelected = view;
		for (EyeVideoView v : mViews)
			v.setBackgroundColor(v == view ? Color.DKGRAY : Color.BLACK);
		refreshControls();
	}

	private void refreshControls() {
		// Skipped once the activity is destroyed, since handler messages may still be queued.
		if (isDestroyed())
			return;
		boolean running = mSelected != null && mSelected.isRunning();
		for (int id : mControlIds)
			findViewById(id).setEnabled(running);
		mRecordButton.setChecked(running && mSelected.isSavingVideo());
		mAudioButton.setChecked(running && mSelected.getAudio());
		mTalkButton.setChecked(running && mSelected.getTalk());
	}

	private void play(int i) {
		// Views past the device's channel count stay idle; when the total is unknown, every view
		// is tried.
		if (mChanTotal > 0 && i >= mChanTotal)
			return;
		SourceIdent ident = SourceIdent.createSourceIdent(mRecord, (byte) i);
		if (ident == null)
			return;
		ident.setRecordName(mRecord);
		mViews[i].requestSource(ident, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA, true, null,
				mVersion, true, this);
	}

	public void reAllPlay() {
		for (EyeVideoView v : mViews) {
			// Adopts the first version among the views that differs from the current one, then
			// restarts every view with it.
			if (v.getVersion() != mVersion) {
				mVersion = v.getVersion();
				break;
			}
		}
		for (int i = 0; i < mViews.length; i++)
			play(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (int i = 0; i < mViews.length; i++)
			play(i);
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (EyeVideoView v : mViews)
			v.stopSource();
	}
}
