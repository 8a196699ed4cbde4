/*
 * Full-screen screen showing a scrolling notice, which asks for confirmation on Back and then ends
 * the whole app process. When GlobalUtil.OVSIAlarmConfig is set it adds itself to ActivityList on
 * each resume and removes itself on destroy, so the shared list can reach it while it exists.
 */
package smart.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.video.h264.GlobalUtil;
import com.video.h264.TextCor;

public class MoreActivity extends Activity {
	private TextCor autoScrollTextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		this.setContentView(R.layout.more);
		
		this.autoScrollTextView = (TextCor)findViewById(R.id.TextViewNotice);
		this.autoScrollTextView.init(getWindowManager());
		this.autoScrollTextView.startScroll();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setTitle(R.string.IDS_Out)
			.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// Kills the current process outright rather than finishing activities, so every
		    	// screen and thread of the app stops at once.
		    	android.os.Process.killProcess(android.os.Process.myPid());
		        }
			    })
			 .setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() {
		        // Empty handler: the dialog just closes and the app keeps running.
		        public void onClick(DialogInterface dialog, int which) {
		        }
		    }).show();
			
			// Returning true skips the default Back handling, so the key alone never finishes this
			// activity.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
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
