package smart.com;

import com.video.h264.EyeProtocolParser;

import java.util.LinkedList;

/**
 * Keeps one EyeSourceTrans per source and the callbacks attached to it; the last callback out
 * closes the connection. Every callback is made on the main thread.
 */
public class EyeSourceMgr {
	private static EyeSourceMgr mInstance;
	private final LinkedList<EyeSourceTrans> mTrans = new LinkedList<EyeSourceTrans>();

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

	private synchronized EyeSourceTrans find(SourceIdent ident, int streamMode) {
		for (EyeSourceTrans trans : mTrans) {
			if (!trans.isClosed() && (streamMode < 0 || trans.getStreamMode() == streamMode)
					&& (trans.getIdent() == ident || trans.getIdent().isSameIdent(ident)))
				return trans;
		}
		return null;
	}

	private synchronized EyeSourceTrans find(SourceIdent ident, EyeSourceCallBack cb) {
		if (ident == null)
			return null;
		for (EyeSourceTrans trans : mTrans) {
			if (trans.has(cb) && (trans.getIdent() == ident || trans.getIdent().isSameIdent(ident)))
				return trans;
		}
		return null;
	}

	synchronized void forget(EyeSourceTrans trans) {
		mTrans.remove(trans);
	}

	public void requestSource(SourceIdent ident, EyeSourceCallBack cb, int streamMode, int dataType, int version,
			byte[] channelGroup) {
		if (ident == null || cb == null)
			return;
		EyeSourceTrans trans;
		synchronized (this) {
			trans = find(ident, streamMode);
			if (trans == null) {
				trans = new EyeSourceTrans(this, ident, streamMode, dataType, version, channelGroup);
				mTrans.add(trans);
				trans.start();
			}
		}
		trans.addCallBack(cb);
	}

	public void removeSource(SourceIdent ident, EyeSourceCallBack cb) {
		EyeSourceTrans trans = find(ident, cb);
		if (trans != null && trans.removeCallBack(cb)) {
			forget(trans);
			trans.close();
		}
	}

	public boolean searchSource(SourceIdent ident) {
		return ident != null && find(ident, -1) != null;
	}

	public EyeSourceTrans searchSource(SourceIdent ident, EyeSourceCallBack cb) {
		return find(ident, cb);
	}

	public boolean canChanSwitch(SourceIdentNet ident, EyeSourceCallBack cb) {
		EyeSourceTrans trans = find(ident, cb);
		return trans != null && trans.canChanSwitch();
	}

	public void requestChanSwitch(SourceIdentNet ident, EyeSourceCallBack cb, byte chan) {
		EyeSourceTrans trans = find(ident, cb);
		if (trans != null)
			trans.requestChanSwitch(ident, chan);
	}

	public void requestChanGroupSwitch(SourceIdentNet ident, EyeSourceCallBack cb, byte[] src, byte[] dst) {
		EyeSourceTrans trans = find(ident, cb);
		if (trans != null)
			trans.requestChanGroupSwitch(src, dst);
	}

	public void requestAddChannelStream(SourceIdentNet ident, EyeSourceCallBack cb, byte[] channels, byte dataType) {
		EyeSourceTrans trans = find(ident, cb);
		if (trans != null)
			trans.requestAddChannelStream(channels, dataType);
	}

	public void requestStopChannelStream(SourceIdentNet ident, EyeSourceCallBack cb, byte video, byte audio) {
		EyeSourceTrans trans = find(ident, cb);
		if (trans != null)
			trans.requestStopChannelStream(video, audio);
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
		EyeSourceTrans trans = find(ident, cb);
		return trans == null ? 0 : trans.getVideoFPS();
	}

	public void remoteControl(SourceIdent ident, EyeSourceCallBack cb, EyeRemoteCommand cmd) {
		EyeSourceTrans trans = find(ident, cb);
		if (trans != null)
			trans.remoteControl(cmd);
	}
}
