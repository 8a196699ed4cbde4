package com.video.h264;

import java.io.ByteArrayOutputStream;

import smart.com.OWSP_DateTime;
import smart.com.RecordFile;

/**
 * Builds the OWSP packets the app sends: an 8-byte header (length big-endian, sequence
 * little-endian; length = 4 + the TLV bytes) and TLVs (type and length, little-endian shorts,
 * then the value as a C struct: little-endian numbers, NUL-padded strings).
 */
public class EyeProtocolPacker {
	public static final int TLV_T_VERSION_INFO_ANSWER_OLD = 39;
	public static final int TLV_T_VERSION_INFO_ANSWER = 40;
	public static final int TLV_T_LOGIN_REQUEST = 41;
	public static final int TLV_T_LOGIN_ANSWER = 42;
	public static final int TLV_T_LOGIN_REQUEST_OLD = 43;
	/** Device to app. Frame info: channelId(1, 1-based) reserve(3) frameIndex(4) time(4, ms); then one frame TLV. */
	public static final int TLV_T_VIDEO_FRAME_INFO = 61;
	/** The access unit, Annex B. */
	public static final int TLV_T_VIDEO_IFRAME_DATA = 62;
	public static final int TLV_T_VIDEO_PFRAME_DATA = 63;
	/** G.726 at 32 kbit/s, 80 bytes per 20 ms; it follows an audio info TLV (64), which the app skips. */
	public static final int TLV_T_AUDIO_DATA = 65;
	/** codecId(4) bitrate(4) width(2) height(2) framerate(1) colorDepth(1) reserve(2) */
	public static final int TLV_T_STREAM_FORMAT_INFO = 66;
	/** App to device, channels 1-based. sourceChannel(1) destChannel(1) reserve(2) */
	public static final int TLV_T_CHANNLE_REQUEST = 72;
	/** result(2, 1 = done) currentChannel(1) reserve(1) */
	public static final int TLV_T_CHANNLE_ANSWER = 73;
	/** deviceId(4) channel(1) cmdCode(1, OWSP_ACTIONCode) size(2) */
	public static final int TLV_T_CONTROL_REQUEST = 74;
	/** count(1) reserve(3) source[16] dest[16] */
	public static final int TLV_T_CHANNEL_GROUP_REQUEST = 75;
	/** result(2) reserve(2) */
	public static final int TLV_T_CHANNEL_GROUP_ANSWER = 76;
	/** count(1) dataType(1) reserve(2) channels[16] */
	public static final int TLV_T_ADD_CHANNEL_REQUEST = 77;
	/** videoChannel(1) audioChannel(1) reserve(2), 0 for none */
	public static final int TLV_T_STOP_CHANNEL_REQUEST = 78;
	/** channel(1) on(1) reserve(2) */
	public static final int TLV_T_AUDIO_REQUEST = 79;
	public static final int TLV_T_TALK_REQUEST = 80;
	/** result(2) reserve(2) */
	public static final int TLV_T_TALK_ANSWER = 81;
	/** G.726 bytes, 80 per 20 ms */
	public static final int TLV_T_TALK_DATA = 82;
	/** channel(1) command(1, OWSP_PlayCommand) reserve(2) start(12) end(12); a time is OWSP_DateTime:
	 * year(2) month(1) day(1) hour(1) minute(1) second(1) reserve(1) microsecond(4) */
	public static final int TLV_T_PLAY_RECORD_REQUEST = 83;
	/** Device to app at the end of a file: result(2) reserve(2) */
	public static final int TLV_T_PLAY_RECORD_END = 84;

	public static byte[] createUserPassPacket(String deviceInfo, String user, String pass, byte[] channels,
			int streamType, int dataType, int seq) {
		return packet(seq, TLV_T_LOGIN_REQUEST, loginValue(user, pass, channels, streamType, dataType));
	}

	public static byte[] createUserPassPacketOld(String deviceInfo, String user, String pass, byte channel, int seq) {
		return packet(seq, TLV_T_LOGIN_REQUEST_OLD, loginValueOld(user, pass, channel));
	}

	public static byte[][] createUserPassPacketNewSend(String user, String pass, byte[] channels, int streamType,
			int dataType, int seq) {
		return split(createUserPassPacket("", user, pass, channels, streamType, dataType, seq));
	}

	public static byte[][] createUserPassPacketNewSendOld(String user, String pass, byte channel, int streamType,
			int dataType, int seq) {
		return split(createUserPassPacketOld("", user, pass, channel, seq));
	}

	public static byte[] createChannelSwitchPacket(int source, int dest, int seq) {
		return packet(seq, TLV_T_CHANNLE_REQUEST, new byte[] { (byte) source, (byte) dest, 0, 0 });
	}

	public static byte[] createControlPacket(int channel, int code, int seq) {
		return packet(seq, TLV_T_CONTROL_REQUEST, new byte[] { 0, 0, 0, 0, (byte) channel, (byte) code, 0, 0 });
	}

