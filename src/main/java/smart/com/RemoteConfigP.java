/*
 * Shows the remote-configuration menu for one device. The device info and the current string
 * arrive with the intent. The first row opens SysRemonteSetP and the second opens NetWorkPage,
 * each handed the same current value and device info, while the third row does nothing when
 * clicked. When the global OVSIAlarmConfig flag is on, the screen adds itself to ActivityList on
 * each resume and removes itself on destroy.
 */
package smart.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;

public class RemoteConfigP extends Activity{
	private RelativeLayout relativeLayout1;
	private RelativeLayout relativeLayout2;
	private RelativeLayout relativeLayout3;
	private String current=null;
    private Button home_back_picture;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		   // This is read only to be passed on to the two sub-screens; this screen does not use
		   // its fields itself.
		   EyeDeviceInfo devInfo = (EyeDeviceInfo) getIntent().getSerializableExtra("deviceInfo");
	    
		setContentView(R.layout.remoteconfigs);
			getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN ) ;
		
			
			current=getIntent().getStringExtra("current"); 
			relativeLayout1=(RelativeLayout)findViewById(R.id.relativeLayout1);
			// The bundle is built once and captured by both listeners, and putExtras copies its
			// deviceInfo entry into each new intent.
			final Bundle bundle=new Bundle();
			bundle.putSerializable("deviceInfo", devInfo);
			relativeLayout1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(RemoteConfigP.this,SysRemonteSetP.class);
					// The value is passed on as received, so it is null when the launching intent
					// had no current extra.
					intent.putExtra("current", current);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
			relativeLayout2=(RelativeLayout)findViewById(R.id.relativeLayout2);
			relativeLayout2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(RemoteConfigP.this,NetWorkPage.class);
					intent.putExtra("current", current);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
			relativeLayout3=(RelativeLayout)findViewById(R.id.relativeLayout3);
			relativeLayout3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh ActivityList is made on each call, and the put runs on every resume while the
		// flag is on; onDestroy undoes it under the same flag.
		if (GlobalUtil.OVSIAlarmConfig){
			ActivityList activitylist = new ActivityList();
			activitylist.put(RemoteConfigP.this, 0);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (GlobalUtil.OVSIAlarmConfig){
			ActivityList activitylist = new ActivityList();
			activitylist.remove(RemoteConfigP.this);
		}
		
	}
}
