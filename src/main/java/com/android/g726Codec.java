/*
 * Compresses 8 kHz 16-bit PCM to 4-bit ADPCM codes and back, with two codes per byte. encode and
 * decode each drive their own State, so one instance can run both directions at once. Each
 * direction must see its samples in order, because every sample changes that direction's predictor
 * and step size. Each State.encode or State.decode call runs predict() first and then update(),
 * which rebuilds the sample and adapts every coefficient.
 */
package com.android;

// ITU-T G.726 ADPCM at 32 kbit/s: 14-bit uniform PCM, 4-bit codes, one state each way.
public class g726Codec {
	/**
	 * Tables indexed by the code magnitude im. QUAN holds the log-domain thresholds the encoder
	 * compares against, DQLN the log magnitudes that update rebuilds, W the step-size adaptation
	 * terms, and F the inputs to the short and long averages.
	 */
	private static final int[] QUAN = { -124, 80, 178, 246, 300, 349, 400 };
	private static final int[] DQLN = { -2048, 4, 135, 213, 273, 323, 373, 425 };
	private static final int[] W = { -12, 18, 41, 64, 112, 198, 355, 1122 };
	private static final int[] F = { 0, 0, 0, 1, 1, 1, 3, 7 };

	private final State enc = new State();
	private final State dec = new State();

	public int encode(short[] pcm, byte[] out) {
		// Samples are taken in pairs, the first going into the low nibble, and an odd trailing
		// sample is dropped. For example, 160 samples into an 80-byte array give 80 bytes. The >>
		// 2 brings 16-bit input down to the codec's 14-bit range.
		int n = Math.min(pcm.length / 2, out.length);
		for (int k = 0; k < n; k++)
			out[k] = (byte) (enc.encode(pcm[2 * k] >> 2) | enc.encode(pcm[2 * k + 1] >> 2) << 4);
		return n;
	}

	public int decode(byte[] in, short[] pcm) {
		// Returns the sample count, two per input byte, limited to an even number that fits pcm.
		// Each output is clamped to 14 bits and then shifted back up to 16 bits.
		int n = Math.min(in.length * 2, pcm.length & ~1);
		for (int k = 0; k < n; k++)
			pcm[k] = (short) (Math.max(-8192, Math.min(8191, dec.decode(in[k >> 1] >> ((k & 1) << 2) & 15))) << 2);
		return n;
	}

	private static int bits(int mag) {
		return 32 - Integer.numberOfLeadingZeros(mag);
	}

	// FLOATA / FLOATB: sign, 4-bit exponent, 6-bit mantissa
	private static int toFloat(int v) {
		int mag = Math.abs(v);
		int exp = bits(mag);
		// Example: -5 has 3 bits, so the result is 1024 for the sign, plus 3<<6, plus the mantissa
		// (5<<6)>>3 = 40, giving 1256. Zero gets mantissa 32.
		return (v < 0 ? 1 << 10 : 0) + (exp << 6) + (mag == 0 ? 32 : (mag << 6) >> exp);
	}