	public static byte[] createChannelGroupPacket(byte[] source, byte[] dest, int seq) {
		byte[] v = new byte[36];
		int count = Math.min(16, Math.min(source.length, dest.length));
		v[0] = (byte) count;
		System.arraycopy(source, 0, v, 4, count);
		System.arraycopy(dest, 0, v, 20, count);
		return packet(seq, TLV_T_CHANNEL_GROUP_REQUEST, v);
	}

	public static byte[] createAddChannelPacket(byte[] channels, int dataType, int seq) {
		byte[] v = new byte[20];
		int count = Math.min(16, channels.length);
		v[0] = (byte) count;
		v[1] = (byte) dataType;
		System.arraycopy(channels, 0, v, 4, count);
		return packet(seq, TLV_T_ADD_CHANNEL_REQUEST, v);
	}

	public static byte[] createStopChannelPacket(int video, int audio, int seq) {
		return packet(seq, TLV_T_STOP_CHANNEL_REQUEST, new byte[] { (byte) video, (byte) audio, 0, 0 });
	}

	public static byte[] createAudioPacket(int channel, boolean on, int seq) {
		return packet(seq, TLV_T_AUDIO_REQUEST, new byte[] { (byte) channel, (byte) (on ? 1 : 0), 0, 0 });
	}

	public static byte[] createTalkPacket(int channel, boolean on, int seq) {
		return packet(seq, TLV_T_TALK_REQUEST, new byte[] { (byte) channel, (byte) (on ? 1 : 0), 0, 0 });
	}

	public static byte[] createTalkDataPacket(byte[] g726, int seq) {
		return packet(seq, TLV_T_TALK_DATA, g726);
	}

	public static byte[] createPlayRecordPacket(RecordFile file, int command, int seq) {
		byte[] v = new byte[28];
		v[0] = (byte) (file.channel + 1);
		v[1] = (byte) command;
		putTime(v, 4, file.startTime);
		putTime(v, 16, file.endTime);
		return packet(seq, TLV_T_PLAY_RECORD_REQUEST, v);
	}

	private static void putTime(byte[] v, int at, OWSP_DateTime t) {
		v[at] = (byte) t.m_year;
		v[at + 1] = (byte) (t.m_year >> 8);
		v[at + 2] = (byte) t.m_month;
		v[at + 3] = (byte) t.m_day;
		v[at + 4] = (byte) t.m_hour;
		v[at + 5] = (byte) t.m_minute;
		v[at + 6] = (byte) t.m_second;
		for (int i = 0; i < 4; i++)
			v[at + 8 + i] = (byte) (t.m_microsecond >> 8 * i);
	}

	/** userName[32] password[16] deviceId(4) streamType(1) dataType(1) count(1) reserve(1) channels[16] */
	private static byte[] loginValue(String user, String pass, byte[] channels, int streamType, int dataType) {
		byte[] v = new byte[72];
		putString(v, 0, user, 32);
		putString(v, 32, pass, 16);
		v[52] = (byte) streamType;
		v[53] = (byte) dataType;
		int count = channels == null ? 0 : Math.min(channels.length, 16);
		v[54] = (byte) count;
		if (count > 0)
			System.arraycopy(channels, 0, v, 56, count);
		return v;
	}

	/** userName[32] password[16] deviceId(4) channel(1, 0-based) reserve(3) */
	private static byte[] loginValueOld(String user, String pass, byte channel) {
		byte[] v = new byte[56];
		putString(v, 0, user, 32);
		putString(v, 32, pass, 16);
		v[52] = channel;
		return v;
	}

	/** The header, the TLV header, the user and password, the rest. */
	private static byte[][] split(byte[] p) {
		int[] at = { 0, 8, 12, 60, p.length };
		byte[][] parts = new byte[4][];
		for (int i = 0; i < 4; i++) {
			parts[i] = new byte[at[i + 1] - at[i]];
			System.arraycopy(p, at[i], parts[i], 0, parts[i].length);
		}
		return parts;
	}

	static void putString(byte[] dst, int off, String s, int max) {
		if (s == null)
			return;
		byte[] b = s.getBytes();
		System.arraycopy(b, 0, dst, off, Math.min(b.length, max - 1));
	}

	/** One OWSP packet holding the given TLVs: type, value, type, value... */
	public static byte[] packet(int seq, Object... tlvs) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < tlvs.length; i += 2) {
			int type = (Integer) tlvs[i];
			byte[] value = (byte[]) tlvs[i + 1];
			body.write(type & 0xff);
			body.write(type >> 8 & 0xff);
			body.write(value.length & 0xff);
			body.write(value.length >> 8 & 0xff);
			body.write(value, 0, value.length);
		}
		int length = 4 + body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(length >> 24 & 0xff);
		out.write(length >> 16 & 0xff);
		out.write(length >> 8 & 0xff);
		out.write(length & 0xff);
		out.write(seq & 0xff);
		out.write(seq >> 8 & 0xff);
		out.write(seq >> 16 & 0xff);
		out.write(seq >> 24 & 0xff);
		byte[] b = body.toByteArray();
		out.write(b, 0, b.length);
		return out.toByteArray();
	}
}
