package smart.com;

import com.video.h264.EyeProtocolParser;

import java.io.IOException;

/**
 * Login answer (TLV 42): result as a little-endian short, 1 when the device accepts.
 */
class TLV_V_LoginResponse {
	int result;

	public static TLV_V_LoginResponse deserialize(byte[] data, int offset) throws IOException {
		if (offset < 0 || offset + 4 > data.length)
			throw new IOException("short login response");
		TLV_V_LoginResponse response = new TLV_V_LoginResponse();
		response.result = EyeProtocolParser.u16(data, offset);
		return response;
	}
}
