/*
 * Plays one recorded file full-screen. It reads the record name, the file name and a RecordFile
 * from the launching intent, shows the file name, and asks EyeSetting for a SourceIdent on the
 * file's channel. When an ident is found, the file is stored in GlobalUtil.recorFile and the video
 * view requests a VOD video stream for that ident. The back key and onDestroy both stop the
 * source, and the EyeSourceCallBack methods ignore every event.
 */
package smart.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.video.h264.EyeProtocolParser;
import com.video.h264.GlobalUtil;

import java.util.TimerTask;

public class RecordPlay extends Activity implements EyeSourceMgr.EyeSourceCallBack {
	private EyeVideoView  mFocusVideoView=null;
	TextView fileNameText;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	  setContentView(R.layout.recordplay);
	 
	    mFocusVideoView=(EyeVideoView)findViewById(R.id.luxiangPlay);
	    fileNameText=(TextView)findViewById(R.id.recorename);
	    
	    Intent intent=getIntent();
	    String recordName=intent.getStringExtra("recordName");
	    String fileName=intent.getStringExtra("fileName");
	    fileNameText.setText(fileName);
	    
	    // The recordFile extra is required, because its channel is read without a null check.
	    RecordFile recordFile=(RecordFile)intent.getSerializableExtra("recordFile");
	    
		mSetting=new EyeSetting(this);
		
		mSetting.setDeviceInfo(recordName);
		
		SourceIdent ident=getSettingIdent(recordFile.channel);
		
		// With no ident for the channel, nothing is requested and only the file name shows.
		if (ident!=null){
			GlobalUtil.recorFile=recordFile;
			
			mFocusVideoView.requestSource(ident, OWSP_StreamType.OWSP_STREAM_VOD, OWSP_StreamDataType.OWSP_VIDEO_DATA, true, null , 1, false, null);
		}
	}
	
    EyeSetting mSetting;
	
	public SourceIdent getSettingIdent(byte channel){
		
		return mSetting.getSettingIdent(channel);
	}
	
	/**
	 * Finishes this activity when a Timer runs it, on the timer's thread.
	 */
	class ExitTask extends TimerTask{
		@Override
		public void run() {
			RecordPlay.this.finish();
		}
	}
	

	protected void onDestroy() {
		super.onDestroy();
		mFocusVideoView.stopSource();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Stopping here ends playback before finish is called, and onDestroy then calls
			// stopSource again.
			mFocusVideoView.stopSource();
			finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onUpdateData(EyeFrameData frameData) {
		
	}
	@Override
	public void onUpdateState(EyeSourceTrans.TransState state, int reason) {
		
	}
	@Override
	public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat info) {
		
	}
	@Override
	public void onTalkRespone(boolean flag) {
		
	}
}
