/*
 * Logs in to a remote server with an address, port, user name and password, and keeps these in the
 * sharefile preferences. The login button checks the fields and saves them, shows a progress
 * dialog, then resolves the host and logs in on a worker thread through a new FunclibAgent stored
 * in GlobalUtil.TSeeAgent. A 30-second Timer and the agent's reply callback race through the
 * loginOver flag. Results go through the handler to the main thread, which dismisses the dialog
 * and shows a toast, or closes the screen once device data arrives.
 */
package smart.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.video.h264.GlobalUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import lib.FunclibAgent;
import lib.FunclibAgent.MsgRspCallBack;
import lib.FunclibAgent.MyUtil;

public class ServerSetting extends Activity{
	Button loginButton;
	EditText serverIpEdit;
	EditText portEdit;
	EditText userNameEdit;
	EditText passWordEdit;
	CheckBox rememberCheck;
	String ServerString;
	String portString;
	String userNameString;
	String passWordString;
	ProgressDialog zoomProgressDialog;
	SharedPreferences settings;
	
	/**
	 * This starts as true on each launch, so saved values are always filled in; the TSEEREMEMBER
	 * value written at login is not read here.
	 */
	boolean rememberInfo = true;
	Timer timer;
	/**
	 * It is set by the reply callback, by a failed host lookup or by the timeout, and the timer
	 * reports failure only while it is still false.
	 */
	boolean loginOver;
	protected static final int LOGINSUCC = 0;
	protected static final int LOGINFAIL = 1;
	protected static final int LOGINCANCEL = 2;
	protected static final int FINISH_UPDATE_DEV_DATA = 3;
	/**
	 * The handler is created on the main thread with the activity, so messages from the login
	 * thread, the timer and the agent callback are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGINSUCC:
				if (zoomProgressDialog != null) {
					zoomProgressDialog.dismiss();
				}
				Toast.makeText(ServerSetting.this, R.string.IDS_LoginSerSuccess, Toast.LENGTH_SHORT).show();
				break;
			case LOGINFAIL:
				if (zoomProgressDialog != null) {
					zoomProgressDialog.dismiss();
				}
				Toast.makeText(ServerSetting.this, R.string.login_server_fail, Toast.LENGTH_SHORT).show();
				break;
			// No code here sends this message; receiving it shows the dialog again rather than
			// dismissing it.
			case LOGINCANCEL:
				if (zoomProgressDialog != null) {
					zoomProgressDialog.show();
				}
				break;
			case FINISH_UPDATE_DEV_DATA:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.serversetting);
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN ) ;
		settings = getSharedPreferences("sharefile", 0);
		ServerString = settings.getString(EditorKey.TSEESERVERIP, "");
		portString = settings.getString(EditorKey.TSEESERVERPORT, "");
		userNameString = settings.getString(EditorKey.TSEEUSERNAME, "");
		passWordString = settings.getString(EditorKey.TSEEPASSWORD, "");
		
		Log.e("", "userNameString:" + userNameString);
		
		serverIpEdit = (EditText) findViewById(R.id.set_server);
		portEdit = (EditText) findViewById(R.id.set_port);
		// The watcher is attached before the saved port is set below, so the restored text also
		// passes through it.
		portEdit.addTextChangedListener(portTextWatcher);
		userNameEdit = (EditText) findViewById(R.id.set_username);
		passWordEdit = (EditText) findViewById(R.id.set_passworld);
		
		serverIpEdit.setSingleLine();
		portEdit.setSingleLine();
		userNameEdit.setSingleLine();
		passWordEdit.setSingleLine();
		
		//EditText的密码隐藏操作
		passWordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		loginButton = (Button) findViewById(R.id.save_dele);
		rememberCheck = (CheckBox) findViewById(R.id.remember_checkBox);
		rememberCheck.setChecked(rememberInfo);
		
		if(rememberInfo){
			serverIpEdit.setText(ServerString);
			portEdit.setText(portString);
			userNameEdit.setText(userNameString);
			passWordEdit.setText(passWordString);
		}
		
		rememberCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rememberInfo = isChecked;
			}
		});
		
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				ServerString = serverIpEdit.getText().toString();
				portString = portEdit.getText().toString();
				userNameString = userNameEdit.getText().toString();
				passWordString = passWordEdit.getText().toString();
				
				// The checks run in order, and the first failure shows its toast and stops: empty
				// address, empty port, port above 65535, then an empty user name or password. For
				// example, port 70000 fails at the range check.
				if(ServerString.length() == 0){
					Toast.makeText(ServerSetting.this, R.string.server_ip_err, Toast.LENGTH_SHORT).show();
				}else if(portString.length() == 0){
					Toast.makeText(ServerSetting.this, R.string.server_port_err, Toast.LENGTH_SHORT).show();
				}else if (portString.length() > 0) {
					if (Integer.parseInt(portString) > 65535) {
						Toast.makeText(ServerSetting.this, R.string.server_port_err, Toast.LENGTH_SHORT).show();
					} else if(userNameString.equals("") || passWordString.equals("")){
						Toast.makeText(ServerSetting.this, R.string.user_null, Toast.LENGTH_SHORT).show();
					} else {
						// The dialog is built once and reused on later attempts; it cannot be
						// cancelled, so it stays up until a result message dismisses it or onStop
						// runs.
						if (zoomProgressDialog == null) {
							zoomProgressDialog = new ProgressDialog(ServerSetting.this);
							zoomProgressDialog.setTitle(getText(R.string.wait));
							zoomProgressDialog.setMessage(getResources().getString(R.string.IDS_LoginServer));
							zoomProgressDialog.setIndeterminate(false);
							zoomProgressDialog.setCancelable(false);
						}
						
						zoomProgressDialog.show();
						
						SharedPreferences.Editor editor = settings.edit();
						
						// The remember choice is always saved, but turning it off does not clear
						// values that were stored earlier.
						editor.putBoolean(EditorKey.TSEEREMEMBER, rememberInfo);
						if(rememberInfo){
							editor.putString(EditorKey.TSEESERVERIP, ServerString);
							editor.putString(EditorKey.TSEESERVERPORT, portString);
							editor.putString(EditorKey.TSEEUSERNAME, userNameString);
							editor.putString(EditorKey.TSEEPASSWORD, passWordString);
							Log.e("", "commit userNameString:" + userNameString);
							
						}
						editor.commit();
						
						// The flag is reset before the thread and the timer start, so a finished
						// earlier attempt cannot hide this attempt's timeout.
						loginOver = false;
						
						new Thread(){
							@Override
							public void run() {
								loginServer(ServerString, Integer.parseInt(portString), userNameString, passWordString);
							}
						}.start();
						
						//开启定时器-超时检测
						if (timer != null){
							timer.cancel();
						}
						
						timer = new Timer();
						// This is a one-shot timeout of 30000 ms; it detaches the callback so a
						// late reply posts nothing after the failure has been reported.
						timer.schedule(new TimerTask() {
							
							@Override
							public void run() {
								Log.e("", "login timeOut");
								
								if (!loginOver){
									loginOver = true;
									
									GlobalUtil.TSeeAgent.removeCallback(callback);
									
									handler.sendEmptyMessage(LOGINFAIL);
								}
								
							}
						}, 30*1000);
					}
				}
			}
		});
	}
	
	/**
	 * Runs on the login thread. A name that cannot be resolved ends the attempt with a failure and
	 * leaves the current agent untouched; otherwise the old agent is replaced before login.
	 */
	private void loginServer(String host, int port, String userName, String passWord) {
		
		String ip = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			ip = address.getHostAddress();
			Log.e("", "host:" + ip);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			
			//做域名解析失败的提示
			loginOver = true;
			handler.sendEmptyMessage(LOGINFAIL);
			return;
		}
		
