package com.video.h264;

import java.io.IOException;

/**
 * Reads the values of the device's TLVs (EyeProtocolPacker names the types and their structs).
 */
public class EyeProtocolParser {
	public static class StreamDataFormat {
		public int width;
		public int height;
		public int framerate;

		public static StreamDataFormat deserialize(byte[] data, int offset, int len) throws IOException {
			if (len < 16 || offset + 16 > data.length)
				throw new IOException("short stream format");
			StreamDataFormat format = new StreamDataFormat();
			format.width = u16(data, offset + 8);
			format.height = u16(data, offset + 10);
			format.framerate = data[offset + 12] & 0xff;
			return format;
		}
	}

	public static int u16(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
	}

	/** The 1-based channel of a frame or audio info TLV. */
	public static int channelOf(byte[] data, int offset) {
		return data[offset] & 0xff;
	}

	/** The result of an answer TLV: true when the device did it. */
	public static boolean resultOf(byte[] data, int offset, int len) {
		return len >= 2 && u16(data, offset) == 1;
	}
}
