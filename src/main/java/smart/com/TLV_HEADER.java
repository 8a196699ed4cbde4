package smart.com;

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
		header.tlv_type = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
		header.tlv_len = (data[offset + 2] & 0xff) | (data[offset + 3] & 0xff) << 8;
		return header;
	}
}
