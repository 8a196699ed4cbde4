/*
 * Converts a packet header of two 4-byte integers, length then sequence number, to and from bytes.
 * Each field goes through MyUtil's integer conversion, with ChangeByteOrder applied to the
 * sequence number when writing and to the length when reading.
 */
package smart.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class OwspPacketHeader{
	 int packet_length;
	 int packet_seq;
	public static int GetStructSize(){
		// Two 4-byte fields give 8 bytes, matching the 4 bytes serialize writes per field.
		return 8;
	}

	public byte[] serialize() throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();
		dos.write(m_util.int2bytes(packet_length), 0, 4);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(packet_seq), 4), 0, 4);

		baos.close();
		dos.close();

		return baos.toByteArray();
	}

	/**
	 * iReadBefore is the header's offset within data; data must hold at least iReadBefore + 8
	 * bytes for both fields to be filled.
	 */
	public static OwspPacketHeader deserialize(byte[] data,  int iReadBefore) throws IOException{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		OwspPacketHeader daHead = new OwspPacketHeader();
		MyUtil m_util = new MyUtil();

		// skip the bytes preceding the header
		dis.read(data, 0, iReadBefore);

		// One 4-byte buffer serves both fields, since each is converted before the next read
		// overwrites it.
		byte [] testbyte = new byte[4];
		dis.read(testbyte, 0, 4);
		daHead.packet_length = m_util.bytes2int(m_util.ChangeByteOrder(testbyte, 4));

		dis.read(testbyte, 0, 4);
		daHead.packet_seq = m_util.bytes2int(testbyte);

		bais.close();
		dis.close();

		return daHead;
	}
}
