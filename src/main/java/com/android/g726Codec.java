package com.android;

public class g726Codec {
	public int encode(short[] pcm, byte[] out) {
		return 0;
	}

	public int decode(byte[] in, short[] pcm) {
		return 0;
	}
}
