package smart.com;

import com.video.h264.EyeProtocolParser;

public class EyeSourceMgr {
	private static EyeSourceMgr mInstance;

	public static synchronized EyeSourceMgr getInstance() {
		if (mInstance == null)
			mInstance = new EyeSourceMgr();
		return mInstance;
	}

	public interface EyeSourceCallBack {
		void onUpdateData(EyeFrameData data);

		void onUpdateState(EyeSourceTrans.TransState state, int errCode);

		void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo);

		void onTalkRespone(boolean bTalk);
	}

	public void requestSource(SourceIdent ident, EyeSourceCallBack cb, int streamMode, int dataType, int version,
			byte[] channelGroup) {
	}

	public void removeSource(SourceIdent ident, EyeSourceCallBack cb) {
	}

	public boolean searchSource(SourceIdent ident) {
		return false;
	}

	public EyeSourceTrans searchSource(SourceIdent ident, EyeSourceCallBack cb) {
		return null;
	}

	public boolean canChanSwitch(SourceIdentNet ident, EyeSourceCallBack cb) {
		return false;
	}

	public void requestChanSwitch(SourceIdentNet ident, EyeSourceCallBack cb, byte chan) {
	}

	public void requestChanGroupSwitch(SourceIdentNet ident, EyeSourceCallBack cb, byte[] src, byte[] dst) {
	}

	public void requestAddChannelStream(SourceIdentNet ident, EyeSourceCallBack cb, byte[] channels, byte dataType) {
	}

	public void requestStopChannelStream(SourceIdentNet ident, EyeSourceCallBack cb, byte video, byte audio) {
	}

	public boolean getAudio(SourceIdent ident, EyeSourceCallBack cb) {
		return false;
	}

	public boolean setAudio(SourceIdent ident, EyeSourceCallBack cb, boolean audio) {
		return false;
	}

	public boolean getTalk(SourceIdent ident, EyeSourceCallBack cb) {
		return false;
	}

	public boolean setTalk(SourceIdent ident, EyeSourceCallBack cb, boolean talk) {
		return false;
	}

	public int getVideoFPS(SourceIdent ident, EyeSourceCallBack cb) {
		return 0;
	}

	public void remoteControl(SourceIdent ident, EyeSourceCallBack cb, EyeRemoteCommand cmd) {
	}
}
