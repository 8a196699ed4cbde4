package syririo.mp4;

public class Mp4Writer {
	public int Create(String path) {
		return -1;
	}

	public void AddVideoTrack(int timescale, int duration, short width, short height, byte type) {
	}

	public void BeginWrite() {
	}

	public void WriteVideoSample(byte[] buf, int off, int len, long timestamp, boolean iFrame, boolean last, int unit) {
	}

	public void FinishWrite() {
	}

	public void Close() {
	}

	public boolean IsOpen() {
		return false;
	}
}
