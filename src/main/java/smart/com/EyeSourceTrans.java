package smart.com;

import android.graphics.Bitmap;

public class EyeSourceTrans {
	public enum TransState {
		TransStateUnconn, TransStateWait, TransStateRun, TransStateErr, ChangeChanenlSucc, ErrVersion
	}

	public Bitmap getBitmap() {
		return null;
	}
}
