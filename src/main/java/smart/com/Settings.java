/*
 * Lets the user add or edit a device record (record name, user, password, server, port and a
 * channel count), validating the fields and storing the result through EyeDeviceManager before
 * finishing back to ListActivity with a result code. When the channel count is left at zero
 * (spinner position 0), saving first runs JudChannel, which on a background thread resolves the
 * host, logs in over a socket, and feeds the replies through OnReceiveDataPackage and onReceive
 * into data_Buf until a channel-count reply arrives. The background thread reports to the
 * UI-thread handler with message 3 (count found) or 4 (failure), and message 3 completes the save
 * that saveInfo deferred. The fields totle, getChannel, getChannelSucc, socket and the buffer
 * indices are shared between that thread and the handler. The back key compares the fields with
 * the values in the shared preferences and offers to save before leaving.
 */
package smart.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Settings extends Activity implements View.OnTouchListener{
	/**
	 * The key strings below name entries in the shared preferences file; SetDefaultValue,
	 * UpdateSharePreference, hasModify and onKeyDown read or write the same keys, so the on-screen
	 * fields are only compared correctly with stored values while every method uses identical
	 * keys.
	 */
	public static final String VERSION = "version";
	public static final String VERIFICATION = "verification";
	public static final String DEVICEID = "deviceid";
	public static String  shareFile = "sharefile";
	public static String  SET_USERNAME = "username";
	public static String  SET_PASSWORLD = "passworld";
	public static String  SET_SERVER = "server";
	public static String  SET_PORT = "port";
	public static String  SET_DEFALTCHANNEL = "default_channel";
	public static String  SET_RECORDNAME = "recordname";
	public static String  SET_TOTALCOUNT = "totalcount";
	public static String  SET_RECORDID= "record_id";
	public static String ALARM_OPEN = "alarm_open";
	public static String ALARM_COUNT = "alarm_count";
	private EditText usernameEdit;
	private EditText passworldEdit;
	private EditText serverEdit;
	private EditText portEdit;
	private Spinner channelSpinner;	
	private Button playButton;
	private Button check;
	private EditText recordEdit;
	/**
	 * Record name received in the "current" extra, or null when none is passed; saveInfo and
	 * handler message 3 compare the edited name with it to tell an in-place edit from a rename,
	 * and a rename removes the record stored under this name.
	 */
	String current1 = null;
	public SharedPreferences settings;
	
	/**
	 * Read buffer of 1448 bytes, allocated anew by each getChannelrun call and filled by one
	 * socket read per loop pass.
	 */
	public byte[] tempBuf;
	InputStream mReceInput;
	OutputStream mSendOutput;
	/**
	 * Filled by getauto from a 56-byte relay reply: getIp is the four bytes at offset 44 read
	 * little-endian, getport the two bytes at offset 48.
	 */
	long getIp;
	BigInteger getIpp ;
	int getport;
	/**
	 * Taken from the "comefrom" extra with default 0; it picks the title text, the target and
	 * result code used by Back, and whether saveInfo edits the record named by current1 or adds a
	 * new one.
	 */
	int comefrom=0;
	/**
	 * Taken from the "gengxin" extra with default true; when true the fields are filled from
	 * preferences and the back key compares against them, when false the back key prompts if any
	 * field is non-empty.
	 */
	public boolean gengxin=true;
	/**
	 * Channel count: 0, 1, 4, 8, 16, 24 or 32 from the spinner, the stored count from preferences,
	 * or the count reported by the device in OnDVSInforRequest. Zero makes saving query the device
	 * first.
	 */
	private int totle=0;
	/**
	 * Created on the first JudChannel call and reused afterwards; handler messages 3 and 4 dismiss
	 * it.
	 */
	private ProgressDialog zoomProgressDialog1 = null;
	/**
	 * True while a channel query runs; getChannelrun keeps reading while it stays true, the
	 * JudChannel timer stops once it is false, and the handler clears it on success or failure.
	 */
	private boolean getChannel = false;
	/**
	 * Seconds counted by the JudChannel timer; reaching 30 posts failure message 4.
	 */
	private int getChannelTime = 0;
	/**
	 * Built by OnDVSInforRequest as three NUL-trimmed fields joined by "|" and stored into the
	 * record by setValuesToDeviceInfo.
	 */
	private String deviceInfo = "";
	/**
	 * Version selects the login packet layout in SendUserPass; it starts at newVersion (1) and
	 * becomes oldVersion (2) when GlobalUtil.OLDVERSION is set or when the device reports a
	 * version number below 50.
	 */
	private int Version=1;
	private int newVersion=1;
	private int oldVersion=2;
	/**
	 * Chooses between the four-chunk login write and the single-packet write in SendUserPass;
	 * JudChannel resets it to false, and a "Connection reset by peer" error flips it and retries
	 * once.
	 */
	boolean newSend;
	/**
	 * Set by onReceive when the version reply is too old; handler message 4 then restarts the
	 * query with the old packet layout instead of reporting failure.
	 */
	boolean reGetChannel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, otherwise Android throws; the
		// fullscreen flags are likewise applied before the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);  
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
		
		setContentView(R.layout.settings);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		settings = getSharedPreferences(shareFile, MODE_APPEND);
		// A missing extra yields 0, which is none of the values Back tests first, so Back falls
		// through to starting EyePadView.
		comefrom = this.getIntent().getIntExtra("comefrom", 0);
	    TextView bianji  = (TextView)this.findViewById(R.id.textView1);
	    if(comefrom == GlobalUtil.fromInfo)
	    	bianji.setText(R.string.bianji);
	    else
	    	bianji.setText(R.string.add);
		// InitViews also runs UpdateRecord, so the fields already hold the stored record when
		// Version is overridden below.
		InitViews();	
        // Switching to oldVersion here makes SendUserPass use the older packet builders from the
        // first login on.
        if(GlobalUtil.OLDVERSION)
        	Version = oldVersion;
	}
	
	
	/**
	 * Returns to ListActivity with result code 1 for the listed origins, adding the stored record
	 * name as "current" for the edit origin; any other origin starts EyePadView instead of
	 * returning a result. It always returns true, which onKeyDown passes on as "key handled".
	 */
	private boolean Back(){
		if(comefrom==GlobalUtil.fromLoad || comefrom==GlobalUtil.frompad){
	    	Intent intent = new Intent();
		    intent.setClass(Settings.this, ListActivity.class);
		    setResult(1,intent);
		    finish();	
	    }else if(comefrom == 3){
	    	Intent intent = new Intent();
		    intent.setClass(Settings.this, ListActivity.class);
		    setResult(1,intent);
		    finish();
	    }else if(comefrom == GlobalUtil.fromInfo){
	    	Intent intent = new Intent();
		    intent.setClass(Settings.this, ListActivity.class);
		    String record = settings.getString(SET_RECORDNAME, "");
		    intent.putExtra("current", record);
		    setResult(1,intent);
		    finish();
	    }else{
	    	Intent intent = new Intent();
	    	intent.setClass(Settings.this,EyePadView.class);
	    	startActivity(intent);
	    	finish();
	    }
		return true;
	}
	/**
	 * Writes the fields to preferences, then finishes with result code 2 and the record name,
	 * unlike saveInfo which uses result code 1.
	 */
	private void Saveing(){
	    RestoreValue();
	    String record = recordEdit.getText().toString();		
		Intent intent = new Intent();
	    intent.setClass(Settings.this, ListActivity.class);
	    intent.putExtra("current", record);
		setResult(2,intent);	 
		finish();		
	}
	
	
	
	String autoString;
	
	/**
	 * Finishes with result code 2 like Saveing, but returns autoString as "current" and writes
	 * nothing to preferences.
	 */
	private void Saveingauto(){		
		Intent intent = new Intent();
	    intent.setClass(Settings.this, ListActivity.class);
	    intent.putExtra("current", autoString);	
		setResult(2,intent);	 
		finish();		
	}
/**
 * Fills the fields from preferences only when the "gengxin" extra is true. The stored count maps
 * to a spinner position, the inverse of ChannelItemSelectedListener: 1→1, 4→2, 8→3, 16→4, 24→5,
 * 32→6, and any other value, including the default 0, selects position 0. Example: a stored count
 * of 16 selects position 4, labelled "16CHs".
 */
