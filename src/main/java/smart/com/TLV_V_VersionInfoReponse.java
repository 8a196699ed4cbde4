package smart.com;

import java.io.IOException;

/**
 * Version answer (TLV 39 or 40): major and minor as little-endian shorts.
 */
class TLV_V_VersionInfoReponse {
	int versionMajor;
	int versionMinor;

	public static TLV_V_VersionInfoReponse deserialize(byte[] data, int offset) throws IOException {
		if (offset < 0 || offset + 4 > data.length)
			throw new IOException("short version response");
		TLV_V_VersionInfoReponse response = new TLV_V_VersionInfoReponse();
		response.versionMajor = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
		response.versionMinor = (data[offset + 2] & 0xff) | (data[offset + 3] & 0xff) << 8;
		return response;
	}
}
