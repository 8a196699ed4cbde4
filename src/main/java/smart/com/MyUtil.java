package smart.com;

/**
 * Byte order helpers of the OWSP header: int2bytes is big-endian, bytes2int little-endian.
 */
public class MyUtil {
	public byte[] int2bytes(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n >> 24 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[3] = (byte) (n & 0xff);
		return b;
	}

	public byte[] ChangeByteOrder(byte[] b, int len) {
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++) {
			r[i] = b[len - 1 - i];
		}
		return r;
	}

	public int bytes2int(byte[] b) {
		int res = 0;
		for (int i = 3; i >= 0; i--) {
			res <<= 8;
			res |= b[i] & 0xff;
		}
		return res;
	}
}
