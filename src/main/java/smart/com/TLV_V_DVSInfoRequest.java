package smart.com;

import java.io.IOException;

/**
 * Device information (TLV 70 or 71): company id 16 bytes, equipment id 16, equipment name 32,
 * NUL-padded, then the channel count in one byte and 3 reserved bytes.
 */
class TLV_V_DVSInfoRequest {
	static final int SIZE = 68;
	byte[] companyIdentity = new byte[16];
	byte[] equipmentIdentity = new byte[16];
	byte[] equipmentName = new byte[32];
	int channleNumber;

	public static TLV_V_DVSInfoRequest deserialize(byte[] data, int offset) throws IOException {
		if (offset < 0 || offset + SIZE > data.length)
			throw new IOException("short device information");
		TLV_V_DVSInfoRequest info = new TLV_V_DVSInfoRequest();
		System.arraycopy(data, offset, info.companyIdentity, 0, 16);
		System.arraycopy(data, offset + 16, info.equipmentIdentity, 0, 16);
		System.arraycopy(data, offset + 32, info.equipmentName, 0, 32);
		info.channleNumber = data[offset + 64] & 0xff;
		return info;
	}
}
