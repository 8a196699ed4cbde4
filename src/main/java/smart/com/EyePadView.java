package smart.com;

import android.app.Activity;
import android.os.Handler;

public class EyePadView extends Activity implements EyeVideoView.EyeVideoCallBack {
	public Handler viewHandler = new Handler();

	public void reAllPlay() {
	}
}
