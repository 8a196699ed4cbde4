/*
 * Shows queued alarm notifications one at a time while a looping alarm sound plays, and lets the
 * user open each alarm's recording or dismiss it. Alarms enter a static queue from the launching
 * intent in onCreate and from addMessage, so messages added while the screen is up wait behind the
 * current one. Both buttons pop the queue head. Viewing also closes open alarm playback screens,
 * reloads the saved date, settings and devices into globals, and starts AlarmActivity for that
 * alarm. When the queue empties the sound is released and the screen finishes; showMessage is true
 * from creation until destroy.
 */
package smart.com;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceManager;

import java.util.Calendar;
import java.util.LinkedList;

public class MessageActivity extends Activity{
	private static MessageActivity mInstance;
	public static boolean showMessage = false;
	/**
	 * Static, so entries survive between instances and are shared with addMessage; both buttons
	 * treat the head as the message being handled.
	 */
	private static LinkedList<AlarmMessage>alarList = new LinkedList<AlarmMessage>();
	MediaPlayer alarmAudio;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.message);
		showMessage = true;
		// Looping until released, so the sound carries on through every queued message and stops
		// only when the queue empties or the activity is destroyed.
		alarmAudio = MediaPlayer.create(this, R.raw.alarm);
		alarmAudio.setLooping(true);
		alarmAudio.start();

		// The launching intent must carry a Serializable AlarmMessage under "alarmMessage";
		// without one, the alarminfo call below fails.
		AlarmMessage alarmMessage = (AlarmMessage)getIntent().getSerializableExtra("alarmMessage");
		alarList.add(alarmMessage);
		
		String alarmInfo = alarmMessage.alarminfo();
		final TextView JBInfoText = (TextView)findViewById(R.id.JBInfo2);
		JBInfoText.setText(alarmInfo);
		
		Button seeJBButton = (Button) findViewById(R.id.seeJB);
		seeJBButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Guards against a tap after finish(): the queue may already be empty, and
				// removeFirst on an empty LinkedList throws NoSuchElementException.
				if (isFinishing())
					return;
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				Log.e("MessAgeActivity", "getPackageName:" + getPackageName());
				am.restartPackage(getPackageName());
				ActivityList activityList = new ActivityList();
				LinkedList<Activity>activityArr = activityList.get();
				// close any alarm playback screens that are still open
				while(activityArr != null && activityArr.size() > 0){
					Activity acitvity = activityArr.removeFirst();
					Log.e("MessageActivity", "activity name:" + acitvity.getComponentName());
					// Matches by substring, so any screen whose class name contains
					// "AlarmActivity" is finished; other screens are dropped from the list but
					// left open.
					if(acitvity.getComponentName().getClassName().indexOf("AlarmActivity") != -1){
						Log.e("", "close AlarmPlay");
						acitvity.finish();
					}
				}
				// Date, view settings and device store are loaded here so they are set before
				// AlarmActivity is started below.
				Time();
				getLocalSetting();
				initInfo();
				// Pops the current alarm; its record name and channel go to the playback screen as
				// intent extras.
				AlarmMessage alarmMessage = alarList.removeFirst();
				Intent intent = new Intent(MessageActivity.this, AlarmActivity.class);
				intent.putExtra("recordName",  alarmMessage.recordName());
				intent.putExtra("channel", alarmMessage.channelId());
				startActivity(intent);
				// With alarms still queued, the screen stays open, the sound keeps playing and the
				// next message's text is shown.
				if(alarList == null || alarList.size() == 0){
					alarmAudio.release();
					alarmAudio = null;
					finish();
				}else
					JBInfoText.setText(alarList.getFirst().alarminfo());
			}		
		});
		
		Button caneJBButton = (Button) findViewById(R.id.caneJB);
		caneJBButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (isFinishing())
					return;
				// Dismisses the current alarm without opening its recording; the same empty-queue
				// rule as the view button follows.
				alarList.removeFirst();
				if(alarList == null || alarList.size() == 0){
					alarmAudio.release();
					alarmAudio = null;
					finish();
				}else
					JBInfoText.setText(alarList.getFirst().alarminfo());
			}		
		});
	}
	static public MessageActivity getInstance() {
			if(mInstance != null) 
				return mInstance;
			mInstance = new MessageActivity();
			return mInstance;
	}
	/**
	 * Null messages are ignored; a non-null one is appended behind those already waiting and shown
	 * after them.
	 */
	static public void addMessage(AlarmMessage alarmMessage) {
		if(alarmMessage != null){
			if(alarList == null) alarList = new LinkedList<AlarmMessage>();
			alarList.add(alarmMessage);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed, so the screen can only be left through its two buttons.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Builds the date as the year followed by a two-digit month and day; Calendar months start at
	 * 0, hence the increment. For month index 2 and day 5 the parts become "03" and "05". A value
	 * already saved under "time" wins and is copied into GlobalUtil.date unchanged.
	 */
	private void Time(){
		Calendar c = Calendar.getInstance(); 
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
        
		System.out.println(year);
		System.out.println(month);
		System.out.println(day);

		               
		String m_month;
		month++;
		m_month = (month < 10 ? "0" + month : month + "");	
		String s;
		s = (day < 10 ? "0" + day : day + "");
		String time = year + m_month + s;	
		SharedPreferences timesettings = getSharedPreferences("shareFile", MODE_APPEND);
		SharedPreferences.Editor editor = timesettings.edit();
		GlobalUtil.date = timesettings.getString("time", "");
		// store today's date (yyyyMMdd) only if none was saved yet
		if(GlobalUtil.date.equals("")){
			editor.putString("time", time);
			GlobalUtil.date = time;
			editor.commit();
		}
	}
	
	/**
	 * Copies four integer settings into GlobalUtil, falling back to 4, 1, 100 and 3 for any key
	 * never saved.
	 */
	private void getLocalSetting(){
		SharedPreferences mPrefs= this.getSharedPreferences("sharefile",0); 
		GlobalUtil.PTZstep = mPrefs.getInt(EditorKey.CONFIPTZ,4);          
		GlobalUtil.viewNumber = mPrefs.getInt(EditorKey.CONFIVIEWNAMBER,1); 
		GlobalUtil.videoSize = mPrefs.getInt(EditorKey.CONFIVIDEOSIZE,100);           
		GlobalUtil.videoTime = mPrefs.getInt(EditorKey.CONFIVIDEOTIME,3);
	}
	
	private void initInfo() {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert(deviceMgr.isLoaded());
		deviceMgr.loadStoreAll();
	}

	/**
	 * Releases the player for exits other than the buttons; the null check skips a player the
	 * buttons already released.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (alarmAudio != null) {
			alarmAudio.release();
			alarmAudio = null;
		}
		
		showMessage = false;
	}
}
