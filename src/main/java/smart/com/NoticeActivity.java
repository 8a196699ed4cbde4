/*
 * Prompt with two buttons: one opens ServerSetting and closes this prompt, the other only closes
 * it. showMessage is true from creation until destroy, and under GlobalUtil.OVSIAlarmConfig the
 * screen adds itself to ActivityList on each resume and removes itself on destroy.
 */
package smart.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.video.h264.GlobalUtil;

public class NoticeActivity extends Activity{

	public static boolean showMessage = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.notice);
	    showMessage = true;
	    Button okButton = (Button) findViewById(R.id.seeJB);
	    okButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NoticeActivity.this, ServerSetting.class);
				// If ServerSetting is already in the task, the screens above it are closed instead
				// of a new one being stacked on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}		
		});
	    
	    Button caneButton = (Button) findViewById(R.id.caneJB);
	    caneButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				finish();
			}		
		});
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
		
		showMessage = false;
		
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}
	}
}
