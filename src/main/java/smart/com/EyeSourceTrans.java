package smart.com;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.video.h264.EyeProtocolPacker;
import com.video.h264.EyeProtocolParser;
import com.video.h264.GlobalUtil;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/**
 * One connection to a device: logs in, reads the stream on its own thread, decodes the pictures and
 * hands everything to the attached callbacks on the main thread.
 */
public class EyeSourceTrans implements Runnable {
	public enum TransState {
		TransStateUnconn, TransStateWait, TransStateRun, TransStateErr, ChangeChanenlSucc, ErrVersion
	}

	private final EyeSourceMgr mMgr;
	private SourceIdent mIdent;
	private final int mStreamMode;
	private final int mDataType;
	private final int mVersion;
	private final byte[] mChannelGroup;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<EyeSourceMgr.EyeSourceCallBack> mCallBacks = new ArrayList<EyeSourceMgr.EyeSourceCallBack>();
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();
	private final AtomicInteger mSeq = new AtomicInteger(1);
	private final HashMap<Integer, H264Decoder> mDecoders = new HashMap<Integer, H264Decoder>();
	private final HashMap<Integer, byte[][]> mBuffers = new HashMap<Integer, byte[][]>();
	private final LinkedList<Long> mFrameTimes = new LinkedList<Long>();
	private Socket mSocket;
	private OutputStream mOut;
	private volatile boolean mClosed;
	private volatile TransState mState = TransState.TransStateUnconn;
	private boolean mNewDevice;
	private boolean mLoggedIn;
	private int mFrameChannel;
	private Bitmap mBitmap;
	private EyeProtocolParser.StreamDataFormat mFormat;