		// An agent whose state is 0 is logged out first; any agent is then freed, and the new one
		// takes its place in the shared GlobalUtil slot.
		if(GlobalUtil.TSeeAgent.getStat() ==0){
			GlobalUtil.TSeeAgent.logout();
		}
		
		if (GlobalUtil.TSeeAgent != null){
			GlobalUtil.TSeeAgent.free();
		}
		
		FunclibAgent agent = new FunclibAgent();
		GlobalUtil.TSeeAgent = agent;
		
		agent.setContext(ServerSetting.this);
		agent.init();
		// The callback is added before login, so the reply to this call reaches it.
		agent.addCallback(callback);
		
		// The port is narrowed to a short before HTONL, so a port above 32767 arrives negative;
		// for example, 40000 becomes -25536.
		agent.login(userName, passWord, MyUtil.ip2Int(ip), MyUtil.HTONL((short)port));
	}

	/**
	 * Every handled reply type sets loginOver before posting its message, so a pending timeout
	 * stays silent; other types are ignored, and 0 is always returned.
	 */
	final MsgRspCallBack callback = new MsgRspCallBack() {
		public int msgRspCallBack(int type, byte[] buf, int length) {
			switch (type) {
			// login succeeded
			case 8193:
				loginOver = true;
				handler.sendEmptyMessage(LOGINSUCC);
				Log.e("Lgoin_Ok", length + "");
				break;
			// login failed
			case 8194:
				Log.e("Lgoin_Failed", length + "");
				loginOver = true;
				handler.sendEmptyMessage(LOGINFAIL);
				break;
			// device data received
			case 8195:
				loginOver = true;
				handler.sendEmptyMessage(FINISH_UPDATE_DEV_DATA);
				
				Log.e("DEV_DATA", length + "");
				break;
			default:
				break;
			}
			return 0;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Asks the shared agent to cancel its work before the default key handling runs.
			GlobalUtil.TSeeAgent.setCancel(true);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	protected void onStop() {

		if (zoomProgressDialog != null) {
			zoomProgressDialog.dismiss();
		}
		
		// Once the callback is detached, replies that arrive after the screen leaves view post no
		// messages; the timer is cancelled only in onDestroy.
		GlobalUtil.TSeeAgent.removeCallback(callback);
		
		super.onStop();
	}

	protected void onDestroy() {
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}
	
	/**
	 * Keeps the port at or below 65535 by dropping the last typed character. Typing 6 after 6553
	 * gives 65536, which becomes 6553 with the caret at 4, and the setText call runs this watcher
	 * again on the shorter text. Empty or non-numeric text makes parseInt throw, and the catch
	 * leaves the text as it is.
	 */
	private TextWatcher portTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d("TAG", "onTextChanged--------------->");
			
			try{
				String givenPort = portEdit.getText().toString();
				if (Integer.parseInt(givenPort) > 65535){
					portEdit.setText(givenPort.substring(0, givenPort.length() - 1));
					portEdit.requestFocus();
					portEdit.setSelection(givenPort.length() - 1);
				}
			}catch(Exception e){
				
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("TAG", "beforeTextChanged--------------->");
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			Log.d("TAG", "afterTextChanged--------------->");
		}
	};
}
