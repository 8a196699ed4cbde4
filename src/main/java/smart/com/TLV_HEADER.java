package smart.com;

import com.video.h264.EyeProtocolParser;

import java.io.IOException;

/**
 * TLV header: type and length, two little-endian bytes each; the length is the value's size.
 */
class TLV_HEADER {
	int tlv_type;
	int tlv_len;

	public static TLV_HEADER deserialize(byte[] data, int offset) throws IOException {
		if (offset < 0 || offset + 4 > data.length)
			throw new IOException("short TLV header");
		TLV_HEADER header = new TLV_HEADER();
		header.tlv_type = EyeProtocolParser.u16(data, offset);
		header.tlv_len = EyeProtocolParser.u16(data, offset + 2);
		return header;
	}
}
