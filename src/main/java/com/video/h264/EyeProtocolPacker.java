package com.video.h264;

import java.io.ByteArrayOutputStream;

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
	public static final int TLV_T_DVS_INFO = 70;
	public static final int TLV_T_DVS_INFO_OLD = 71;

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
