/*
 * Builds a source ident for one channel of a stored record, once setDeviceInfo has looked the
 * record up in EyeDeviceManager.
 */
package smart.com;

import android.content.Context;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/**
 * The sources of one stored record: an ident per channel the record has.
 */
public class EyeSetting {
	private String mRecord;
	private EyeDeviceInfo mInfo;

	public EyeSetting(Context context) {
	}

	public void setDeviceInfo(String record) {
		mRecord = record;
		mInfo = EyeDeviceManager.getInstance().getDeviceInfo(record);
	}

	public SourceIdent getSettingIdent(byte channel) {
		// An unknown record, or a channel outside 0 to total-1, gives null.
		if (mInfo == null || channel < 0 || channel >= mInfo.getChanTotal())
			return null;
		SourceIdent ident = SourceIdent.createSourceIdent(mRecord, channel);
		ident.setRecordName(mRecord);
		return ident;
	}
}
