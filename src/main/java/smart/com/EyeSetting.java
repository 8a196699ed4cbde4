package smart.com;

import android.content.Context;

public class EyeSetting {
	public EyeSetting(Context context) {
	}

	public void setDeviceInfo(String record) {
	}

	public SourceIdent getSettingIdent(byte channel) {
		return null;
	}
}
