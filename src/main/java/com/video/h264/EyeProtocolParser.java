package com.video.h264;

public class EyeProtocolParser {
	public static class StreamDataFormat {
		public int width;
		public int height;
		public int framerate;
	}
}
