package smart.com;

import java.io.Serializable;

/**
 * An alarm pushed for one channel of a stored device, with the text shown for it.
 */
public class AlarmMessage implements Serializable {
	private String mAlarmInfo;
	private String mRecordName;
	private int mChannelId;

	public AlarmMessage(String alarmInfo, String recordName, int channelId) {
		mAlarmInfo = alarmInfo;
		mRecordName = recordName;
		mChannelId = channelId;
	}

	public String alarminfo() {
		return mAlarmInfo;
	}

	public String recordName() {
		return mRecordName;
	}

	public int channelId() {
		return mChannelId;
	}
}