	EyeSourceTrans(EyeSourceMgr mgr, SourceIdent ident, int streamMode, int dataType, int version, byte[] channelGroup) {
		mMgr = mgr;
		mIdent = ident;
		mStreamMode = streamMode;
		mDataType = dataType;
		mVersion = version;
		mChannelGroup = channelGroup != null ? channelGroup : new byte[] { (byte) (ident.getChanIndex() + 1) };
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public TransState getState() {
		return mState;
	}

	SourceIdent getIdent() {
		return mIdent;
	}

	int getStreamMode() {
		return mStreamMode;
	}

	boolean isClosed() {
		return mClosed;
	}

	void start() {
		new Thread(this, "EyeSourceTrans " + mIdent.getRecordName()).start();
	}

	synchronized void addCallBack(final EyeSourceMgr.EyeSourceCallBack cb) {
		if (!mCallBacks.contains(cb))
			mCallBacks.add(cb);
		final EyeProtocolParser.StreamDataFormat format = mFormat;
		if (format != null)
			mHandler.post(new Runnable() { public void run() { if (has(cb)) cb.onGetStreamInfo(format); } });
	}

	/** Detaches cb; true when it was the last one. */
	synchronized boolean removeCallBack(EyeSourceMgr.EyeSourceCallBack cb) {
		mCallBacks.remove(cb);
		return mCallBacks.isEmpty();
	}

	synchronized boolean has(EyeSourceMgr.EyeSourceCallBack cb) {
		return mCallBacks.contains(cb);
	}

	synchronized boolean canChanSwitch() {
		return mCallBacks.size() == 1 && mState == TransState.TransStateRun;
	}

	private synchronized ArrayList<EyeSourceMgr.EyeSourceCallBack> callBacks() {
		return new ArrayList<EyeSourceMgr.EyeSourceCallBack>(mCallBacks);
	}

	void close() {
		synchronized (this) {
			mClosed = true;
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
				}
			}
		}
		mSender.shutdown();
	}

	public void run() {
		EyeDeviceInfo info = EyeDeviceManager.getInstance().getDeviceInfo(mIdent.getRecordName());
		if (info == null) {
			fail(TransState.TransStateErr, 19);
			return;
		}
		postState(TransState.TransStateUnconn, 0);
		String host = info.getHost2();
		Socket socket = new Socket();
		DataInputStream in;
		try {
			synchronized (this) {
				if (mClosed)
					return;
				mSocket = socket;
			}
			socket.connect(new InetSocketAddress(host, info.getPort()), 10000);
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			mOut = socket.getOutputStream();
		} catch (Exception e) {
			fail(TransState.TransStateErr, 19);
			return;
		}
		postState(TransState.TransStateWait, 0);
		boolean old = mVersion != 1 && mVersion != 0;
		if (old)
			send(EyeProtocolPacker.createUserPassPacketOld("", info.getUser(), info.getPassword(), mIdent.getChanIndex(), mSeq.getAndIncrement()));
		else
			send(EyeProtocolPacker.createUserPassPacket("", info.getUser(), info.getPassword(), mChannelGroup, mStreamMode, mDataType, mSeq.getAndIncrement()));
		try {
			byte[] head = new byte[OwspPacketHeader.GetStructSize()];
			while (!mClosed) {
				in.readFully(head);
				int length = OwspPacketHeader.deserialize(head, 0).packet_length;
				if (length < 4 || length > 1 << 20)
					throw new IOException("bad packet length " + length);
				byte[] body = new byte[length - 4];
				in.readFully(body);
				for (int at = 0; at + 4 <= body.length;) {
					TLV_HEADER tlv = TLV_HEADER.deserialize(body, at);
					if (at + 4 + tlv.tlv_len > body.length)
						throw new IOException("bad TLV length");
					if (!onTlv(tlv.tlv_type, body, at + 4, tlv.tlv_len, old))
						return;
					at += 4 + tlv.tlv_len;
				}
			}
		} catch (IOException e) {
			if (mLoggedIn)
				fail(TransState.TransStateErr, 18);
			else if (mNewDevice)
				fail(TransState.ErrVersion, 24);
			else
				fail(TransState.TransStateErr, 19);
		}
	}

	/** Handles one TLV from the device; false ends the connection. */
	private boolean onTlv(int type, byte[] b, int at, int len, boolean old) throws IOException {
		switch (type) {
			case EyeProtocolPacker.TLV_T_VERSION_INFO_ANSWER_OLD:
			case EyeProtocolPacker.TLV_T_VERSION_INFO_ANSWER: {
				TLV_V_VersionInfoReponse version = TLV_V_VersionInfoReponse.deserialize(b, at);
				boolean oldDevice = version.versionMajor * 10 + version.versionMinor < 50;
				if (oldDevice && !old) {
					fail(TransState.ErrVersion, 23);
					return false;
				}
				mNewDevice = !oldDevice && old;
				break;
			}
			case EyeProtocolPacker.TLV_T_LOGIN_ANSWER: {
				if (TLV_V_LoginResponse.deserialize(b, at).result != 1) {
					fail(TransState.TransStateErr, 20);
					return false;
				}
				mLoggedIn = true;
				if (mNewDevice)
					postState(TransState.ErrVersion, 25);
				if (mStreamMode == OWSP_StreamType.OWSP_STREAM_VOD && GlobalUtil.recorFile != null)
					send(EyeProtocolPacker.createPlayRecordPacket(GlobalUtil.recorFile, OWSP_PlayCommand.PlayCommandStart, mSeq.getAndIncrement()));
				break;
			}
			case EyeProtocolPacker.TLV_T_STREAM_FORMAT_INFO: {
				final EyeProtocolParser.StreamDataFormat format = EyeProtocolParser.StreamDataFormat.deserialize(b, at, len);
				mFormat = format;
				mHandler.post(new Runnable() {
					public void run() {
						for (EyeSourceMgr.EyeSourceCallBack cb : callBacks())
							cb.onGetStreamInfo(format);
					}
				});
				break;
			}
			case EyeProtocolPacker.TLV_T_VIDEO_FRAME_INFO:
				mFrameChannel = EyeProtocolParser.channelOf(b, at);
				break;
			case EyeProtocolPacker.TLV_T_VIDEO_IFRAME_DATA:
			case EyeProtocolPacker.TLV_T_VIDEO_PFRAME_DATA: {
				byte[] data = new byte[len];
				System.arraycopy(b, at, data, 0, len);
				onFrame(new EyeFrameData(data, type == EyeProtocolPacker.TLV_T_VIDEO_IFRAME_DATA, mFrameChannel));
				break;
			}
			case EyeProtocolPacker.TLV_T_CHANNLE_ANSWER: {
				if (EyeProtocolParser.resultOf(b, at, len)) {
					final byte chan = (byte) (b[at + 2] - 1);
					mHandler.post(new Runnable() {
						public void run() {
							((SourceIdentNet) mIdent).setChanIndex(chan);
							mIdent.setChannelGroupIndex(new byte[] { (byte) (chan + 1) });
							postState(TransState.ChangeChanenlSucc, 0);
						}
					});
				}
				break;
			}
			case EyeProtocolPacker.TLV_T_CHANNEL_GROUP_ANSWER: {
				if (EyeProtocolParser.resultOf(b, at, len))
					postState(TransState.ChangeChanenlSucc, 0);
				break;
			}
			case EyeProtocolPacker.TLV_T_PLAY_RECORD_END: {
				fail(TransState.TransStateErr, 17);
				return false;
			}
			default:
				break;
		}
		return true;
	}

	private void onFrame(final EyeFrameData frame) {
		int chan = frame.getChannelId();
		H264Decoder decoder = mDecoders.get(chan);
		if (decoder == null) {
			if (!frame.isFrameI())
				return;
			decoder = new H264Decoder();
			VideoCodecMeta meta = decoder.getCodecMeta(ByteBuffer.wrap(frame.getFrameData()));
			int w = (meta.getSize().getWidth() + 15) & ~15;
			int h = (meta.getSize().getHeight() + 15) & ~15;
			mDecoders.put(chan, decoder);
			mBuffers.put(chan, Picture.create(w, h, ColorSpace.YUV420).getData());
		}
		final Bitmap bitmap;
		try {
			bitmap = toBitmap(decoder.decodeFrame(ByteBuffer.wrap(frame.getFrameData()), mBuffers.get(chan)));
		} catch (RuntimeException e) {
			return;
		}
		synchronized (mFrameTimes) {
			mFrameTimes.add(System.nanoTime());
		}
		mHandler.post(new Runnable() {
			public void run() {
				mBitmap = bitmap;
				ArrayList<EyeSourceMgr.EyeSourceCallBack> cbs = callBacks();
				for (EyeSourceMgr.EyeSourceCallBack cb : cbs)
					cb.onUpdateData(frame);
				if (mState != TransState.TransStateRun && !mClosed) {
					mState = TransState.TransStateRun;
					for (EyeSourceMgr.EyeSourceCallBack cb : cbs)
						cb.onUpdateState(TransState.TransStateRun, 0);
				}
			}
		});
	}

	/** BT.601 video-range YUV 4:2:0 to ARGB. */
	static Bitmap toBitmap(Picture pic) {
		int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
		int stride = pic.getPlaneWidth(0), cstride = pic.getPlaneWidth(1);
		byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
		int[] argb = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = py[j * stride + i] + 128 - 16;
				int ci = (j >> 1) * cstride + (i >> 1);
				int d = pu[ci], e = pv[ci];
				int r = clip((298 * c + 409 * e + 128) >> 8);
				int g = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
				int bl = clip((298 * c + 516 * d + 128) >> 8);
				argb[j * w + i] = 0xff000000 | r << 16 | g << 8 | bl;
			}
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int clip(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	int getVideoFPS() {
		long since = System.nanoTime() - 1000000000L;
		synchronized (mFrameTimes) {
			while (!mFrameTimes.isEmpty() && mFrameTimes.getFirst() < since)
				mFrameTimes.removeFirst();
			return mFrameTimes.size();
		}
	}

	void requestChanSwitch(SourceIdent ident, byte chan) {
		mIdent = ident;
		send(EyeProtocolPacker.createChannelSwitchPacket(ident.getChanIndex() + 1, chan + 1, mSeq.getAndIncrement()));
	}

	void requestChanGroupSwitch(byte[] src, byte[] dst) {
		mIdent.setChannelGroupIndex(dst);
		send(EyeProtocolPacker.createChannelGroupPacket(src, dst, mSeq.getAndIncrement()));
	}

	void requestAddChannelStream(byte[] channels, byte dataType) {
		send(EyeProtocolPacker.createAddChannelPacket(channels, dataType, mSeq.getAndIncrement()));
	}

	void requestStopChannelStream(byte video, byte audio) {
		send(EyeProtocolPacker.createStopChannelPacket(video, audio, mSeq.getAndIncrement()));
	}

	void remoteControl(EyeRemoteCommand cmd) {
		int code;
		switch (cmd) {
			case DirectLeft: code = OWSP_ACTIONCode.OWSP_PTZ_MV_LEFT; break;
			case DirectRight: code = OWSP_ACTIONCode.OWSP_PTZ_MV_RIGHT; break;
			case DirectUp: code = OWSP_ACTIONCode.OWSP_PTZ_MV_UP; break;
			case DirectDown: code = OWSP_ACTIONCode.OWSP_PTZ_MV_DOWN; break;
			case ApertureInc: code = OWSP_ACTIONCode.OWSP_PTZ_IRIS_INC; break;
			case ApertureDec: code = OWSP_ACTIONCode.OWSP_PTZ_IRIS_DEC; break;
			case FocusInc: code = OWSP_ACTIONCode.OWSP_PTZ_FOCUS_INC; break;
			case FocusDec: code = OWSP_ACTIONCode.OWSP_PTZ_FOCUS_DEC; break;
			case ZoomIn: code = OWSP_ACTIONCode.OWSP_PTZ_ZOOM_INC; break;
			case ZoomOut: code = OWSP_ACTIONCode.OWSP_PTZ_ZOOM_DEC; break;
			default: code = OWSP_ACTIONCode.OWSP_PTZ_MV_STOP; break;
		}
		send(EyeProtocolPacker.createControlPacket(mIdent.getChanIndex() + 1, code, mSeq.getAndIncrement()));
	}

	/** Writes a packet on the sender thread, in the order asked. */
	private void send(final byte[] packet) {
		if (mClosed)
			return;
		try {
			mSender.execute(new Runnable() {
				public void run() {
					try {
						OutputStream out = mOut;
						if (out != null && !mClosed)
							out.write(packet);
					} catch (IOException e) {
					}
				}
			});
		} catch (java.util.concurrent.RejectedExecutionException e) {
		}
	}

	private void postState(final TransState state, final int errCode) {
		mHandler.post(new Runnable() {
			public void run() {
				if (state == TransState.TransStateErr || state == TransState.ErrVersion && errCode != 25)
					mState = TransState.TransStateErr;
				else if (state == TransState.TransStateUnconn || state == TransState.TransStateWait)
					mState = state;
				for (EyeSourceMgr.EyeSourceCallBack cb : callBacks())
					cb.onUpdateState(state, errCode);
			}
		});
	}

	/** Ends the connection and reports why, unless it was closed on purpose. */
	private void fail(TransState state, int errCode) {
		if (mClosed)
			return;
		close();
		mMgr.forget(this);
		postState(state, errCode);
	}
}
