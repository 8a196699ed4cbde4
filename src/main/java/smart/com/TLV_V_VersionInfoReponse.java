/*
 * Decodes a four-byte version answer, reading major and minor with EyeProtocolParser.u16 at offset
 * and offset + 2.
 */
package smart.com;

import com.video.h264.EyeProtocolParser;

import java.io.IOException;

/**
 * Version answer (TLV 39 or 40): major and minor as little-endian shorts.
 */
class TLV_V_VersionInfoReponse {
	int versionMajor;
	int versionMinor;

	public static TLV_V_VersionInfoReponse deserialize(byte[] data, int offset) throws IOException {
		// Needs four bytes from offset: data of length 6 at offset 3 gives 7 > 6 and throws.
		if (offset < 0 || offset + 4 > data.length)
			throw new IOException("short version response");
		TLV_V_VersionInfoReponse response = new TLV_V_VersionInfoReponse();
		response.versionMajor = EyeProtocolParser.u16(data, offset);
		response.versionMinor = EyeProtocolParser.u16(data, offset + 2);
		return response;
	}
}
