package smart.com;

import java.io.Serializable;

/**
 * A file recorded on the device: its channel and the times it starts and ends.
 */
public class RecordFile implements Serializable {
	public byte channel;
	public OWSP_DateTime startTime = new OWSP_DateTime();
	public OWSP_DateTime endTime = new OWSP_DateTime();
}
