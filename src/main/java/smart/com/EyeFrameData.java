package smart.com;

/**
 * One H.264 access unit with its start codes, as the device sent it; the channel id is 1-based.
 */
public class EyeFrameData {
	private byte[] mData;
	private boolean mFrameI;
	private int mChannelId;

	public EyeFrameData(byte[] data, boolean frameI, int channelId) {
		mData = data;
		mFrameI = frameI;
		mChannelId = channelId;
	}

	public byte[] getFrameData() {
		return mData;
	}

	public boolean isFrameI() {
		return mFrameI;
	}

	public int getChannelId() {
		return mChannelId;
	}
}