	// FMULT: 16-bit coefficient times a floating point value
	private static int fmult(int an, int srn) {
		int anmag = an >= 0 ? an >> 2 : -(an >> 2) & 8191;
		int anexp = bits(anmag);
		int anmant = anmag == 0 ? 32 : (anmag << 6) >> anexp;
		int wexp = ((srn >> 6) & 15) + anexp;
		int wmant = ((srn & 63) * anmant + 48) >> 4;
		int wmag = wexp > 26 ? ((wmant << 7) << (wexp - 26)) & 32767 : (wmant << 7) >> (26 - wexp);
		return ((srn >> 10) & 1) != (an < 0 ? 1 : 0) ? -wmag : wmag;
	}

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	private static class State {
		int yu = 544, yl = 34816, dms, dml, ap, td, a1, a2, pk1, pk2, sr1 = 32, sr2 = 32;
		int[] b = new int[6];
		int[] dq = { 32, 32, 32, 32, 32, 32 };
		int se, sez, y;

		void predict() {
			int sezi = 0;
			for (int i = 0; i < 6; i++)
				sezi += fmult(b[i], dq[i]);
			sezi = (short) sezi;
			sez = sezi >> 1;
			se = (short) (sezi + fmult(a1, sr1) + fmult(a2, sr2)) >> 1;
			int al = ap >= 256 ? 64 : ap >> 2;
			int dif = yu - (yl >> 6);
			int prod = Math.abs(dif) * al >> 6;
			y = (yl >> 6) + (dif < 0 ? -prod : prod);
		}

		int encode(int sl) {
			predict();
			int d = sl - se;
			int dqm = Math.abs(d);
			int exp = Math.max(0, bits(dqm) - 1);
			int dln = (exp << 7) + (((dqm << 7) >> exp) & 127) - (y >> 2);
			int im = 0;
			while (im < 7 && dln >= QUAN[im])
				im++;
			int i = d < 0 || im == 0 ? 15 - im : im;
			update(i);
			return i;
		}

		int decode(int i) {
			predict();
			return update(i);
		}

		int update(int i) {
			int dqs = i >> 3;
			int im = dqs == 1 ? 15 - i : i;
			int dql = DQLN[im] + (y >> 2);
			int dqmag = dql < 0 ? 0 : ((128 + (dql & 127)) << 7) >> (14 - (dql >> 7));
			int dqi = dqs == 1 ? -dqmag : dqmag;
			int sr = (short) (se + dqi);
			int dqsez = (short) (sez + dqi);
			int pk0 = dqsez < 0 ? 1 : 0;
			boolean sigpk = dqsez == 0;

			int ylint = yl >> 15;
			int thr = ylint > 9 ? 31 << 10 : (32 + ((yl >> 10) & 31)) << ylint;
			boolean tr = td == 1 && dqmag > (thr + (thr >> 1)) >> 1;

			int fa1 = clamp(a1, -8191, 8191) << 2;
			int uga2 = sigpk ? 0 : (((pk0 ^ pk2) == 1 ? -16384 : 16384) + ((pk0 ^ pk1) == 1 ? fa1 : -fa1)) >> 7;
			int a2p = clamp((short) (a2 + uga2 - (a2 >> 7)), -12288, 12288);
			int uga1 = sigpk ? 0 : (pk0 ^ pk1) == 1 ? -192 : 192;
			int a1p = clamp((short) (a1 + uga1 - (a1 >> 8)), a2p - 15360, 15360 - a2p);
			int tdp = a2p < -11776 ? 1 : 0;

			dms += ((F[im] << 9) - dms) >> 5;
			dml += ((F[im] << 11) - dml) >> 7;
			int ax = y >= 1536 && Math.abs((dms << 2) - dml) < dml >> 3 && tdp == 0 ? 0 : 1;
			ap = tr ? 256 : ap + (((ax << 9) - ap) >> 4);
			yu = clamp(y + (((W[im] << 5) - y) >> 5), 544, 5120);
			yl += yu + (-yl >> 6);

			for (int k = 5; k >= 0; k--) {
				int ugb = dqmag == 0 ? 0 : (dqs ^ (dq[k] >> 10 & 1)) == 0 ? 128 : -128;
				b[k] = tr ? 0 : (short) (b[k] + ugb - (b[k] >> 8));
				if (k > 0)
					dq[k] = dq[k - 1];
			}
			dq[0] = toFloat(dqi) | dqs << 10;
			sr2 = sr1;
			sr1 = toFloat(sr);
			pk2 = pk1;
			pk1 = pk0;
			a1 = tr ? 0 : a1p;
			a2 = tr ? 0 : a2p;
			td = tr ? 0 : tdp;
			return sr;
		}
	}
}
