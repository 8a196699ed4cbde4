/*
 * Runs G726CodecActivity under Robolectric with a synthetic microphone and a shadowed AudioTrack
 * that captures every written sample. It checks that what is played is the input sine at a quarter
 * of its amplitude, and that destroying the activity stops both capture and playback. The shadow
 * Track and the test share static state: the Track shadow fills `played` and advances `count` on
 * the audio thread. The test polls `count` until the buffer is full, analyses it with a single-bin
 * DFT, then destroys the activity and watches `reads` stop growing.
 */
package com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = G726CodecActivityTest.Track.class)
public class G726CodecActivityTest {
	/**
	 * Fixed capture size. Once count reaches the length, further writes are dropped but still
	 * reported as fully written.
	 */
	static final short[] played = new short[8000];
	/**
	 * Written by the audio threads and read by the polling test thread; volatile makes the updates
	 * visible to the waitFor loops.
	 */
	static volatile int count, reads;
	static AudioTrack track;

	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@RealObject
		AudioTrack real;

		@Implementation
		protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
			// Keeps the real AudioTrack so the test can later read its play state and state. It is
			// reassigned on every write.
			track = real;
			// Copies only while space remains. Returning n regardless keeps the caller from seeing
			// a short write.
			for (int k = 0; k < n && count < played.length; k++)
				played[count++] = data[off + k];
			return n;
		}
	}

	/**
	 * Polls every 20 ms for up to 20 s and returns quietly on timeout, so the assertions that
	 * follow report the failure.
	 */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
	}

	@Test
	public void microphoneSinePlaysAtAQuarterUntilDestroyed() throws Exception {
		AudioRecord[] record = new AudioRecord[1];
		// The provider runs when the activity builds its AudioRecord. Keeping that instance lets
		// the test check its state after destroy.
		ShadowAudioRecord.setSourceProvider(r -> {
			record[0] = r;
			return new ShadowAudioRecord.AudioRecordSource() {
				// t carries across reads, so the sine stays phase-continuous from one buffer to
				// the next.
				int t;

				@Override
				public int readInShortArray(short[] a, int off, int n, boolean blocking) {
					for (int k = 0; k < n; k++)
						a[off + k] = (short) (16000 * Math.sin(Math.PI / 4 * t++ + 0.3));
					reads++;
					try {
						// The short sleep paces reads, so reads grows slowly enough for a halt
						// after destroy to be observable.
						Thread.sleep(2);
					} catch (InterruptedException e) {
					}
					return n;
				}
			};
		});
		ActivityController<G726CodecActivity> controller = Robolectric.buildActivity(G726CodecActivity.class).create();
		waitFor(() -> count == played.length);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// Correlates at the input frequency over samples 800..7999, which is 7200 samples. The
		// first 800 samples are skipped so the codec's start-up is not measured.
		double re = 0, im = 0, power = 0;
		for (int k = 800; k < played.length; k++) {
			re += played[k] * Math.cos(Math.PI / 4 * k);
			im += played[k] * Math.sin(Math.PI / 4 * k);
			power += played[k] * played[k];
		}
		// For a whole number of cycles (7200 is a multiple of the 8-sample period), amplitude is
		// 2|X|/N. A quarter of 16000 gives the expected 4000 ± 400.
		double amplitude = 2 * Math.hypot(re, im) / 7200;
		assertEquals(4000, amplitude, 400);
		// Tone power A²/2 must exceed 95% of the mean total power, so distortion and noise stay
		// small.
		assertTrue(amplitude * amplitude / 2 > 0.95 * power / 7200);

		controller.destroy();
		waitFor(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
		// Snapshots reads, then sleeps 200 ms, about a hundred 2 ms read periods. An unchanged
		// count shows the capture loop has ended.
		int readsAfter = reads;
		Thread.sleep(200);
		assertEquals(readsAfter, reads);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record[0].getState());
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, record[0].getRecordingState());
	}
}