private void SetDefaultValue(int m_iCurChannelIndex){
		
	    gengxin = this.getIntent().getBooleanExtra("gengxin", true);
		if(gengxin){
				usernameEdit.setText(settings.getString(SET_USERNAME, ""));
				passworldEdit.setText(settings.getString(SET_PASSWORLD, ""));
			    serverEdit.setText(settings.getString(SET_SERVER, ""));
		    	// A missing port is read as 0 and shown as the text "0".
		    	int myport = settings.getInt(SET_PORT,0);
			    portEdit.setText(Integer.toString(myport));
			    
			    totle = settings.getInt(SET_TOTALCOUNT,0);
			    if(totle==1){
			    	channelSpinner.setSelection(1);
		    	}else if(totle==4){
		    		channelSpinner.setSelection(2);
		    	}else if(totle==8){
		    		channelSpinner.setSelection(3);
		    	}else if(totle==16){
		    		channelSpinner.setSelection(4);
		    	}else if(totle==24){
		    		channelSpinner.setSelection(5);
		    	}else if(totle==32){
		    		channelSpinner.setSelection(6);
		    	}else
	    			channelSpinner.setSelection(0);	
		}
	}
	
	/**
	 * 初始布局
	 */
	private void InitViews(){
		
		// Null when the caller passes no "current" extra; UpdateRecord then receives null as the
		// record name.
		current1 = this.getIntent().getStringExtra("current");
		    usernameEdit = (EditText) findViewById(R.id.set_username);
		    
		    
		    passworldEdit = (EditText) findViewById(R.id.set_passworld);
		    
		    
		    serverEdit = (EditText) findViewById(R.id.set_server);
		    portEdit= (EditText) findViewById(R.id.set_port);
		    // The watcher trims typed text that would exceed 65535, so the save checks rarely see
		    // a port above that.
		    portEdit.addTextChangedListener(portTextWatcher);
		    channelSpinner = (Spinner) findViewById(R.id.set_chanCount);
		    // Position order matters: index 0 is the localized automatic label and indexes 1-6
		    // must stay aligned with the count mappings in SetDefaultValue,
		    // ChannelItemSelectedListener and handler message 3.
		    String channelList[] = new String[7];
		    for(int i=0;i<7;i++){
		    	if(i==0){
		    		channelList[i] = this.getResources().getText(R.string.zidong).toString();
		    	}else if(i==1){
		    		channelList[i] = "1CHs";
		    	}else if(i==2){
		    		channelList[i] = "4CHs";
		    	}else if(i==3){
		    		channelList[i] = "8CHs";
		    	}else if(i==4){
		    		channelList[i] = "16CHs";
		    	}else if(i==5){
		    		channelList[i] = "24CHs";
		    	}else if(i==6){
		    		channelList[i] = "32CHs";
		    	}
		    }
		    ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, channelList);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    channelSpinner.setAdapter(adapter);
		    channelSpinner.setSelection(0);		    
			// Under GlobalUtil.TSEE the spinner starts at position 1 ("1CHs") rather than the
			// automatic entry.
			if(GlobalUtil.TSEE)
				channelSpinner.setSelection(1);
		    channelSpinner.setOnItemSelectedListener(new ChannelItemSelectedListener());	 
		    
		    recordEdit = (EditText)findViewById(R.id.record_name);
		   
		    

		    usernameEdit.setSingleLine();
			passworldEdit.setSingleLine();
			serverEdit.setSingleLine();
			portEdit.setSingleLine();
			recordEdit.setSingleLine();
			// TYPE_TEXT_VARIATION_PASSWORD masks the characters; it has to be combined with
			// TYPE_CLASS_TEXT to take effect.
			passworldEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			playButton = (Button)findViewById(R.id.play_dele);
			playButton.setOnClickListener(new View.OnClickListener() {
				  
				@Override
				public void onClick(View v) {
					
					String record = recordEdit.getText().toString();

					// Every character of this string is forbidden, including the spaces between
					// the symbols and the dot, so "cam 1" and "cam.1" are both rejected here;
					// saveInfo uses the same set without the dot.
					String filterStr = "\" \\ / : * ? < > | .";
					for(int i=0;i<record.length();i++)
                    {
                        if(filterStr.indexOf(record.charAt(i))>=0)
                        {                                
                        	Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
					if(record.length()==0){
						Toast.makeText(Settings.this, R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT).show();
					}else{
						// Checks run in order and stop at the first failure: server empty, port
						// empty, port above 65535 (for example "70000").
						if(serverEdit.getText().toString().length()==0)
							Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
						else if(portEdit.getText().toString().length()==0)
					    	 Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();	
				    	 else if(portEdit.getText().toString().length()>0 && Integer.parseInt(portEdit.getText().toString())>65535)
					    	 Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
					     else{
							
					    	 // An existing record of this name is overwritten in place; otherwise
					    	 // a new one is created, and in both cases saveStore persists it under
					    	 // the record name before Saveing finishes with result code 2.
					    	 EyeDeviceManager manager = EyeDeviceManager.getInstance();
					    	 assert manager.isLoaded();
					    	 
					    	 EyeDeviceInfo info = manager.getDeviceInfo(record);
					    	 if (info != null) {
					    		 setValuesToDeviceInfo(info);
					    		 manager.saveStore(record);
					    	 } else {
					    		 // Falls back to 100 when the port text is empty or not a number;
					    		 // the explicit setPort afterwards sets the port even when
					    		 // setValuesToDeviceInfo skipped its writes because hasModify
					    		 // returned false.
					    		 int myport = 100;
					    		 if (portEdit.getText().toString().length() == 0)
					    			 myport = 100;
					    		 else
					    			 try{
					    				 myport = Integer.parseInt(portEdit.getText().toString());
					    			 }catch(Exception e){
					    		}
					    		info = manager.createDeviceInfo(record);
					    		setValuesToDeviceInfo(info);
					    		info.setPort(myport);
					    		manager.saveStore(record);
					    	 }
							 Saveing();
					     }
						}
				}
				
			});
			// The button is hidden right after its listener is set, so the visible save path is
			// the save_dele button, which calls saveInfo.
			playButton.setVisibility(View.GONE);
			check = (Button)findViewById(R.id.save_dele);
			check.setOnClickListener(new View.OnClickListener() {
				 
				
				@Override
				public void onClick(View v) {
					saveInfo();
				}
			});			
			// Loads the record named by the "current" extra into the fields before the screen is
			// shown.
			UpdateRecord(current1);
	}
	
	/**
	 * Validates in a fixed order and shows one toast for the first failure: forbidden character,
	 * empty name, name starting or ending with a dot, empty server, empty port, port above 65535,
	 * and under TSEE an empty user or password. After that it either edits the record named by
	 * current1 or adds a new one; when the channel count is 0 it starts JudChannel and returns,
	 * leaving handler message 3 to finish the save.
	 */
	private void saveInfo(){
		String record = recordEdit.getText().toString();
		
		String filterStr = "\" \\ / : * ? < > | ";
		for(int i=0;i<record.length();i++)
        {
            if (filterStr.indexOf(record.charAt(i)) >= 0)
            {                                
            	Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT).show();
                return;
            }
        }
		// The dot test looks only at the first and last characters: ".cam" and "cam." are rejected
		// while "ca.m" passes, because this filter set, unlike the play button's, lacks the dot.
		if(record.length()==0){
			Toast.makeText(Settings.this, R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT).show();

		}else if (("" + record.toCharArray()[0]).equals(".")
				|| ("" + record.toCharArray()[record.toCharArray().length - 1])
						.equals(".")) {
			Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT).show();
		}
		else{

			if(serverEdit.getText().toString().length()==0)
				Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
			else if(portEdit.getText().toString().length()==0)
		    	 Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();	
	    	 else if(portEdit.getText().toString().length()>0 && Integer.parseInt(portEdit.getText().toString())>65535)
		    	 Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
	    	 else if ((usernameEdit.getText().toString().equals("") || passworldEdit.getText().toString().equals(""))
	    			 && GlobalUtil.TSEE) {
	    		 // Only under GlobalUtil.TSEE are empty credentials refused; otherwise an empty
	    		 // user or password is saved as is.
	    		 Toast.makeText(Settings.this, R.string.user_null, Toast.LENGTH_SHORT).show();
	    	 }
	    	 else{
	    		 // Edit path. If the name is unchanged, a matching host and port rejects the save;
	    		 // a non-zero count updates the stored record in place, while a zero count defers
	    		 // the whole save to the channel query and returns.
	    		 if(comefrom == GlobalUtil.fromInfo){
	    			 if(record.equals(current1)){
	    				 // isSameDevice is given the record name together with the edited host and
	    				 // port, and a true result aborts the save with the duplicate-device
	    				 // toast.
	    				 if (EyeDeviceManager.getInstance().isSameDevice(record, serverEdit.getText().toString(), Integer.parseInt(portEdit.getText().toString()))) {
	    					 Toast.makeText(Settings.this, R.string.device_same, Toast.LENGTH_SHORT).show();
	    					 return;
	    				 }
					    	 if(totle>0){
					    		 updateDeviceInfo(record);
					    	 }else{
					    		 JudChannel();
					    		 return;
					    	 }
					}else{
							// Renamed record: the duplicate-device check here uses the old name
							// current1, and a second record already holding the new name blocks
							// the rename.
							EyeDeviceManager manager = EyeDeviceManager.getInstance();
							if (manager.isSameDevice(current1, serverEdit.getText().toString(), Integer.parseInt(portEdit.getText().toString()))) {
								Toast.makeText(Settings.this, R.string.device_same, Toast.LENGTH_SHORT).show();
								return;
							}
							assert manager.isLoaded();
							EyeDeviceInfo oldInfo = manager.getDeviceInfo(record);
							if (oldInfo != null) {
								Toast.makeText(Settings.this, R.string.jilucfu, Toast.LENGTH_SHORT).show();
								return;
							}
							// The empty branch lets a non-zero count fall through to the rename
							// below; only a zero count returns early and waits for the channel
							// query.
							if(totle>0){
						    		 
							 }else{
								 JudChannel();
						    		 return;
						    	 }
							//把老的删除掉
							manager.removeDeviceInfo(current1);
							// The old entry is removed before the new one is created, so the
							// stored list never holds both names; the new record gets every field
							// from the screen.
							EyeDeviceInfo info = manager.createDeviceInfo(record);
							setValuesToDeviceInfo(info);
							manager.saveStore(record);
					}
					 // On a rename, the image and video folders under /sdcard move from the old
					 // name to the new one, each only if it exists; the renameTo result is not
					 // checked.
					 if(!record.equals(current1)){
						   		String dstPath = "/sdcard/ImageSave/"+current1+"/";
							String dstVideoPath = "/sdcard/VideoSave/"+current1+"/";
							
							File ImageFile = new File(dstPath);
							File VideoFile = new File(dstVideoPath);
							if (ImageFile.exists() ) {
								 File nfile = new File("/sdcard/ImageSave/"+record+"/");
								 ImageFile.renameTo(nfile);
								}
							if (VideoFile.exists() ) {
								 File nfile = new File("/sdcard/VideoSave/"+record+"/");
								 VideoFile.renameTo(nfile);
								}
							
					}
					
				
				    // GlobalUtil.infoRecode and the "current" extra both carry the final record
				    // name back to the caller.
				    Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show(); 
				    GlobalUtil.infoRecode = record;
				    Intent intent = new Intent();
				    intent.setClass(Settings.this, ListActivity.class);
				    intent.putExtra("current", record);
				    // hasModify is computed before finish while the fields and preferences still
				    // hold the values it compares.
				    intent.putExtra("modify", hasModify());
				    setResult(1,intent);
				    finish();
			}else{
							// Add path: a matching host and port or an existing record with the
							// same name blocks the save; otherwise a non-zero count creates and
							// stores the record at once and a zero count starts the channel query.
							EyeDeviceManager manager = EyeDeviceManager.getInstance();
							if (manager.isSameDevice(record, serverEdit.getText().toString(), Integer.parseInt(portEdit.getText().toString()))) {
								Toast.makeText(Settings.this, R.string.device_same, Toast.LENGTH_SHORT).show();
								return;
							}

							assert manager.isLoaded();

							EyeDeviceInfo oldInfo = manager.getDeviceInfo(record);
							if (oldInfo != null) {
								Toast.makeText(Settings.this, R.string.jilucfu, Toast.LENGTH_SHORT).show(); 
							 } else {
								 if (totle > 0) {
										Log.e("", "set record list");
										// The port falls back to 100 when the text is empty or not
										// a number, and setPort stores that value even if
										// setValuesToDeviceInfo skipped its writes.
										int myport = 100;
										if (portEdit.getText().toString().length() == 0)
											myport = 100;
										else
											try {
												myport = Integer.parseInt(portEdit.getText().toString());
											} catch (Exception e) {
											}

										EyeDeviceInfo info = manager.createDeviceInfo(record);
										setValuesToDeviceInfo(info);
										info.setPort(myport);
										manager.saveStore(record);

										// Stores the new record name under SET_RECORDNAME so that
										// onKeyDown and Back later see it as the current record.
										SharedPreferences.Editor editor = settings.edit();
										editor.putString(SET_RECORDNAME,record);
										editor.commit();
										SetRecordList(manager.size()-1);
										Toast.makeText(Settings.this,R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show();
										Intent intent = new Intent();
										intent.setClass(Settings.this, ListActivity.class);
										setResult(1, intent);
										finish();

								} else {
									JudChannel();
								}
						}
					}
				}

	    	 
			
			
		}
	}
	/**
	 * Asks for confirmation before overwriting an existing record: OK updates the stored record in
	 * place and shows the saved toast, cancel leaves it untouched.
	 */
	private void ShowDialog(String record){
	      new AlertDialog.Builder(Settings.this)
	      .setMessage(R.string.IDS_DupRecord)
	      .setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	                  updateDeviceInfo(record);
	                  Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show(); 
	              }
	          })
	      .setNegativeButton(R.string.IDS_Dispos, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {

	              }
	          })
	      .show();
	}
	/**
	 * Rejects a port number above 65535 as it is typed by dropping the last character. Example:
	 * typing "65536" parses to 65536, so the text becomes "6553" with the cursor at position 4;
	 * that setText fires the watcher again, which now parses 6553 and leaves it.
	 */
	private TextWatcher portTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d("TAG", "onTextChanged--------------->");
			// Empty or non-numeric text makes parseInt throw; the exception is swallowed and the
			// text kept as typed.
			try {
				String entry = portEdit.getText().toString();
				int portNum = Integer.parseInt(entry);
				if (portNum > 65535) {
					portEdit.setText(entry.substring(0,entry.length()-1));
					portEdit.requestFocus();
					portEdit.setSelection(entry.length()-1);
				}
			} catch(Exception e) {
				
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
	
	/**
	 * Handler message 2 sets it false, which makes OnReceiveDataPackage stop parsing; the
	 * handler's fall-through branch sets it back to true.
	 */
	boolean isSocket =true;
	/**
	 * Parts of the 56-byte relay request built by autoSocket: the user name bytes go at offset 4,
	 * ip at 44, mobilePort at 48 and Reserve at 50; getauto replaces ip with the bytes from the
	 * reply.
	 */
	byte ip[]= new byte[4];
	byte mobilePort[]= new byte[2];
	byte Reserve[]=new byte[6];
	byte userID[];
	int iMessage ;
	/**
	 * Relay hosts tried in order by autoSocket, all on the same port.
	 */
	int DVRSVRPORT = 8888;   
	String DVRSVRURL1 = "www.relay-one.example";   
	String DVRSVRURL2 = "www.relay-two.example";   
	String DVRSVRURL3 = "203.0.113.35";   
	Socket socket;
	boolean isLoginErr = false;
	/**
	 * Set by handler message 3 so that a duplicate 3 or a later 4 from the same query is ignored;
	 * SendUserPass clears it at the start of each login.
	 */
	boolean getChannelSucc = false;
	InputStream m_Input=null;
	OutputStream m_Output=null;
	/**
	 * Receives the 56-byte relay reply; its size must match the 56 that getauto requires.
	 */
	byte[] recv = new byte[56];
	
	/**
	 * Size of the packet header that precedes the TLV records; its packet_length counts 4 of these
	 * 8 bytes, so a whole packet takes 8 + packet_length - 4 bytes.
	 */
	int OWSPACKETSIZE = 8;	//OwspPacketHeader
	int TVLHEADERSIZE = 4;   //TLVHeader
	
	/**
	 * Sequence number handed to every login packet builder; nothing here changes it.
	 */
	private int m_sequence = 1;
	
	/**
	 * data_Buf holds received bytes linearly: the read index marks the start of the first unparsed
	 * packet and the write index the end of received data. Its capacity is 10240 * 30 = 307200
	 * bytes.
	 */
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;
	private final int MAXSIZE = 1024*10;
	private byte[] data_Buf = new byte[MAXSIZE*30];
	
	/**
	 * Combines up to 8 bytes into a long. With asc true buf[0] is the least significant byte,
	 * otherwise the most significant. Example: {0x01, 0x02} gives 0x0201 = 513 with asc true and
	 * 0x0102 = 258 with asc false. Masking each byte with 0xff keeps negative bytes from
	 * sign-extending into the higher bits.
	 */
	public static final long getLong(byte[] buf, boolean asc) { 
		if (buf == null) { 
			throw new IllegalArgumentException("byte array is null!"); 
		} 
		if (buf.length > 8) { 
			throw new IllegalArgumentException("byte array size > 8 !"); 
		} 
		long r = 0; 
		if (asc) {
			for (int i = buf.length - 1; i >= 0; i--) { 
				r <<= 8; 
				r |= (buf[i] & 0x00000000000000ff);
			}
		} else {
			for (int i = 0; i < buf.length; i++) { 
				r <<= 8; 
				r |= (buf[i] & 0x00000000000000ff); 
			} 
		}
		
		return r; 
	} 
	
	
	public boolean change(){
		long [] values = new long[4];
		long a4 = getIp>>24;
		long a3 = getIp>>16&0xff;
		long a2 = getIp>>8 &0xff;
		long a1 = getIp&0xff;
		
		values[3] = a4;
		values[2] = a3;
		values[1] = a2;
		values[0] = a1;
		
		autoIp = String.format("%d.%d.%d.%d", values[0],values[1],values[2],values[3]);
	
		return true;
	}
	
	String autoIp;
	String autoUser;
	String autoPass;
	/**
	 * Accepts a reply only when its first four bytes, read little-endian, equal 36. It then takes
	 * the address bytes at offsets 44-47 and the port at 48-49 and converts the address with
	 * change.
	 */
	private boolean getauto()
	{		
		boolean bauto=false;
  		
  		byte field[] = new byte[4];
  		System.arraycopy(recv, 0, field, 0, 4);
  		iMessage=bytes2int(field);
		if (iMessage == 36 && recv.length==56) 
		{
			field = new byte[4];
			System.arraycopy(recv, 44, field, 0, 4);
			ip=field;
			getIp = getLong(field,true);
			
			field = new byte[2];
			System.arraycopy(recv, 48, field, 0, 2);
	  		// bytes2short returns a signed short, so a port at or above 0x8000 comes out negative
	  		// in getport.
	  		getport = bytes2short(field);
		
			bauto=change();
		}
		return bauto;
	}
	

	/**
	 * 网络连接
	 */
	
	public boolean autoSocket(String username){
		iMessage = 64;
		userID=username.getBytes();
		int i=0,index = 0;
		boolean bsend=false;
		while (i<3) {		
			switch (i) {
			case 0:				
				try {
					Socket socket = new Socket();
					SocketAddress socAddress = new InetSocketAddress(DVRSVRURL1, DVRSVRPORT);
					// Each attempt waits at most 10 s to connect and 30 s for the reply.
					socket.connect(socAddress, 10000);
					socket.setKeepAlive(true);
					socket.setSoTimeout(30000);
					m_Input =socket.getInputStream();
					m_Output =socket.getOutputStream();
					
					int replySize = 56;
					byte b[] = new byte[56];
					// toLH writes the message code little-endian in bytes 0-3, matching how
					// getauto reads bytes2int.
					byte temp[]= toLH(iMessage);
					System.arraycopy(temp, 0, b, 0, temp.length);
					temp=userID;
					System.arraycopy(temp, 0, b, 4,temp.length);
					temp=ip;
					System.arraycopy(temp, 0, b, 44,temp.length);
					temp=mobilePort;
					System.arraycopy(temp, 0, b, 48,temp.length);
					temp=Reserve;
					System.arraycopy(temp, 0, b, 50,temp.length);
						
					m_Output.write(b);
					// A single read may return fewer than 56 bytes; getauto still parses the whole
					// recv array.
					index = m_Input.read(recv, 0, replySize);
					socket.close();
					
						if(getauto()){
							bsend = true;
							return bsend;
						}
						// Reached only after a successful exchange with an unaccepted reply, so
						// the loop ends without trying the remaining hosts.
						i=3;	
					} catch (IOException e) {
						e.printStackTrace();
		        }	
				break;
				
			case 1:
				try {
							Socket socket = new Socket();
							SocketAddress socAddress = new InetSocketAddress(DVRSVRURL2, DVRSVRPORT);
							socket.connect(socAddress, 10000);
							socket.setKeepAlive(true);
							socket.setSoTimeout(30000);
							m_Input =socket.getInputStream();
							m_Output =socket.getOutputStream();
							int replySize = 56;
							byte b[] = new byte[56];
					
							byte temp[]= toLH(iMessage);
							System.arraycopy(temp, 0, b, 0, temp.length);
							temp=userID;
							System.arraycopy(temp, 0, b, 4,temp.length);
							temp=ip;
							System.arraycopy(temp, 0, b, 44,temp.length);
							temp=mobilePort;
							System.arraycopy(temp, 0, b, 48,temp.length);
							temp=Reserve;
							System.arraycopy(temp, 0, b, 50,temp.length);
							
							m_Output.write(b);
							index = m_Input.read(recv, 0, replySize);
							socket.close();
							
					
								if(getauto()){
									bsend = true;
									return bsend;
								}
									i=3;
						} catch (IOException e) {
							e.printStackTrace();
			        	}	

	        	break;
			case 2:
				try {

							Socket socket = new Socket();
							SocketAddress socAddress = new InetSocketAddress(	DVRSVRURL3, DVRSVRPORT);
							socket.connect(socAddress, 10000);
							socket.setKeepAlive(true);
							socket.setSoTimeout(30000);
							m_Input =socket.getInputStream();
							m_Output =socket.getOutputStream();
							int replySize = 56;
							byte b[] = new byte[56];
							byte temp[]= toLH(iMessage);
							System.arraycopy(temp, 0, b, 0, temp.length);
							temp=userID;
							System.arraycopy(temp, 0, b, 4,temp.length);
							temp=ip;
							System.arraycopy(temp, 0, b, 44,temp.length);
							temp=mobilePort;
							System.arraycopy(temp, 0, b, 48,temp.length);
							temp=Reserve;
							System.arraycopy(temp, 0, b, 50,temp.length);
								
							m_Output.write(b);
							index = m_Input.read(recv, 0, replySize);
							socket.close();
							i=3;
							
							
									if(getauto()){
										bsend = true;
										return bsend;
									}
									
				
						} catch (IOException e) {
							e.printStackTrace();
			        	}	

				break;

		}
			
		
			// Runs after an IOException's break and moves to the next host; after i = 3 it pushes
			// i to 4, which ends the loop.
			i++;
			
		}
		
		return bsend;
		
	}
	
	/**
	 * Little-endian: b[0] is the low byte and b[1] the high byte. Example: {0x90, 0x1F} gives
	 * 0x1F90 = 8080.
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
	 * Little-endian counterpart of toLH: {0x24, 0, 0, 0} gives 36, the reply code getauto accepts.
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
	 * Splits n into four bytes, lowest first: 64 becomes {0x40, 0, 0, 0}.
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
	 * Writes the login to m_Output, so getChannelrun must open the socket first. Version picks the
	 * old or current packet builders, and newSend picks four separate writes or one; each path
	 * flushes once at the end. Clearing getChannelSucc lets this query's message 3 be accepted.
	 */
	private void SendUserPass() throws IOException{
		getChannelSucc = false;
		// A Version of 0 is treated like newVersion and takes the current builders.
		if(Version != newVersion && Version != 0){
			if(newSend){
				byte[][] data = EyeProtocolPacker.createUserPassPacketNewSendOld(usernameEdit.getText().toString(),passworldEdit.getText().toString(),(byte)0,OWSP_StreamType.OWSP_STREAM_MAIN,OWSP_StreamDataType.OWSP_VIDEO_DATA,m_sequence);
				m_Output.write(data[0],0,data[0].length);
				m_Output.write(data[1],0,data[1].length);
				m_Output.write(data[2],0,data[2].length);
				m_Output.write(data[3],0,data[3].length);
				m_Output.flush();
			}else{
				byte[] data = EyeProtocolPacker.createUserPassPacketOld("",usernameEdit.getText().toString(),passworldEdit.getText().toString(), (byte)0, m_sequence);
				m_Output.write(data,0,data.length);
				m_Output.flush();
			}
				
		}else{
			if(newSend){
				byte[][] data = EyeProtocolPacker.createUserPassPacketNewSend(usernameEdit.getText().toString(),passworldEdit.getText().toString(),new byte[]{1},OWSP_StreamType.OWSP_STREAM_MAIN,OWSP_StreamDataType.OWSP_VIDEO_DATA,m_sequence);
				m_Output.write(data[0],0,data[0].length);
				m_Output.write(data[1],0,data[1].length);
				m_Output.write(data[2],0,data[2].length);
				m_Output.write(data[3],0,data[3].length);
				m_Output.flush();
			}else{
				byte[] data = EyeProtocolPacker.createUserPassPacket("",usernameEdit.getText().toString(),passworldEdit.getText().toString(), new byte[]{1}, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
				m_Output.write(data,0,data.length);
				m_Output.flush();
			}				
		}
	}
	/**
	 * Appends a chunk to data_Buf and parses every complete packet. When the chunk would pass the
	 * end, the unread bytes move to the front first. Example: read 300000, write 307000, 1448 new
	 * bytes: 307000 + 1448 > 307200, so 7000 bytes move to offset 0 and the write index ends at
	 * 8448.
	 */
	private void OnReceiveDataPackage(byte[] data ,int iLength){
		int iTan;
		if(m_DataBufWriteIndex + iLength > MAXSIZE*30){
			iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
			// If the unread span is negative or could not fit together with the new chunk, it is
			// dropped (iTan = 0) and parsing restarts from the new data.
			if (iTan < 0 || iTan + iLength > data_Buf.length) {
				iTan = 0;
			}
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iTan;
		}
			
		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;
		 
		// onReceive returns true per packet consumed; the loop stops when data runs short, on a
		// channel reply, or once message 2 has cleared isSocket.
		while(onReceive()){
			if(!isSocket){
				return;
			}
		}
	
	 }
	
	/**
	 * Deserializes the login reply at the TLV body offset; result 1 is logged as success and
	 * anything else as failure, and neither outcome sends a handler message.
	 */
	private void OnLoginResponse(int iReadBeforeIndex){
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}
		if(loginRespond.result == 1){
			Log.e("", "Login success");
		}else{
			Log.e("", "Login Fail");
		}
		
	}
	/**
	 * Runs on the query thread: sets totle from the reported count, cuts each fixed-size text
	 * field at its first NUL and joins the three into deviceInfo. Example: name bytes "cam\0\0\0"
	 * give "cam". A count above zero posts message 3, zero posts message 4.
	 */
	public void OnDVSInforRequest(int iReadBeforeIndex){
		TLV_V_DVSInfoRequest dvsinfo = null;
    	try {
    		dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf, iReadBeforeIndex);
    	} catch (IOException e) {
    		e.printStackTrace();
    		handler.sendEmptyMessage(4);
    	}
    	totle = dvsinfo.channleNumber;
    	
    	String companyId = new String(dvsinfo.companyIdentity);
    	String deviceId = new String(dvsinfo.equipmentIdentity);
    	String deviceName = new String(dvsinfo.equipmentName);
    	if(companyId!=null){
    		System.out.println("companyId" + companyId);
    	}
    	
    	if(deviceId!=null){
    		System.out.println("deviceId" + deviceId);
    	}
    	
    	if(deviceName!=null){
    		System.out.println("deviceName" + deviceName);
    	}
    	
    	// indexOf(0) looks for the NUL character that pads the fixed-size fields.
    	int index = companyId.indexOf(0);
    	if(index != -1){
    		companyId = companyId.substring(0, index);
    	}
    	
    	index = deviceId.indexOf(0);
    	if(index != -1){
    		deviceId = deviceId.substring(0, index);
    	}
    	
    	index = deviceName.indexOf(0);
    	if(index != -1){
    		deviceName = deviceName.substring(0, index);
    	}
    	
    	deviceInfo = companyId + "|" + deviceId + "|" + deviceName;
    	if(totle > 0){
    		handler.sendEmptyMessage(3);
    	}else{
    		handler.sendEmptyMessage(4);
    	}
    	Log.e("", "m_iTotalCount:" + totle);
	}
	/**
	 * Consumes at most one complete packet from data_Buf, dispatching each TLV record inside it.
	 * It returns false when fewer than a whole packet is buffered, when the header is malformed
	 * (after discarding everything), or after a channel reply; it returns true once a packet is
	 * fully consumed.
	 */
	private boolean onReceive(){		
			if(m_DataBufReadIndex == m_DataBufWriteIndex)
				return false;
			
			long dwRestSize = m_DataBufWriteIndex - m_DataBufReadIndex;
			if(dwRestSize < OWSPACKETSIZE)
				return false;
			OwspPacketHeader m_head;
			TLV_HEADER header ;
			try {
				m_head = OwspPacketHeader.deserialize(data_Buf,m_DataBufReadIndex);
			} catch (IOException e) {
				return false;
			}
			// Whole packet size from the header. Example: packet_length 20 gives 8 + 20 - 4 = 24
			// bytes, of which 16 belong to TLV records.
			long packetSize = OWSPACKETSIZE + (long)m_head.packet_length - 4;
			// A length under 4 or larger than the whole buffer could never complete, so all
			// buffered data is dropped instead of waiting forever.
			if (m_head.packet_length < 4 || packetSize > data_Buf.length) {
				discardBufferedData();
				return false;
			}
			// Partial packet: the read index stays put until more bytes arrive.
			if(m_DataBufWriteIndex-m_DataBufReadIndex<packetSize)
				return false;
			
			int iLeft = m_head.packet_length - 4;	
			
			// Each TLV header is read at read index + 8 while the read index itself advances by
			// each record's size, so the 8 header bytes are skipped only once at the end. Example:
			// packet_length 20 with one 12-byte record: iLeft 16, read += 16, then read += 8,
			// giving 24 as computed above.
			while(iLeft > TVLHEADERSIZE){
				try {
					header = TLV_HEADER.deserialize(data_Buf, m_DataBufReadIndex + OWSPACKETSIZE);
				} catch (IOException e) {
					return false;
				}
				// A record longer than the bytes left in its packet means the stream is out of
				// step, so the buffer is reset.
				if (header.tlv_len < 0 || TVLHEADERSIZE + (long)header.tlv_len > iLeft) {
					discardBufferedData();
					return false;
				}
				switch (header.tlv_type) {
				//验证 响应
				case EyeProtocolPacker.TLV_T_LOGIN_ANSWER:
						OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE+TVLHEADERSIZE);
		            break;
				// Channel replies, of either type code, end parsing at once without advancing the
				// read index; the query is settled through the handler message that
				// OnDVSInforRequest posts.
				case 71:
				case 70://通道 响应
					OnDVSInforRequest(m_DataBufReadIndex + OWSPACKETSIZE+TVLHEADERSIZE);
					System.out.println("返回通道");
					return false;
			
				case EyeProtocolPacker.TLV_T_VERSION_INFO_ANSWER_OLD:
				case EyeProtocolPacker.TLV_T_VERSION_INFO_ANSWER:
					Log.e("VERSION", "Response");
					int resResult = OnVersionInfoResponse(m_DataBufReadIndex + OWSPACKETSIZE+TVLHEADERSIZE);
					// An old device switches Version to the old layout and marks reGetChannel, so
					// the failure message that follows restarts the query with the old login
					// packets.
					if(resResult == -1){
						reGetChannel = true;
						Version = oldVersion;
					}
					break;
				default:
					break;
				}	
			
				iLeft = iLeft - (TVLHEADERSIZE+header.tlv_len);
				m_DataBufReadIndex = m_DataBufReadIndex+TVLHEADERSIZE+header.tlv_len;
				
			}
			// Skips the 8-byte packet header last, leaving the read index at the next packet.
			m_DataBufReadIndex = m_DataBufReadIndex+OWSPACKETSIZE;
		return true;
	}
	
	/**
	 * Drops all buffered bytes by resetting both indexes; the buffer contents are overwritten as
	 * new data arrives.
	 */
	private void discardBufferedData() {
		m_DataBufReadIndex = 0;
		m_DataBufWriteIndex = 0;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Only when GlobalUtil.ESHIJIE is set, looks up the address for a dynamic-DNS host name over
	 * HTTP; otherwise, or on any failure, it returns the name unchanged. The text before the first
	 * dot is the queried name, and the suffix decides which of two query servers goes first;
	 * unknown suffixes return at once.
	 */
	public String getHost2(String mHost) {
		if(GlobalUtil.ESHIJIE){
		String[] SERVER_IP_QUERY_List = new String[2];

		String[] DVRIPC_SERVER = new String[2];

		int firstPoint = mHost.indexOf(".");
		String namePre = null;
		boolean backTry = false;
		// 0 while the first server is queried, 1 once the backup server is queried
		int connectId = 0;
		if (firstPoint != -1) {
			namePre = mHost.substring(0, firstPoint);
			String domainNameOrigin = mHost.substring(firstPoint + 1);
			if (domainNameOrigin.equals("dyndns-one.example")) {
				DVRIPC_SERVER[0] = "http://www.dyndns-one.example/getip.php?name=";
				DVRIPC_SERVER[1] = "http://www.dyndns-two.example/getip.php?name=";

			} else if (domainNameOrigin.equals("dyndns-two.example")) {
				DVRIPC_SERVER[0] = "http://www.dyndns-two.example/getip.php?name=";
				DVRIPC_SERVER[1] = "http://www.dyndns-one.example/getip.php?name=";

			} else {
				return mHost;
			}
		} else {
			// A name without a dot queries both servers in the default order, and only in this
			// case (backTry) is the second server retried after the first request throws.
			namePre = mHost;
			DVRIPC_SERVER[0] = "http://www.dyndns-one.example/getip.php?name=";
			DVRIPC_SERVER[1] = "http://www.dyndns-two.example/getip.php?name=";
			backTry = true;
		}
		Log.e("", "域名头:" + namePre);
		// Each query URL is a server prefix followed by the name part, for example "cam1" from
		// "cam1" or from "cam1" plus a known suffix.
		SERVER_IP_QUERY_List[0] = DVRIPC_SERVER[0] + namePre;
		SERVER_IP_QUERY_List[1] = DVRIPC_SERVER[1] + namePre;
		HttpGet getMethod = null;
		HttpGet getMethod2 = null;

		getMethod = new HttpGet(SERVER_IP_QUERY_List[0]);
		getMethod2 = new HttpGet(SERVER_IP_QUERY_List[1]);
		String strResult = null;

		HttpResponse httpResponse = null;
		try {

			// 20 s connect and read timeouts; a query that reaches the second server can therefore
			// take about 80 s in the worst case.
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);

			connectId = 0;
			if ((httpResponse = client.execute(getMethod)).getStatusLine()
					.getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.e("", "http response succ:" + strResult);
			} else {
				// connectId records that the first server answered with a non-200 status; an
				// exception after this point is not retried.
				connectId = 1;
				if ((httpResponse = client.execute(getMethod2)).getStatusLine()
						.getStatusCode() == HttpStatus.SC_OK) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
					Log.e("", "http response succ:" + strResult);
				} else {
					return mHost;
				}
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// The catch blocks retry the second server only when the first request itself threw
			// (connectId 0) and the name had no dot.
			if (connectId != 0 || !backTry) {
				return mHost;
			}
			try {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParameters);
				// 链接成功
				if ((httpResponse = client.execute(getMethod2))
						.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					strResult = EntityUtils
							.toString(httpResponse.getEntity());
					Log.e("", "http response succ:" + strResult);
				} else {
					return mHost;
				}
			} catch (Exception e1) {
				return mHost;
			}
		} catch (ClientProtocolException e) {
			if (connectId != 0 || !backTry) {
				return mHost;
			}
			try {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParameters);
				// 链接成功
				if ((httpResponse = client.execute(getMethod2))
						.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					strResult = EntityUtils
							.toString(httpResponse.getEntity());
					Log.e("", "http response succ:" + strResult);
				} else {
					return mHost;
				}
			} catch (Exception e1) {
				return mHost;
			}
		} catch (IOException e) {
			if (connectId != 0 || !backTry) {
				return mHost;
			}
			try {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParameters);
				// 链接成功
				if ((httpResponse = client.execute(getMethod2))
						.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					strResult = EntityUtils
							.toString(httpResponse.getEntity());
					Log.e("", "http response succ:" + strResult);
				} else {
					return mHost;
				}
			} catch (Exception e1) {
				return mHost;
			}
		}
		// 剔除回车符
		strResult = strResult.replace("\r", "");
		// The response body, with carriage returns removed, becomes the host that getChannelrun
		// connects to.
		return strResult;
		}else {
			return mHost;
		}
		
	}

	/**
	 * Runs on the thread started by JudChannel. It resolves the host, connects, sends the login
	 * and reads until getChannel is cleared or the stream ends, passing each chunk to
	 * OnReceiveDataPackage. Every failure path posts handler message 4, sometimes more than once;
	 * the handler ignores those that come after a success.
	 */
	public void getChannelrun() {
		String server = serverEdit.getText().toString();
		server = getHost2(server);
		try{
			// Only checks that the name resolves; an unresolvable host posts message 4 before any
			// socket is opened.
			InetAddress.getByName(server);
		}catch (UnknownHostException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
			return;
		}
		
		// Set before connecting so the handler treats later messages as belonging to an active
		// query.
		getChannel = true;
		boolean errHappen = false;
		isLoginErr = false;

		try {
			// Leftover bytes from an earlier query are discarded so parsing starts at a packet
			// boundary.
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			socket = new Socket();
			SocketAddress socAddress;
			socAddress = new InetSocketAddress(server, Integer.parseInt(portEdit.getText().toString()));
			socket.connect(socAddress, 20000);
			socket.setKeepAlive(true);
			// A 10 s read timeout throws SocketTimeoutException, an IOException, so a silent
			// device fails well before the 30 s timer.
			socket.setSoTimeout(10000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			SendUserPass();
			tempBuf = new byte[1024 + 424];
			// closeSocket from the handler makes the blocked read throw, which ends this loop
			// after a success as well.
			while (getChannel) {
				int iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
				System.out.println("iGetLength:" + iGetLength);
				// -1 means the peer closed the connection.
				if (iGetLength == -1) {
					Log.e("", "data = -1");
					handler.sendEmptyMessage(4);
					break;
				}
				OnReceiveDataPackage(tempBuf, iGetLength);
			}
		}catch (UnknownHostException e) {
			e.printStackTrace();
			errHappen = true;
			handler.sendEmptyMessage(4);
		}  catch (IOException e) {
			e.printStackTrace();
			Log.e("", "io ex:"+e.getMessage());
			errHappen = true;
			// When the device resets the connection, newSend flips; going from false to true
			// closes the socket and retries once with the chunked login, while a second reset
			// flips it back to false and stops. Message 4 is still posted after the retry returns.
			if(e.getMessage()!=null && e.getMessage().endsWith("Connection reset by peer")){
				newSend = !newSend;
				if(newSend){
					closeSocket();
					getChannelrun();
				}
			}
			handler.sendEmptyMessage(4);
		} catch (Exception e) {
			errHappen = true;
			handler.sendEmptyMessage(4);
		}
		if(errHappen){
			handler.sendEmptyMessage(4);
			Log.e("", "errHappen");
		}
	}

	/**
	 * Shuts down input and output, closes the socket and clears the field, ignoring errors from
	 * each step so a half-closed socket still gets closed. It is called from both the query thread
	 * and the UI thread.
	 */
	public void closeSocket() {
		if (socket != null) {
			try {
				socket.shutdownInput();
			} catch (Exception e) {
			}
			try {
				socket.shutdownOutput();
			} catch (Exception e) {
			}

			try {
				socket.close();
			} catch (Exception e) {
			}
			

			socket = null;

		}
	}
	/**
	 * Runs on the main thread, so toasts, dialogs and finish are only called from here. Codes 0
	 * (options menu), 2 (auto failure), 3 (channel count found) and 4 (query failed) each return;
	 * code 1 and any other code reach the validation at the end.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				Log.e("", "openOptionsMenu");
				openOptionsMenu();
			}else {
			// onChangeAutoStart has an empty body, so code 1 continues to the reset and validation
			// below.
			if (msg.what == 1) {
				onChangeAutoStart();
			} else if (msg.what == 2){
				if (zoomProgressDialog1 != null) {
					zoomProgressDialog1.dismiss();
				}
				
				isSocket = false;
				Toast.makeText(Settings.this, R.string.autoFail,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (msg.what == 3) {
				// Only the first message 3 of a query is acted on; closing the socket ends the
				// reading loop on the query thread.
				if (getChannelSucc) {
					return;
				}else {
					getChannelSucc = true;
					closeSocket();
				}
				
				// If the 30 s timer already fired message 4, getChannel is false and only the
				// socket is closed below.
				if (getChannel) {
					if (zoomProgressDialog1 != null) {
						zoomProgressDialog1.dismiss();
					}
					getChannel = false;
				
					Locale l = Locale.getDefault();  
					String Language = l.getLanguage(); 
					String text = null;
					// For Arabic the count goes before the label text, otherwise after it.
					if(Language.equals("ar")){
			    		 text = totle+":"+Settings.this.getResources().getText(R.string.zidongchenggong);
						 Toast.makeText(Settings.this, text, Toast.LENGTH_SHORT).show();
			    	}else{
			    		 text = Settings.this.getResources().getText(R.string.zidongchenggong)+":"+totle;
						 Toast.makeText(Settings.this, text, Toast.LENGTH_SHORT).show();
			    	}
			    	// Unlike SetDefaultValue, an unlisted count selects position 6 ("32CHs")
			    	// instead of the automatic entry.
			    	if (totle == 1) {
						channelSpinner.setSelection(1);
					} else if (totle == 4) {
						channelSpinner.setSelection(2);
					} else if (totle == 8) {
						channelSpinner.setSelection(3);
					} else if (totle == 16) {
						channelSpinner.setSelection(4);
					} else if (totle == 24) {
						channelSpinner.setSelection(5);
					} else if (totle == 32) {
						channelSpinner.setSelection(6);
					} else
						channelSpinner.setSelection(6);
				// Completes the save that saveInfo deferred, repeating its edit and add paths now
				// that totle holds the reported count.
				String record = recordEdit.getText().toString();
				if(comefrom == GlobalUtil.fromInfo){
					    if(record.equals(current1)){
				    	updateDeviceInfo(record);
				    }
				    else
				    {
				    	// Rename: an existing record with the new name cancels the save; otherwise
				    	// the old entry is removed and a new one is written under the new name.
				    	EyeDeviceManager manager = EyeDeviceManager.getInstance();
						assert manager.isLoaded();
						EyeDeviceInfo info = manager.getDeviceInfo(record);
						if (info != null) {
							Toast.makeText(Settings.this, R.string.jilucfu, Toast.LENGTH_SHORT).show(); 
							return;
						}
				    	manager.removeDeviceInfo(current1);
						info = manager.createDeviceInfo(record); 
						setValuesToDeviceInfo(info);
						manager.saveStore(record);
				    	
				    }
				    // Renames the image and video folders as saveInfo does, each only if it
				    // exists.
				    if(!record.equals(current1)){
				   		String dstPath = "/sdcard/ImageSave/"+current1+"/";
						String dstVideoPath = "/sdcard/VideoSave/"+current1+"/";
						
						File ImageFile = new File(dstPath);
						File VideoFile = new File(dstVideoPath);
						if (ImageFile.exists() ) {
							 File nfile = new File("/sdcard/ImageSave/"+record+"/");
							 ImageFile.renameTo(nfile);
							}
						if (VideoFile.exists() ) {
							 File nfile = new File("/sdcard/VideoSave/"+record+"/");
							 VideoFile.renameTo(nfile);
							}
							
				    	}
					 Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show(); 
				     Intent intent = new  Intent();// save action
				     intent.setClass(Settings.this, ListActivity.class);
				     GlobalUtil.infoRecode = record;
				     intent.putExtra("current", record);
				     intent.putExtra("modify", hasModify());
				     setResult(1,intent);
				     finish();
				     return;
				}else{
					// Add path: creates the record, stores its name in preferences and finishes
					// with result code 1, or shows the duplicate toast if the name exists.
					EyeDeviceManager manager = EyeDeviceManager.getInstance();
					assert manager.isLoaded();
					EyeDeviceInfo info = manager.getDeviceInfo(record);

					if (info != null) {
						Toast.makeText(Settings.this, R.string.jilucfu, Toast.LENGTH_SHORT).show(); 
					} else {
									Log.e("", "set record list");
									int myport = 100;
									if (portEdit.getText().toString().length() == 0)
										myport = 100;
									else
										try {
											myport = Integer.parseInt(portEdit.getText().toString());
										} catch (Exception e) {
										}

									info = manager.createDeviceInfo(record);
									setValuesToDeviceInfo(info);
									manager.saveStore(record);

									SharedPreferences.Editor editor = settings.edit();
									editor.putString(SET_RECORDNAME,record);
									editor.commit();
									SetRecordList(manager.size() - 1);
									Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show(); 
									Intent intent = new Intent();
									intent.setClass(Settings.this, ListActivity.class);
									setResult(1, intent);
									finish();
								}
						}
			    	
			     }
				// Reached only when no finish happened above, for example after the duplicate-name
				// toast or when the query was already over.
				closeSocket();
				return;
			} else if (msg.what == 4) {
				// Failure after a success in the same query is ignored.
				if (getChannelSucc) {
					return;
				}
				
				if (socket != null || getChannel) {
					// An old device reported by the version reply restarts the query with Version
					// already set to the old layout, keeping the progress dialog open.
					if (reGetChannel) {
						reGetChannel = false;
						closeSocket();
						JudChannel();
						return;
					}
					// Clearing getChannel stops the timer and the read loop; a failure arriving
					// with the query already over returns without a toast.
					if (getChannel) {
						if (zoomProgressDialog1 != null) {
							zoomProgressDialog1.dismiss();
						}
						getChannel = false;
						Toast.makeText(Settings.this, R.string.zidongshibai,Toast.LENGTH_SHORT).show();
					}else {
						return;
					}
					closeSocket();
					return;
				}
				return;
			}
			// Resets the auto state and the channel count, then shows the first failing field
			// check as a toast.
			isSocket = true;
			totle = 0;
			if(serverEdit.getText().toString().length()==0)
				Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
			else if(portEdit.getText().toString().length()==0)
				Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
			else if(portEdit.getText().toString().length()>0 && Integer.parseInt(portEdit.getText().toString())>65535)
				Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	
	/**
	 * Inverse of the SetDefaultValue mapping: position 0 → 0 (automatic), 1 → 1, 2 → 4, 3 → 8, 4 →
	 * 16, 5 → 24, 6 → 32. Example: picking "8CHs" at position 3 sets totle to 8.
	 */
	class ChannelItemSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			if(position==0){
				totle=0;
			}else if(position==1){
				totle=1;
			}else if(position==2){
				totle=4;
			}else if(position==3){
				totle=8;
			}else if(position==4){
				totle=16;
			}else if(position==5){
				totle=24;
			}else if(position==6){
				totle=32;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
	
	/**
	 * Empties every text field, then rebuilds the record list from the device store when it holds
	 * any records.
	 */
	private void ClearAll(){
		usernameEdit.setText("");
		passworldEdit.setText("");
		serverEdit.setText("");
		portEdit.setText("");
		recordEdit.setText("");
		
		EyeDeviceManager manager = EyeDeviceManager.getInstance();
		assert manager.isLoaded();
		
		int count = manager.size();
		if (count <= 0) {
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, new String[] {});
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} else {
			SetRecordList(-1);
		}
	}
	
	private void SetRecordList(int position){
	}
	
	/**
	 * Saves the current field values to preferences through UpdateSharePreference.
	 */
	private void RestoreValue(){
		UpdateSharePreference();
	}
	
	/**
	 * Copies the fields and totle into preferences. An empty or non-numeric port is stored as 100,
	 * and the default channel is always stored as 0.
	 */
	private void UpdateSharePreference(){
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putString(SET_USERNAME, usernameEdit.getText().toString());
		editor.putString(SET_PASSWORLD, passworldEdit.getText().toString());
	    editor.putString(SET_SERVER, serverEdit.getText().toString());
	    int myport = 100; 
	    String server_port = portEdit.getText().toString();
	    if(server_port.length() == 0)
	    	myport = 100;
	    else
	    	try{
	    		myport = Integer.parseInt(portEdit.getText().toString());
	    	}catch(Exception e){
	    	}
	    editor.putInt(SET_PORT, myport);		
		editor.putInt(SET_DEFALTCHANNEL, 0);
		editor.putInt(SET_TOTALCOUNT, totle);
		editor.putInt(SET_DEFALTCHANNEL, 0);
		editor.commit();
	}
	/**
	 * Shows the record name, hands the preferences and name to EyeDeviceManager.setToSettings, and
	 * then fills the fields from the preferences through SetDefaultValue. With no stored record of
	 * that name, defChannel stays 0.
	 */
	private void UpdateRecord(String current){
		recordEdit.setText(current);
		EyeDeviceManager manager = EyeDeviceManager.getInstance();
		assert manager.isLoaded();
		
		EyeDeviceInfo info = manager.getDeviceInfo(current);
		EyeDeviceManager.setToSettings(settings, current);
		int defChannel = 0;
		if (info != null)
			defChannel = info.getChanDefault();
		SetDefaultValue(defChannel);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 0 validates server and port before Saveing (result code 2); item 1 leaves through
		// Back. Every item then reaches the superclass call.
		switch(item.getItemId()){
		    case 0:
		    	if(serverEdit.getText().toString().length()==0){
		    			Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
		    			return false;
		    	}else if(portEdit.getText().toString().length()==0){
			    	 Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
			    	 return false;
		    	 }else if(portEdit.getText().toString().length()>0 && Integer.parseInt(portEdit.getText().toString())>65535){
			    	 Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
			    	 return false;
			     }
		    	Saveing();
		    	break;
		    case 1:
		    	Back();
		    	break;
		    default:
		    	break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onChangeAutoStart() {
    }
	
	/**
	 * Starts a channel query: shows the progress dialog, runs getChannelrun on a new thread with
	 * the single-packet login, and starts a one-second timer. The first tick fires at once, so
	 * tick 30, about 29 s in, posts failure message 4 unless getChannel was cleared first.
	 */
	private void JudChannel(){
		getChannel = true;
		if (zoomProgressDialog1 == null)
			zoomProgressDialog1 = ProgressDialog.show(Settings.this,
					getText(R.string.wait), getText(R.string.get_channel),
					true);
		else
			zoomProgressDialog1.show();
		new Thread() {
			@Override
			public void run() {
				newSend = false;
				getChannelrun();
			}
		}.start();
		final Timer timer = new Timer();
		getChannelTime = 0;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Once the query is over the timer is cancelled, though the current tick still
				// increments the counter.
				if(getChannel==false)
					timer.cancel();
				getChannelTime++;
				if (getChannelTime == 30) {
					handler.sendEmptyMessage(4);
					timer.cancel();
				}
			}
		}, 0, 1000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with unsaved changes offers a dialog whose OK runs saveInfo and whose other button
		// leaves through Back; with nothing changed it leaves through Back directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (gengxin) {
				// Compares the fields with the values in preferences; the port compares as text,
				// so "080" against a stored 80 counts as a change.
				if (!recordEdit.getText().toString().equals(settings.getString(SET_RECORDNAME, "")) ||
						!usernameEdit.getText().toString().equals(settings.getString(SET_USERNAME, "")) ||
						!passworldEdit.getText().toString().equals(settings.getString(SET_PASSWORLD, "")) ||
						!serverEdit.getText().toString().equals(settings.getString(SET_SERVER, "")) ||
						!portEdit.getText().toString().equals(Integer.toString(settings.getInt(SET_PORT, 0))) ||
						totle != settings.getInt(SET_TOTALCOUNT,0)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(Settings.this)
						.setTitle(R.string.save_info_tips)
						.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {
					              public void onClick(DialogInterface dialog, int whichButton) {
					            	  saveInfo();
					              }
					          })
					    .setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() {
					              public void onClick(DialogInterface dialog, int whichButton) {
					            	  Back();
					              }
					          });
					   dialog.show();
				} else {
					return Back();
				}
			} else {
				// For a new record any non-empty field or a non-zero channel count counts as a
				// change.
				if (recordEdit.getText().toString().length() > 0||
						usernameEdit.getText().toString().length() > 0||
						passworldEdit.getText().toString().length() > 0 ||
						serverEdit.getText().toString().length() > 0||
						portEdit.getText().toString().length() > 0 ||
						 totle!=0)
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(Settings.this)
						.setTitle(R.string.save_info_tips)
						.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {
					              public void onClick(DialogInterface dialog, int whichButton) {
					            	  saveInfo();
					              }
					          })
					    .setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() {
					              public void onClick(DialogInterface dialog, int whichButton) {
					            	  Back();
					              }
					          });
					   dialog.show();
				} else {
					return Back();
				}
			}
		
			
			// Returned after the dialog is shown, leaving the screen open until the user chooses a
			// button.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With GlobalUtil.OVSIAlarmConfig set, the activity is registered in ActivityList here and
		// removed again in onDestroy.
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList activityList = new ActivityList();
			activityList.put(this, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}
		// Closing the socket ends any blocked read on a query thread that is still running.
		closeSocket();
	}
    /**
     * Returns -1 when the device version, major * 10 + minor, is below 50 while the current layout
     * is in use, and 0 otherwise. Example: 4.9 gives 49 and -1; 5.0 gives 50 and 0.
     */
    public int OnVersionInfoResponse(int iReadBeforeIndex){
    	TLV_V_VersionInfoReponse version_res = null;
		try {
			version_res = TLV_V_VersionInfoReponse.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("versionMajor:", version_res.versionMajor+"");
		Log.e("versionMinor:", version_res.versionMinor+"");
		if(version_res.versionMajor*10+version_res.versionMinor<50 && Version == newVersion){
			return -1;
		}
		return 0;
    }

	/**
	 * Writes the screen fields into the record only when hasModify reports a change. Verification,
	 * alarm flag and alarm count are reset to 0 on every write, and Version and deviceInfo are
	 * stored as they stand.
	 */
	private void setValuesToDeviceInfo(EyeDeviceInfo info) {
		if (info != null && hasModify()) {
			String user = usernameEdit.getText().toString();
			String pass = passworldEdit.getText().toString();
			String host = serverEdit.getText().toString();
			int portNum = Integer.parseInt(portEdit.getText().toString());
			byte chanTotl = (byte) totle;
			info.setUser(user);
			info.setPassword(pass);
			info.setHost(host);
			info.setPort(portNum);
			info.setChanTotal(chanTotl);
			info.setVeri(0);
			info.setVersion(Version);
			info.setAlarmOpen(0);
			info.setAlarmCount(0);
			info.setDeviceInfo(deviceInfo);
		}
	}
	
	/**
	 * Copies a stored record into preferences under the same keys that SetDefaultValue and
	 * hasModify read.
	 */
	private void getValuesFromDeviceInfo(String record, EyeDeviceInfo info) {
		if (info != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SET_RECORDNAME,record);
			editor.putString(SET_USERNAME, info.getUser());
			editor.putString(SET_PASSWORLD, info.getPassword());
			editor.putString(SET_SERVER, info.getHost());
			editor.putInt(SET_PORT, info.getPort());
			
			editor.putInt(SET_DEFALTCHANNEL, info.getChanDefault());
			editor.putInt(SET_TOTALCOUNT,info.getChanTotal());
			editor.commit();
		}
	}
	
	/**
	 * Reloads the whole store, rewrites the named record from the fields and saves it; if no
	 * record has that name, setValuesToDeviceInfo writes nothing.
	 */
	private void updateDeviceInfo(String record) {
		EyeDeviceManager manager = EyeDeviceManager.getInstance();
		manager.loadStoreAll();
		EyeDeviceInfo info = manager.getDeviceInfo(record); 
		setValuesToDeviceInfo(info);
		manager.saveStore(record);
	}
	
	/**
	 * Adding a record, or renaming one, always counts as modified. Otherwise each field is
	 * compared with the preferences that UpdateRecord loaded at start, so editing only the
	 * password returns true. The port is parsed from the text, so that field must hold a number.
	 */
	private boolean hasModify() {
		if (comefrom != GlobalUtil.fromInfo || (current1 != null && !current1.equals(recordEdit.getText().toString())))
			return true;
		if(    !settings.getString(SET_USERNAME, "").equals(usernameEdit.getText().toString())
				|| !settings.getString(SET_PASSWORLD, "").equals(passworldEdit.getText().toString())
				|| !settings.getString(SET_SERVER, "").equals(serverEdit.getText().toString())
				|| settings.getInt(SET_PORT, 0) != Integer.parseInt(portEdit.getText().toString())
				|| settings.getInt(SET_TOTALCOUNT, 0) != totle)
			return true;
		return false;
	}
}
