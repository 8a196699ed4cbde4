/*
 * Round-trips an OwspPacketHeader: serialize writes the length big-endian and the sequence
 * little-endian, eight bytes in all, and deserialize reads both back.
 */
package smart.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OwspPacketHeaderTest {
	@Test
	public void headerWrittenAndReadBackKeepsLengthAndSequence() throws Exception {
		OwspPacketHeader header = new OwspPacketHeader();
		header.packet_length = 0x01020304;
		header.packet_seq = 0x0a0b0c0d;
		byte[] bytes = header.serialize();
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 0x0d, 0x0c, 0x0b, 0x0a }, bytes);

		// Three leading bytes check that deserialize starts at its offset rather than at zero.
		byte[] buffer = new byte[3 + bytes.length];
		System.arraycopy(bytes, 0, buffer, 3, bytes.length);
		OwspPacketHeader read = OwspPacketHeader.deserialize(buffer, 3);
		assertEquals(header.packet_length, read.packet_length);
		assertEquals(header.packet_seq, read.packet_seq);
	}
}
