package syririo.mp4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * One H.264 track in an MP4 file, written by JCodec's muxer. The NAL units of a frame come in
 * Annex B form and are gathered into one sample; the muxer moves the SPS and PPS into the avcC
 * box, length-prefixes the rest, and takes the picture size from the SPS when none is given.
 * Samples before the first key frame are dropped, as nothing before it can be decoded.
 */
public class Mp4Writer {
	private SeekableByteChannel mChannel = null;
	private MP4Muxer mMuxer = null;
	private MuxerTrack mTrack = null;
	private int mTimescale;
	private int mDuration;
	private long mFrameNo;
	private boolean mKeySeen;
	private final ByteArrayOutputStream mSample = new ByteArrayOutputStream();

	public synchronized int Create(String path) {
		Close();
		if (path == null)
			return -1;
		try {
			mChannel = NIOUtils.writableChannel(new File(path));
			mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
		} catch (IOException e) {
			Close();
			return -1;
		}
		mFrameNo = 0;
		mKeySeen = false;
		mSample.reset();
		return 0;
	}

	public synchronized void AddVideoTrack(int timescale, int duration, short width, short height, byte type) {
		if (mMuxer == null || mTrack != null)
			return;
		mTimescale = timescale;
		mDuration = duration;
		if (width > 0 && height > 0)
			mTrack = mMuxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
		else
			mTrack = mMuxer.addTrack(new CodecMP4MuxerTrack(mMuxer.getNextTrackId(), MP4TrackType.VIDEO, Codec.H264));
	}

	public synchronized void BeginWrite() {
		mSample.reset();
	}

	public synchronized void WriteVideoSample(byte[] buf, int off, int len, long timestamp, boolean iFrame, boolean last, int unit) {
		if (mTrack == null)
			return;
		mSample.write(buf, off, len);
		if (!last)
			return;
		mKeySeen |= iFrame;
		if (mKeySeen) {
			try {
				mTrack.addFrame(Packet.createPacket(ByteBuffer.wrap(mSample.toByteArray()), mFrameNo * mDuration, mTimescale, mDuration, mFrameNo,
						iFrame ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
				mFrameNo++;
			} catch (IOException e) {
			}
		}
		mSample.reset();
	}

	public synchronized void FinishWrite() {
		if (mTrack == null)
			return;
		try {
			mMuxer.finish();
		} catch (IOException e) {
		}
		mTrack = null;
		mMuxer = null;
	}

	public synchronized void Close() {
		if (mChannel != null)
			NIOUtils.closeQuietly(mChannel);
		mChannel = null;
		mMuxer = null;
		mTrack = null;
	}

	public synchronized boolean IsOpen() {
		return mChannel != null;
	}
}
