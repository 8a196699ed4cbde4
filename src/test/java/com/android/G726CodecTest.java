/*
 * Round-trips 100 frames of 160 samples through one g726Codec: 50 frames of a 1020 Hz tone, then
 * silence. Each frame packs into 80 bytes (4 bits per sample). The test requires SNR above 15 dB
 * on frames 5..49, which skips adaptation start-up. From frame 55 on, output must stay below 64 in
 * magnitude.
 */
package com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G726CodecTest {
	@Test
	public void sineComesBackCloseAndSilenceStaysSilent() {
		g726Codec codec = new g726Codec();
		short[] in = new short[160];
		short[] out = new short[160];
		byte[] bytes = new byte[80];
		double signal = 0, noise = 0;
		for (int f = 0; f < 100; f++) {
			for (int k = 0; k < 160; k++)
				in[k] = (short) (f < 50 ? 8000 * Math.sin(2 * Math.PI * 1020 * (f * 160 + k) / 8000) : 0);
			assertEquals(80, codec.encode(in, bytes));
			assertEquals(160, codec.decode(bytes, out));
			for (int k = 0; k < 160; k++) {
				if (f >= 5 && f < 50) {
					signal += in[k] * in[k];
					noise += (in[k] - out[k]) * (in[k] - out[k]);
				}
				if (f >= 55)
					assertTrue(Math.abs(out[k]) < 64);
			}
		}
		assertTrue(10 * Math.log10(signal / noise) > 15);
	}
}
