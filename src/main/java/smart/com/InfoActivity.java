/*
 * Shows one saved device record (host, port, user, masked password, channel count) and lets the
 * user edit it, delete it, or switch its push alarm on or off. Switching the alarm needs the
 * device's company and device identifiers; when the record has none, JudChannel logs into the
 * device over a socket in connect, onReceive parses the framed replies, and OnDVSInforRequest
 * stores the identifiers and posts message 1 or 2 to AlarmHandler. AlarmHandler runs alarmSetting
 * on a worker thread to send the encrypted HTTP request, then messages 3 and 4 report success or
 * failure and reset the radio buttons from alarmOpen. Record values pass from the database through
 * SharedPreferences into the views, and alarm state and device info are saved back through
 * EyeDeviceManager.
 */
package smart.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.Base64;
import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;
import com.video.h264.RC4Test;
import com.video.h264.SqlHelper;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class InfoActivity extends Activity {
	/**
	 * Name of the SharedPreferences file; the keys below are what UpdateRecord writes from the
	 * database row and SetDefaultValue and SendUserPass read back.
	 */
	public static String shareFile = "sharefile";
	public static String SET_USERNAME = "username";
	public static String SET_PASSWORLD = "passworld";
	public static String SET_SERVER = "server";
	public static String SET_PORT = "port";
	public static String SET_DEFALTCHANNEL = "default_channel";
	public static String SET_RECORDNAME = "recordname";
	public static String SET_TOTALCOUNT = "totalcount";
	public static String SET_RECORDID = "record_id";
	public static String ALARM_OPEN = "alarm_open";
	public static String ALARM_COUNT = "alarm_count";
	public static String DEVICEINFO="deviceinfo";
	/**
	 * Holds the currently shown record's values, overwritten by every UpdateRecord call, so it
	 * always reflects the last record loaded.
	 */
	public SharedPreferences settings;
	private TextView text;
	private TextView ipText;
	private TextView passText;
	private TextView portText;
	private TextView chancountText;
	private TextView userText;
	private Button xiugaiButton;
	private Button deleButton;
	SqlHelper sqlHelper;
	/**
	 * Becomes 1 only after Settings returns result code 1, which makes onKeyDown finish with
	 * result code 1 on Back instead of using the default handling.
	 */
	private int id=0;
	
	private ProgressDialog zoomProgressDialog1 = null;
	/**
	 * Alarm state of the record, 0 for closed and 1 for open; it blocks edit and delete while
	 * open, decides whether OnDVSInforRequest posts message 1 or 2, and drives which radio button
	 * is checked.
	 */
	int alarmOpen=0;
	private int alarmCount =0;
	/**
	 * Key used by RC4Test.RC4 both to encrypt the request payload and to decrypt the reply in
	 * alarmSetting; both sides must use the same key.
	 */
	String rc4Key="RC4_KEY_PLACEHOLDER";
	/**
	 * Either empty or "companyId|deviceId|deviceName"; empty means the identifiers must first be
	 * fetched from the device through JudChannel before any alarm request.
	 */
	String deviceInfo="";
	String companyId="";
	String deviceId="";
	String deviceName="";
	/**
	 * Replaced in onCreate by the stored preference value, so this default is used only until
	 * then.
	 */
	String phoneId="0001";
	String pushType="3";
	String languageType="0";
	boolean hasModify;
	/**
	 * Last reply code parsed by alarmSetting, -1 when unknown; AlarmHandler messages 3 and 4 pick
	 * their toast from it.
	 */
	int result=-1;
	RadioButton rgClose;
	RadioButton rgOpen;
	RadioGroup rg;
	/**
	 * Record name from the "current" extra; it keys the database lookup, the EyeDeviceManager
	 * entry and the Settings screen, and is replaced after an edit.
	 */
	String current1;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  
		
		setContentView(R.layout.newinfo);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sqlHelper = new SqlHelper();
		settings = getSharedPreferences(shareFile, Context.MODE_APPEND);		
		phoneId = settings.getString(EditorKey.PREF_DEVICE_ID, null);
	
		text = (TextView) findViewById(R.id.blog_myinfo_tvAddress_content);
		ipText = (TextView) findViewById(R.id.blog_myinfo_tvAccount_info_content);
		userText = (TextView) findViewById(R.id.blog_myinfo_tvAttention_count);
		portText = (TextView) findViewById(R.id.blog_myinfo_tvFans_count);
		passText = (TextView) findViewById(R.id.blog_myinfo_tvWeibo_count);
		chancountText = (TextView) findViewById(R.id.channelcount);
		// These assignments replace the earlier userText and passText lookups, so SetDefaultValue
		// writes into the usenamelts and sescratts views.
		userText = (TextView) findViewById(R.id.usenamelts);
		passText = (TextView) findViewById(R.id.sescratts);
		xiugaiButton = (Button) findViewById(R.id.blog_myinfo_btnEdit);
		xiugaiButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Editing is refused only when the alarm is open and alarm config is on; otherwise
				// Settings opens with request code 1 and comefrom 4, and its reply arrives in
				// onActivityResult.
				if (alarmOpen==1&&GlobalUtil.OVSIAlarmConfig)
				{
					Toast.makeText(InfoActivity.this, R.string.alarm_modiffail, Toast.LENGTH_SHORT).show();
				}
				else
				{
				Intent intent = new Intent(InfoActivity.this, Settings.class);
				intent.putExtra("current", current1);
				intent.putExtra("comefrom", 4);
				startActivityForResult(intent, 1);
				}
			}
		});
		deleButton = (Button) findViewById(R.id.blog_myinfo_btndel);
		deleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Same guard as edit: a record with an open alarm cannot be deleted while alarm
				// config is on.
				if (alarmOpen==1&&GlobalUtil.OVSIAlarmConfig)
				{
					Toast.makeText(InfoActivity.this, R.string.alarm_deletefail, Toast.LENGTH_SHORT).show();
				}
				else
				{
					new AlertDialog.Builder(InfoActivity.this).setTitle(R.string.IDS_DELETE).setPositiveButton(
							R.string.IDS_Sure, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// After confirmation the record is removed from
									// EyeDeviceManager and the activity finishes with result code
									// 1 so the caller sees the deletion.
									EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
									assert deviceMgr.isLoaded();
				    				deviceMgr.removeDeviceInfo(current1);    //删除某条数据
				    				Toast.makeText(InfoActivity.this, getResources().getText( R.string.deletesuccess ), Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(InfoActivity.this, ListActivity.class);
									// 删除currentRecord
									setResult(1, intent);
									InfoActivity.this.finish();
								}
							}).setNegativeButton(R.string.IDS_Dispos,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				
				}	
			}
		});
		Intent intent = getIntent();
		// Read after the listeners are built; they only read current1 when clicked, by which time
		// it is set.
		current1 = intent.getStringExtra("current");
	
		rg=(RadioGroup)this.findViewById(R.id.RG);
		rgClose=(RadioButton)this.findViewById(R.id.alarmClose);
		rgOpen=(RadioButton)this.findViewById(R.id.alarmOpen);
			
		rgClose.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
			
				// Close click does nothing if the alarm is already closed. Without stored
				// identifiers a dialog is shown and JudChannel fetches them, after which
				// OnDVSInforRequest posts message 1 because alarmOpen is still 1; with identifiers
				// message 1 is posted at once.
				if(alarmOpen==0)
				{
					return;
				}
				else
				{
				String mDeviceInformation = String
				.format("%s|%s|%s|%s",companyId,deviceId,GlobalUtil.push_IDPrefix+"/"+phoneId,0); 									
				if (deviceInfo==null||deviceInfo.equals("")) 
				{
					if (zoomProgressDialog1==null) {
						zoomProgressDialog1 = new ProgressDialog(InfoActivity.this);
						zoomProgressDialog1.setTitle(R.string.alarmclosing);
						zoomProgressDialog1.setCancelable(false);
						zoomProgressDialog1.show();
					}
					JudChannel();
				}
				else AlarmHandler.sendEmptyMessage(1);
				}
			}
		});
		
		rgOpen.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				// Mirror of the close click: with alarmOpen 0, OnDVSInforRequest later posts
				// message 2, or message 2 is posted directly when identifiers are already known.
				if(alarmOpen==1)
				{
					return;
				}
				else
				{
				String mDeviceInformation = String
				.format("%s|%s|%s|%s|%s|%s|%s", companyId, deviceId, deviceName,
						GlobalUtil.push_IDPrefix+"/"+phoneId,pushType,languageType, 1); 
				Log.e("string=============",mDeviceInformation);
				if (deviceInfo==null||deviceInfo.equals("")) 
				{
					// A dialog is created only if none exists, so AlarmHandler reuses this one and
					// messages 3 and 4 cancel and clear it.
					if (zoomProgressDialog1==null) {
						zoomProgressDialog1 = new ProgressDialog(InfoActivity.this);
						zoomProgressDialog1.setTitle(R.string.alarmopening);
						zoomProgressDialog1.setCancelable(false);
						zoomProgressDialog1.show();
					}
					JudChannel();
				}
				else AlarmHandler.sendEmptyMessage(2);
				}
			}
		});
	
		// Must run before any click can happen, since it sets alarmOpen, deviceInfo, companyId and
		// deviceId that the handlers above depend on.
		UpdateRecord(current1);
		
		// Without alarm config the alarm row is hidden and the channel-count row takes over its
		// background so the list still ends with the same styling.
		if (!GlobalUtil.OVSIAlarmConfig)
		{
			RelativeLayout alarmlayout=(RelativeLayout)findViewById(R.id.blog_myinfo_alarmlist);
			alarmlayout.setVisibility(View.GONE);
			RelativeLayout chcountlayout=(RelativeLayout)findViewById(R.id.chancoutnlayout);
			chcountlayout.setBackgroundDrawable(alarmlayout.getBackground());
		}
		// In video mode 2 with DDNS config the record cannot be edited or deleted from this
		// screen.
		if (GlobalUtil.videoMode==2&&GlobalUtil.DDNSconfig)
		{
			xiugaiButton.setVisibility(View.GONE);
			deleButton.setVisibility(View.GONE);
		}
	}
	   /**
	    * Sends the alarm close request (id 1) or open request (id 2) and returns true only when
	    * the decoded reply is classified as 2 or 4. The payload is joined with '|', RC4-encrypted,
	    * Base64-encoded and placed in the c query parameter of a POST; the reply is undone in
	    * reverse order. It blocks on the network, so AlarmHandler calls it from a worker thread.
	    */
	   private boolean  alarmSetting(int  id)
	    {
		   boolean flag=false;
		   	String mDeviceInformation="";
		   	String formatStr="";
		 	// Close sends four fields ending in 0; open sends seven fields ending in 1. Any other
		 	// id leaves the payload empty.
		 	if(id==1)
		    {
		    	 mDeviceInformation = String
					.format("%s|%s|%s|%s",companyId,deviceId,GlobalUtil.push_IDPrefix+"/"+phoneId,0); 									
	}
		    else if(id==2)
		    {
		    	mDeviceInformation = String
					.format("%s|%s|%s|%s|%s|%s|%s", companyId, deviceId, deviceName,
							GlobalUtil.push_IDPrefix+"/"+phoneId,pushType,languageType, 1); 
			Log.e("string=============",mDeviceInformation);
	
		    }
		    	// getBytes uses the platform default charset, and the same charset is assumed when
		    	// the reply is turned back into a String.
		    	byte[] bytesRC4 =RC4Test.RC4(mDeviceInformation.getBytes(), rc4Key);
				byte[] encodeByte=Base64.encode(bytesRC4);
				String encodeStr= new String(encodeByte);
		    	formatStr = String.format("http://push.example/pd.php?c=%s", encodeStr);
				if (id==1) {
				Log.e("InfoActivity","close alarm url"+formatStr);
				}
				else if (id==2) {
					Log.e("InfoActivity","open alarm url"+formatStr);
				}
				    DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
					HttpPost mPost = new HttpPost(formatStr); 
					   List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					
					    try {
							// The form body is empty; all data travels in the query string.
							mPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							flag=false;
							return flag ;
						}

						int resCode1 = 0;
					    try {
							HttpResponse res = mHttpClient.execute(mPost);
					    	resCode1 = res.getStatusLine().getStatusCode();
						System.out.println("res1-----resCode1:"+resCode1);
						if(resCode1==200){
							HttpEntity entity = res.getEntity(); 
							if(entity!=null){

								//获取相应信息
								String str = EntityUtils.toString(entity);
								String tt=new String(str.getBytes());
								String ttt=new String(RC4Test.RC4(Base64.decode(tt.getBytes()), rc4Key));
						
								// indexOf matches substrings, so "-1" has to be tested before "1"
								// and the first matching digit wins: a decoded reply "4" passes
								// the "-1", "1", "2" and "3" checks and sets result 4 and returns
								// true, while "-1" sets result -1 and returns false.
								if(ttt.indexOf("-1")!=-1)
								{
									result=-1;
								}
								else if(ttt.indexOf("1")!=-1)
								{
									result=1;
								}
								else if(ttt.indexOf("2")!=-1)
								{
									result=2;
									flag=true;
									return flag ;
								}
								else if(ttt.indexOf("3")!=-1)
								{
									result=3;
								}
								else if(ttt.indexOf("4")!=-1)
								{
									result=4;
									flag=true;
									return flag ;
								}
								else if(ttt.indexOf("5")!=-1)
								{
									result=5;
								}
								else 
								{
									result=-1;
								}

								
								// Codes -1, 1, 3 and 5 and unknown replies end here as false; a
								// non-200 status or null entity also returns false but leaves
								// result unchanged.
								flag=false;
							}
						}
						
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						flag=false;
					} catch (IOException e) {
						e.printStackTrace();
						flag=false;
					} finally {
						// Runs on every path, including the early returns inside the try, so each
						// call's client is shut down.
						mHttpClient.getConnectionManager().shutdown();
					}
		 
	
		    	return flag;
	    }
	   
	   /**
	    * Messages 1 and 2 run the close or open request on a new thread; that thread only posts
	    * back 3 on success or 4 on failure, so the dialog, toasts and radio buttons are touched on
	    * this handler's thread. Message 4 is also posted by connect, onReceive and the JudChannel
	    * timer.
	    */
	   Handler AlarmHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==1)
				{
					if (zoomProgressDialog1==null) {
						zoomProgressDialog1 = new ProgressDialog(InfoActivity.this);
						zoomProgressDialog1.setTitle(R.string.alarmclosing);
						zoomProgressDialog1.setCancelable(false);
						zoomProgressDialog1.show();
					}					
					new Thread()
					{
						public void  run()
						{
							if(alarmSetting(1))
							{
								// alarmOpen is changed before message 3 is posted, so the handler
								// persists and displays the new state.
								alarmOpen=0;
								AlarmHandler.sendEmptyMessage(3);
							}
							else
							{
								AlarmHandler.sendEmptyMessage(4);
							}
						}
					}.start();
				}
				else if (msg.what==2)
				{
					if (zoomProgressDialog1==null) {
						zoomProgressDialog1 = new ProgressDialog(InfoActivity.this);
						zoomProgressDialog1.setTitle(R.string.alarmopening);
						zoomProgressDialog1.setCancelable(false);
						zoomProgressDialog1.show();
					}					
					new Thread()
					{
						public void  run()
						{
							if(alarmSetting(2))
							{
								alarmOpen=1;
								AlarmHandler.sendEmptyMessage(3);
							}
							else
							{
								AlarmHandler.sendEmptyMessage(4);
							}
						}
					}.start();
				}
				
				else if(msg.what==3)
				{
					// Clearing isSocket ends the device read loop without it posting a failure.
					// Result 2 means the alarm was opened; any other result here came from the
					// close request and shows the close-success toast.
					isSocket=false;
					if(zoomProgressDialog1 != null){
						zoomProgressDialog1.cancel();
					}
					zoomProgressDialog1 = null;
					updateDeviceAlarm(inforText);
					if(result==2)
					{
						Toast.makeText(InfoActivity.this,R.string.enalasucc, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(InfoActivity.this,R.string.offalasucc, Toast.LENGTH_SHORT).show();
					}
					if (alarmOpen==0) {
						rgClose.setChecked(true);
					}
					else rgOpen.setChecked(true);
				}
				else if(msg.what==4)
				{
					// Retry path: onReceive sets reGetChannel when the device reported an old
					// version and already switched Version to oldVersion, so a single reconnect
					// sends the old login packet; the flag is cleared first so a second failure is
					// reported.
					if (reGetChannel&&(deviceInfo==null||deviceInfo.equals(""))) {
						reGetChannel=false;
						new Thread(){
							public void run()
							{
								connect();
							}
						}.start();
					}
					else
					{
						// Final failure: stops the read loop and poll timer and closes the dialog.
						// Result 1 is treated as already registered, so the alarm is marked open
						// and saved.
						isSocket=false;
						if(timer!=null)
							timer.cancel();
							if(zoomProgressDialog1 != null){
								zoomProgressDialog1.cancel();
							}
							zoomProgressDialog1 = null;
							if(result==-1)
							{
								Toast.makeText(InfoActivity.this, R.string.abnoerr, Toast.LENGTH_SHORT).show();
							}
							else if(result==1)
							{
								Toast.makeText(InfoActivity.this, R.string.hasadd, Toast.LENGTH_SHORT).show();
								alarmOpen=1;
								updateDeviceAlarm(inforText);
							}
							else if(result==3)
							{
								Toast.makeText(InfoActivity.this, R.string.enalafail, Toast.LENGTH_SHORT).show();
							}
							else if(result==5)
							{
								Toast.makeText(InfoActivity.this, R.string.offalafail, Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(InfoActivity.this, R.string.abnoerr, Toast.LENGTH_SHORT).show();
							}
							// Radio buttons are reset from alarmOpen so a failed click does not
							// leave the wrong button checked.
							if (alarmOpen==0) {
								rgClose.setChecked(true);
							}
							else rgOpen.setChecked(true);
					}
				}
			}   
		   
	   };
	/**
	 * Loads the record by name, preferring "ThisIsaAuto"+name when that row exists, copies columns
	 * 1 to 9 into preferences (user, password, server, port, default channel, total channels,
	 * alarm open, alarm count, device info) and column 11 into Version, then refreshes the views.
	 * With no matching row the preferences keep their previous values.
	 */
	private void UpdateRecord(String name) {
		
		inforText=name;
		String temp = null;
		int curChanIndex=0;
		// An auto-prefixed row takes priority over the plain name, so the same display name can
		// map to the auto record.
		if(sqlHelper.query("ThisIsaAuto"+name)){
			temp = "ThisIsaAuto"+name;
		}
		else{
			temp = name;
		}
		Cursor cursor = sqlHelper.getCurosr("recordname=?", temp);
		if (cursor.moveToFirst()) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SET_USERNAME, cursor.getString(1));
			editor.putString(SET_PASSWORLD, cursor.getString(2));
			editor.putString(SET_SERVER, cursor.getString(3));
			editor.putInt(SET_PORT, cursor.getInt(4));
			curChanIndex=cursor.getInt(5);
			editor.putInt(SET_DEFALTCHANNEL, cursor.getInt(5));
			editor.putInt(SET_TOTALCOUNT, cursor.getInt(6));
			editor.putInt(ALARM_OPEN, cursor.getInt(7));
			editor.putInt(ALARM_COUNT, cursor.getInt(8));
			editor.putString(DEVICEINFO, cursor.getString(9));
			// Version chooses between the new and old login packets in SendUserPass.
			Version =cursor.getInt(11);
			editor.commit();
		}
		cursor.close();
		SetDefaultValue(curChanIndex);
	}

	/**
	 * Fills the views from preferences rather than from the cursor, so it shows whatever
	 * UpdateRecord last committed.
	 */
	private void SetDefaultValue(int m_iCurChannelIndex) {
		if (inforText.length() != 0) {
			text.setText(inforText);
		}
		if (settings.getString(SET_SERVER, "").length() != 0) {
			ipText.setText(settings.getString(SET_SERVER, ""));
		}
		// A missing port reads as 0 and is shown as "0"; a negative stored port leaves the
		// previous text.
		if (settings.getInt(SET_PORT, 0) >= 0) {
			portText.setText(settings.getInt(SET_PORT, 0) + "");
		}
		if (settings.getString(SET_USERNAME, "").length() != 0) {
			userText.setText(settings.getString(SET_USERNAME, ""));
		}
		else{
			userText.setText("");
		}
		if (settings.getString(SET_PASSWORLD, "").length() != 0) {
			
			// The password is shown as one '*' per character, e.g. "abc12" becomes "*****".
			StringBuffer con=new StringBuffer();
			for(int i=0;i<settings.getString(SET_PASSWORLD, "").length();i++)
			{
				con.append("*");
			}
			passText.setText(con);
		}
		else{
			passText.setText("");
		}
		// A total of 0 leaves the text unchanged; 16 is shown as "16CHs".
		if (settings.getInt(SET_TOTALCOUNT, 0) != 0) {
			chancountText.setText(settings.getInt(SET_TOTALCOUNT, 0) + "CHs");
		}
		alarmOpen=settings.getInt(ALARM_OPEN, 0);
		if (alarmOpen==0) {
			rgClose.setChecked(true);
		}
		else rgOpen.setChecked(true);
		// split returns at least one part for a non-null string; the first two parts become
		// companyId and deviceId used in the alarm payloads.
		deviceInfo=settings.getString(DEVICEINFO,"");
		if (deviceInfo!=null&&!deviceInfo.equals("")) {
			String [] Info=split(deviceInfo, "|");
			if (Info[0]!=null) {
				companyId=Info[0];
			}
			if (Info[1]!=null) {
				deviceId=Info[1];
			}
			Log.e("公司编号:", companyId);
			Log.e("设备标识:", deviceId);
		}
		// The field keeps the record's display name; the name reported by the device only goes
		// into deviceInfo.
		deviceName=inforText;
		Log.e("设备名称:",deviceName);
	}

	private void RestoreValue() {


	}

	/**
	 * Clearing isSocket before closing the socket means a read blocked in connect fails with an
	 * exception but posts no failure message, since connect checks isSocket first.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (sqlHelper != null) {
			sqlHelper.close();
		}
		isSocket=false;
		if(timer!=null)
			timer.cancel();
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Pairs with the put in onResume, both only when alarm config is on.
		if (GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList activitylist=new ActivityList();
			activitylist.remove(InfoActivity.this);
		}
		
	}

	/**
	 * Only result code 1 from Settings is handled. If the record changed while the alarm was open,
	 * the alarm is closed through the same flow as the close click, then the record is reloaded
	 * under the name Settings returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 0) {

		}
		else 
		{
			if (resultCode == 1) {

				// A missing "modify" extra counts as no change, so no alarm close is started.
				hasModify = data.getBooleanExtra("modify",false);
				if (hasModify&&(alarmOpen==1)) {
					
					if (deviceInfo==null||deviceInfo.equals(""))
					{
						if (zoomProgressDialog1==null) {
							zoomProgressDialog1 = new ProgressDialog(InfoActivity.this);
							zoomProgressDialog1.setTitle(R.string.alarmclosing);
							zoomProgressDialog1.setCancelable(false);
							zoomProgressDialog1.show();
						}
						JudChannel();
					}
					else AlarmHandler.sendEmptyMessage(1);
					
				}
				// Marks that an edit happened so Back returns result code 1.
				id=1;
				current1 = data.getStringExtra("current");
				UpdateRecord(current1);
			}
		}
	}

	/**
	 * After an edit, Back finishes with result code 1; every other key, and Back with no edit,
	 * goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (id == 1) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.i("back", "from info");
				Intent intent = new Intent(InfoActivity.this, ListActivity.class);
				setResult(1, intent);// 当前的resultCode=1
				InfoActivity.this.finish();
			}
			else
				handled = super.onKeyDown(keyCode, event);
		}
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;

	}
	/**
	 * Writes n little-endian into 4 bytes, e.g. 64 becomes {0x40, 0, 0, 0}.
	 */
	private byte[] toLH(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}
	/**
	 * Reads 4 bytes little-endian, the reverse of toLH: {0x24, 0, 0, 0} gives 36. Needs at least 4
	 * bytes.
	 */
	public int bytes2int(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[3 - i] & mask;
			res |= temp;
		}
		return res;
	}
	/**
	 * Reads 2 bytes little-endian into a short: {0xB8, 0x22} gives 0x22B8 = 8888, and values above
	 * 32767 come out negative, e.g. {0xFF, 0xFF} gives -1.
	 */
	public short bytes2short(byte[] b) {
		short mask = 0xff;
		short temp = 0;
		short res = 0;
		for (int i = 0; i < 2; i++) {
			res <<= 8;
			temp = (short) (b[1 - i] & mask);
			res |= temp;
		}
		return res;
	}
	/**
	 * Fields of the 56-byte lookup request built in autoSocket: message code at offset 0, user id
	 * from 4, ip at 44, port at 48, reserve bytes at 50.
	 */
	byte[] userID;
	byte[] ip = new byte[4];
	byte[] mobilePort = new byte[2];
	byte[] Reserve = new byte[6];
	String autoString;
	int DVRSVRPORT = 8888;
	String DVRSVRURL1 = "dvr1.example";
	String DVRSVRURL2 = "dvr2.example";
	String DVRSVRURL3 = "203.0.113.10";
	InputStream m_Input = null;
	OutputStream m_Output = null;
	
	/**
	 * Reply buffer for autoSocket, parsed by getauto at the same offsets as the request.
	 */
	byte[] recv = new byte[56];
	/**
	 * asc true treats the last byte as most significant, false the first: {1, 2} gives 513 with
	 * asc and 258 without. Up to 8 bytes are allowed.
	 */
	public static final long getLong(byte[] buf, boolean asc){  
	    if(buf == null){  
	        throw new IllegalArgumentException("byte array is null!");  
	     }  
	     if (buf.length > 8){  
	        throw new IllegalArgumentException("byte array size > 8 !");  
	     }  
	     long r = 0;  
	     if (asc){  
	         for (int i = buf.length - 1; i >= 0; i--){  
	        	 r <<= 8;   
	        	 r |= (buf[i] & 0x00000000000000ff);  
	            }  
	     }else {  
	        for (int i = 0; i < buf.length; i++){  
	            r <<= 8;    
	             r |= (buf[i] & 0x00000000000000ff);    
	            }  
	     }  
	    return r;  
	}  
	long getIp;
	BigInteger getIpp;
	int getport;
	public boolean change() {
		long ip4 = getIp >> 24;
		long ip3 = getIp >> 16 & 0xff;
		long ip2 = getIp >> 8 & 0xff;
		long ip1 = getIp & 0xff;
		autoIp = String.format("%d.%d.%d.%d", ip1, ip2, ip3, ip4);
		return true;
	}
	String autoUser;
	String autoPass;
	String autoIp;
	/**
	 * Accepts the reply only when its first 4 bytes read as message code 36, then takes the
	 * address from bytes 44 to 47 and the port from bytes 48 and 49.
	 */
	private boolean getauto() {

		byte[] abyte = new byte[4];
		byte[] by2 = new byte[2];
		System.arraycopy(recv, 0, abyte, 0, 4);
		iMessage=bytes2int(abyte);
		if (iMessage==36&&recv.length==56)
		{
		System.arraycopy(recv, 44, abyte, 0, 4);
		ip=abyte;
		getIp=getLong(ip, true);
		System.arraycopy(recv, 48, by2, 0, 2);
		getport=bytes2short(by2);
		return change();
		}
		else return false;
		
		
	}
	/**
	 * Sends a code-64 lookup to up to three servers in order, each tried only when the previous
	 * attempt threw an IOException; the first exchange that completes decides the result through
	 * getauto. Each socket has a 10 s connect timeout and 30 s read timeout.
	 */
	public boolean autoSocket(String userid) {
		iMessage=64;
		userID = userid.getBytes();	
		try {
			
			Socket socket1 = new Socket();
			socket1.connect(new InetSocketAddress(DVRSVRURL1, DVRSVRPORT),
					10000);
			socket1.setKeepAlive(true);
			socket1.setSoTimeout(30000);
			m_Input = socket1.getInputStream();
			m_Output = socket1.getOutputStream();
			byte[] b = new byte[56];
			byte[]temp=toLH(iMessage);
			System.arraycopy(temp, 0, b, 0, temp.length);
			temp=userID;
			// The user id must fit in the 40 bytes before the ip field; a longer one throws an
			// index exception, which is not an IOException and so does not try the next server.
			System.arraycopy(temp, 0, b, 4, temp.length);
			temp=ip;
			System.arraycopy(temp, 0, b, 44, temp.length);
			temp=mobilePort;
			System.arraycopy(temp, 0, b, 48, temp.length);
			temp=Reserve;
			System.arraycopy(temp, 0, b, 50, temp.length);
			m_Output.write(b);
			m_Input.read(recv, 0, 56);
			socket1.close();
			return getauto();


		} catch (IOException e) {
			e.printStackTrace();
			try
			{
			Socket socket1 = new Socket();
			socket1.connect(new InetSocketAddress(DVRSVRURL2, DVRSVRPORT),
					10000);
			socket1.setKeepAlive(true);
			socket1.setSoTimeout(30000);
			m_Input = socket1.getInputStream();
			m_Output = socket1.getOutputStream();
			byte[] b = new byte[56];
			byte[]temp=toLH(iMessage);
			System.arraycopy(temp, 0, b, 0, temp.length);
			temp=userID;
			System.arraycopy(temp, 0, b, 4, temp.length);
			temp=ip;
			System.arraycopy(temp, 0, b, 44, temp.length);
			temp=mobilePort;
			System.arraycopy(temp, 0, b, 48, temp.length);
			temp=Reserve;
			System.arraycopy(temp, 0, b, 50, temp.length);
			m_Output.write(b);		
			m_Input.read(recv, 0, 56);
			socket1.close();
			return getauto();
			

			} catch (IOException e1) {
				e1.printStackTrace();
				try
				{
				Socket socket1 = new Socket();
				socket1.connect(new InetSocketAddress(DVRSVRURL3, DVRSVRPORT),
						10000);
				socket1.setKeepAlive(true);
				socket1.setSoTimeout(30000);
				m_Input = socket1.getInputStream();
				m_Output = socket1.getOutputStream();
				byte[] b = new byte[56];
				byte[]temp=toLH(iMessage);
				System.arraycopy(temp, 0, b, 0, temp.length);
				temp=userID;
				System.arraycopy(temp, 0, b, 4, temp.length);
				temp=ip;
				System.arraycopy(temp, 0, b, 44, temp.length);
				temp=mobilePort;
				System.arraycopy(temp, 0, b, 48, temp.length);
				temp=Reserve;
				System.arraycopy(temp, 0, b, 50, temp.length);
				m_Output.write(b);
				m_Input.read(recv, 0, 56);
				socket1.close();
				return getauto();

				} catch (IOException e2) {
					e2.printStackTrace();
				}
				}
		}
		return false;
	}	
	/**
	 * Volatile because the UI thread clears it (handler, onDestroy) while connect's worker thread
	 * reads it in the loop.
	 */
	private volatile boolean isSocket=false;
	Socket socket = null;
	/**
	 * Byte sizes of the outer packet header and of each inner record header that onReceive steps
	 * over.
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;
	/**
	 * Bytes between the read and write index have been received but not parsed yet.
	 */
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;
	private final int MAXSIZE = 11024;
	/**
	 * 11024 × 30 = 330720 bytes of receive buffer.
	 */
	private byte[] data_Buf = new byte[MAXSIZE * 30];
	/**
	 * Passed to every login packet and stays 1 in this class.
	 */
	private int m_sequence = 1;
	int iMessage;
	/**
	 * Login form selector loaded from the record: newVersion (1) or 0 use the new packets,
	 * anything else, such as oldVersion (2), the old ones.
	 */
	private int Version = 1;
	private int newVersion = 1;
	private int oldVersion = 2;
	private boolean isLoginErr = false;
	String inforText;
	boolean newSend;
	/**
	 * Splits on the literal separator, not a regular expression, and keeps empty parts: "a||b"
	 * gives ["a", "", "b"], "a|" gives ["a", ""], "abc" gives ["abc"], and null input gives null.
	 */
	public static String[] split(String str,String splitsign){ 
	    int index; 
	    if(str==null||splitsign==null) 
	        return null; 
	    ArrayList<String> al = new ArrayList<String>(); 
	    while ((index = str.indexOf(splitsign))!=-1){ 
	        al.add(str.substring(0,index)); 
	        str = str.substring(index+splitsign.length()); 
	    } 
	    al.add(str); 
	    return  al.toArray(new String[0]); 
	}	
	/**
	 * Starts the device login on a worker thread with newSend false and a timer that watches for
	 * deviceInfo; the timer is kept in a field so message 4 and onDestroy can cancel it.
	 */
	private void JudChannel() {
		
		 new Thread(){
       	 	public void run()
       	 	{
       	 			newSend=false;
       	 			connect();
       	 	}
        }.start();
        getChannelTime = 0;
        timer = new Timer();
        // poll once a second until the device info arrives, give up after 30 ticks
        timer.schedule(new TimerTask(){
        	public void run() {
        		if(deviceInfo!= null&&!deviceInfo.equals(""))
        			{timer.cancel();
        			}
	        	// The first run is immediate, so the 30th tick and the failure message come at
	        	// about 29 seconds.
	        	getChannelTime++;
	        	if(getChannelTime== 30){
	        	
	        		AlarmHandler.sendEmptyMessage(4);
	        		timer.cancel();
	        	
	        	}
        	}
        }, 0, 1000);

	}
	int getChannelTime = 0;
	Timer timer;
	boolean reGetChannel;
	/**
	 * Closes any previous socket, logs in to the host and port from the views, and reads until
	 * isSocket is cleared or the stream ends, feeding each chunk to OnReceiveDataPackage. Every
	 * failure path posts message 4, except those where isSocket was already cleared elsewhere.
	 */
	public void connect() {

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// Resolving the host first makes an unknown name fail fast with message 4 before
			// isSocket is set.
			InetAddress address = InetAddress.getByName(ipText.getText().toString());
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			AlarmHandler.sendEmptyMessage(4);
			return;
		}
		isSocket=true;
		try {
			socket = new Socket();
			SocketAddress address = new InetSocketAddress(ipText.getText().toString(),
					Integer.parseInt(portText.getText().toString()));
			socket.connect(address,20 * 1000);
			socket.setKeepAlive(true);
			socket.setSoTimeout(10 * 1000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			SendUserPass(); // 发送用户密码
			byte[] tempBuf = new byte[1448];
			// Each read takes up to 1448 bytes and may split or join packets; OnReceiveDataPackage
			// reassembles them.
			while (isSocket) {
				int iGetLength = m_Input.read(tempBuf,0, tempBuf.length);
				
				if (iGetLength == -1) {
					isSocket = false;
					Log.e("","data = -1");
					AlarmHandler.sendEmptyMessage(4);
					break;
				}
				OnReceiveDataPackage(tempBuf, iGetLength);
			}

		} catch (SocketException e) {
			e.printStackTrace();
			// On the first reset newSend flips from false to true and connect retries once with
			// the multi-part login; a second reset flips it back and gives up.
			if (e.getMessage() != null && e.getMessage().toString().endsWith("Connection reset by peer")) {
				
				newSend=!newSend;
				if(newSend)
				connect();
				
			}
			// Only report failure if the loop was still meant to run; a socket closed by message 3
			// or onDestroy has already cleared isSocket.
			if(isSocket)
				AlarmHandler.sendEmptyMessage(4);
			isSocket=false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("","io ex:"+e.getMessage());
			if(isSocket)
				AlarmHandler.sendEmptyMessage(4);
			isSocket=false;
		}catch (Exception e) {
			isSocket=false;
			AlarmHandler.sendEmptyMessage(4);
		}
		try {

			if (socket != null) {
				socket.close();
				socket = null;
			}

			if (m_Input != null && m_Output != null) {
				m_Input.close();
				m_Output.close();
			}
		} catch (IOException e) {
			AlarmHandler.sendEmptyMessage(4);
			e.printStackTrace();
		}
	}
	/**
	 * Appends a chunk to data_Buf, first moving unparsed bytes to the front when the chunk would
	 * not fit. Example: read 300000, write 330000, chunk 1448 gives 331448 > 330720, so 30000
	 * bytes move to index 0 and the chunk lands at 30000, leaving write at 31448.
	 */
	private void OnReceiveDataPackage(byte[] data, int iLength) {
		if (m_DataBufWriteIndex + iLength > MAXSIZE * 30) {
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iTan;
		}
		// If the unparsed bytes plus the chunk still exceed the buffer, or the length is negative,
		// reading stops and failure is reported.
		if (iLength < 0 || m_DataBufWriteIndex + iLength > data_Buf.length) {
			isSocket = false;
			AlarmHandler.sendEmptyMessage(4);
			return;
		}

		System.arraycopy(data, 0, data_Buf, this.m_DataBufWriteIndex, iLength);
		this.m_DataBufWriteIndex += iLength;
		while (onReceive() && isSocket){};
	}
	/**
	 * Parses one whole packet at the read index and returns true when it was consumed, or false
	 * when it is incomplete or invalid so the caller waits for more data. A packet is an 8-byte
	 * header plus packet_length - 4 bytes of records, each a 4-byte header and tlv_len bytes.
	 * Example: packet_length 24 with one record of tlv_len 16 leaves iLeft 20 - 4 - 16 = 0 and
	 * advances the read index by 20 + 8 = 28.
	 */
	private boolean onReceive() {
		if (m_DataBufReadIndex == m_DataBufWriteIndex
				|| m_DataBufWriteIndex - this.m_DataBufReadIndex < OWSPACKETSIZE) {
			return false;
		}

		OwspPacketHeader m_head = null;
		try {
			m_head = OwspPacketHeader.deserialize(data_Buf,
					m_DataBufReadIndex);
			// A packet larger than the whole buffer could never be completed, so the connection is
			// stopped.
			if (m_head.packet_length - 4 > data_Buf.length - OWSPACKETSIZE) {
				isSocket = false;
				AlarmHandler.sendEmptyMessage(4);
				return false;
			}
			// Nothing is consumed until the full packet has arrived.
			if (m_DataBufWriteIndex - m_DataBufReadIndex >= OWSPACKETSIZE + m_head.packet_length - 4) 
			{
				int iLeft = m_head.packet_length - 4;
				while (iLeft > TVLHEADERSIZE) {
					TLV_HEADER header;
					try {
						header = TLV_HEADER.deserialize(data_Buf,
								m_DataBufReadIndex + OWSPACKETSIZE);
					} catch (IOException e) {
						return false;
					}
					// A record claiming more bytes than remain in the packet stops the connection.
					if (header.tlv_len < 0 || header.tlv_len > iLeft - TVLHEADERSIZE) {
						isSocket = false;
						AlarmHandler.sendEmptyMessage(4);
						return false;
					}
					switch (header.tlv_type) {
					case EyeProtocolPacker.TLV_T_VERSION_INFO_ANSWER_OLD:
					case EyeProtocolPacker.TLV_T_VERSION_INFO_ANSWER:
						 Log.e("VERSION","Response");
						// When the device is too old for the new login, Version switches to
						// oldVersion and reGetChannel is set; parsing stops without consuming the
						// packet, and a later message 4 reconnects once with the old login.
						if (OnVersionInfoResponse(m_DataBufReadIndex
								+ OWSPACKETSIZE + TVLHEADERSIZE) == -1) 
						{
							reGetChannel=true;
							Version=oldVersion;
							return false;
							
						}
						break;

					case EyeProtocolPacker.TLV_T_LOGIN_ANSWER:
						OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						
						break;
					// Codes 70 and 71 carry the device identity used for the alarm requests.
					case 70:
					case 71:
						OnDVSInforRequest(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						System.out.println("返回通道");
						break;
					default:
						break;

					}
					// Records are addressed relative to the read index, so it moves forward past
					// each record as it is handled.
					iLeft -= TVLHEADERSIZE;
					iLeft -= header.tlv_len;
					m_DataBufReadIndex += TVLHEADERSIZE + header.tlv_len;
				}
				// The packet header is skipped last, after all its records have been stepped over.
				m_DataBufReadIndex += OWSPACKETSIZE;
				return true;

			} else {
				return false;
			}
		} catch (IOException e) {

			return false;
		}
	}
	/**
	 * A result of 1 is success; any other result reports failure through message 4.
	 */
	private void OnLoginResponse(int iReadBeforeIndex) {
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (loginRespond.result == 1) {
			Log.e("","Login success");
		} else {
			Log.e("","Login Fail");
			AlarmHandler.sendEmptyMessage(4);

		}
	}
	/**
	 * Builds deviceInfo from the three identity fields, saves it, and resumes the click that
	 * started the fetch: message 2 to open when the alarm is closed, message 1 to close when it is
	 * open. A non-empty deviceInfo also stops the JudChannel timer.
	 */
	private void OnDVSInforRequest(int iReadBeforeIndex) {

		TLV_V_DVSInfoRequest dvsinfo;
		try {
			dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		companyId=new String(dvsinfo.companyIdentity);
		deviceId=new String(dvsinfo.equipmentIdentity);
		// A local variable, so the deviceName field keeps the record name.
		String deviceName=new String(dvsinfo.equipmentName);
		if (companyId!=null) {
			System.out.println("companyId"+companyId);
		}
		if (deviceId!=null) {
		System.out.println("deviceId"+deviceId);
		}
		if (deviceName!=null) {
		System.out.println("deviceName"+deviceName);
		}
		// Fields arrive as fixed-size byte arrays, so each is cut at its first NUL, e.g. bytes
		// "AB\0\0" become "AB".
		int indexTemp=companyId.indexOf('\0');
		if (indexTemp!=-1) {
			companyId=companyId.substring(0,indexTemp);
		}
		indexTemp=deviceId.indexOf('\0');
		if (indexTemp!=-1) {
			deviceId=deviceId.substring(0,indexTemp);
		}
		indexTemp=deviceName.indexOf('\0');
		if (indexTemp!=-1) {
			deviceName=deviceName.substring(0,indexTemp);
		}
		// Same "company|device|name" layout that SetDefaultValue splits.
		deviceInfo=companyId+"|"+deviceId+"|"+deviceName;
		updateDeviceInfo(inforText);
	
		if(alarmOpen==0)AlarmHandler.sendEmptyMessage(2);
		else AlarmHandler.sendEmptyMessage(1);
	}
	/**
	 * Chooses one of four login packets from Version and newSend. Example: Version 2 with newSend
	 * false sends createUserPassPacketOld with the stored device info; Version 1 with newSend true
	 * writes the four parts of createUserPassPacketNewSend and flushes once.
	 */
	private void SendUserPass() throws IOException {
		if((Version!=newVersion&&Version!=0))
		{
			// newSend is true only on the retry after a connection reset in connect.
			if(newSend)
			{
				byte data[][] =  EyeProtocolPacker.createUserPassPacketNewSendOld(settings.getString(SET_USERNAME, ""), 
									settings.getString(SET_PASSWORLD, ""), (byte)0, OWSP_StreamType.OWSP_STREAM_MAIN, 
									OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
				m_Output.write(data[0], 0, data[0].length);
				m_Output.write(data[1], 0, data[1].length);
				m_Output.write(data[2], 0, data[2].length);
				m_Output.write(data[3], 0, data[3].length);
				m_Output.flush();
				
			}
			else{
		byte data[] = EyeProtocolPacker.createUserPassPacketOld(settings.getString(DEVICEINFO,""), 
				settings.getString(SET_USERNAME, ""), settings.getString(SET_PASSWORLD, ""), (byte)0, m_sequence);
		m_Output.write(data, 0, data.length);
		m_Output.flush();
			}
		}
		else 
		{
			if(newSend)
			{
				byte data[][] =  EyeProtocolPacker.createUserPassPacketNewSend(settings.getString(SET_USERNAME, ""), 
									settings.getString(SET_PASSWORLD, ""), new byte[] {(byte)1}, OWSP_StreamType.OWSP_STREAM_MAIN, 
									OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
				m_Output.write(data[0], 0, data[0].length);
				m_Output.write(data[1], 0, data[1].length);
				m_Output.write(data[2], 0, data[2].length);
				m_Output.write(data[3], 0, data[3].length);
				m_Output.flush();
				
			}
			else{
		byte data[] = EyeProtocolPacker.createUserPassPacket(settings.getString(DEVICEINFO,""), 
				settings.getString(SET_USERNAME, ""), settings.getString(SET_PASSWORLD, ""), new byte[] {(byte)1}, 
				OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
		m_Output.write(data, 0, data.length);
		m_Output.flush();
			}
		}
	}

	/**
	 * Saves alarmOpen on the record and, when the alarm is open, passes deviceInfo to isSameAlarm.
	 */
	private void updateDeviceAlarm(String record)
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert deviceMgr.isLoaded();		
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);	
		info.setAlarmOpen(alarmOpen);
		deviceMgr.saveStore(record);
		if(alarmOpen==1) deviceMgr.isSameAlarm(record, deviceInfo);	
	}	
	/**
	 * Saves the fetched identifiers on the record so later toggles skip the device login.
	 */
	private void updateDeviceInfo(String record)
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert deviceMgr.isLoaded();		
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);	
		info.setDeviceInfo(deviceInfo);
		deviceMgr.saveStore(record);
	}
	/**
	 * Creates the "ThisIsaAuto"+autoString record if missing and fills it from the lookup results,
	 * with channel default and total set to 0.
	 */
	private void updateAutoRecord()
	{
		String record = "ThisIsaAuto" + autoString;
		
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert deviceMgr.isLoaded();
		
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
		if (info == null)
		{
			info = deviceMgr.createDeviceInfo(record);
		}
		
		if (info != null)
		{
			info.setUser(autoUser);
			info.setPassword(autoPass);
			info.setHost(autoIp);
			info.setPort(getport);
			info.setChanDefault((byte)0);
			info.setChanTotal((byte)0);
			info.setAlarmOpen(alarmOpen);
			info.setAlarmCount(alarmCount);
			info.setDeviceInfo(deviceInfo);
			deviceMgr.saveStore(record);
		}	
	}	
	
	/**
	 * Message 1 follows a successful lookup and message 2 a failed one; on success the record is
	 * saved and the activity returns result code 2 with the new name.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				updateAutoRecord();
				// The image and video folders are renamed from the old record name to the new one
				// only if they exist.
				File imageSaveFile = new File("/sdcard/ImageSave/" + current1+"/");
				File videoFile = new File("/sdcard/VideoSave/" + current1+"/");
				if(imageSaveFile.exists()){
					File imageNewFile = new File("/sdcard/ImageSave/" + autoString+"/");					
					imageSaveFile.renameTo(imageNewFile);
				}
				if(videoFile.exists()){
					File videoNewFile = new File("/sdcard/VideoSave/" + autoString+"/");
					videoFile.renameTo(videoNewFile);
				}
				if(zoomProgressDialog1 != null){
					zoomProgressDialog1.dismiss();
				}
				Intent intent = new Intent(InfoActivity.this, ListActivity.class);
				intent.putExtra("current", autoString);
				setResult(2, intent);
				InfoActivity.this.finish();
			}
			else if (msg.what == 2) {
				if(zoomProgressDialog1 != null){
					zoomProgressDialog1.dismiss();
				}
				Toast.makeText(InfoActivity.this,R.string.autoFail, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
    /**
     * Registers the activity with ActivityList while alarm config is on; onDestroy removes it
     * again.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	if (GlobalUtil.OVSIAlarmConfig)
    	{
    	    	  ActivityList activitylist=new ActivityList();
    	    	  activitylist.put(InfoActivity.this, 0);
    	}
    }
    /**
     * Combines the version as major × 10 + minor: 4.9 gives 49 and returns -1 while Version is
     * still newVersion, 5.0 gives 50 and returns 0. Once Version has switched to oldVersion it
     * always returns 0.
     */
    public int OnVersionInfoResponse(int iReadBeforeIndex) {
		   TLV_V_VersionInfoReponse version_res = null;

			try {

				version_res = TLV_V_VersionInfoReponse.deserialize(data_Buf,
						iReadBeforeIndex);

			} catch (IOException e) {

				e.printStackTrace();

			}
			Log.e("versionMajor:", version_res.versionMajor+"");
			Log.e("versionMinor:", version_res.versionMinor+"");
			// devices below version 5.0 need the old login packet
			if((version_res.versionMajor*10+version_res.versionMinor<50)&&(Version==newVersion)) return -1;

		return 0;
	}
    /**
     * Reloads every stored device before comparing the named record with the current deviceInfo.
     */
    public void resetAlarm(String  name)
    {
    	EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		deviceMgr.isSameAlarm(name,deviceInfo);
		
    }
    
}
