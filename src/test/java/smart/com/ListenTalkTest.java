/*
 * Tests EyePadView's listen and talk toggles against a one-channel DvrStandIn device. play()
 * stores cam1, opens the pad and waits until the audio button is enabled and the first view has a
 * frame; stop() tears down the activity before the device. Listening is checked by capturing PCM
 * handed to AudioTrack through a ShadowAudioTrack listener and testing it for a 1 kHz tone.
 * Talking is checked through the bytes and request strings the device records, including the order
 * of the off requests when the source stops.
 */
package smart.com;

import static org.junit.Assert.*;
import static smart.com.LiveVideoTest.await;

import android.content.Intent;
import android.widget.ToggleButton;

import com.video.h264.EyeProtocolParser;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.DvrStandIn;
import syririo.device.EyeDeviceManager;

@RunWith(RobolectricTestRunner.class)
public class ListenTalkTest {
	DvrStandIn dvr;
	ActivityController<EyePadView> screen;
	EyePadView pad;
	EyeVideoView v;

	@Before
	public void play() throws Exception {
		LiveVideoTest.emptyStore();
		dvr = new DvrStandIn("admin", "123", 1, "co", "eq", "nm", 5, 1).start();
		LiveVideoTest.store("cam1", "127.0.0.1", dvr.port(), "123");
		// store() saves four channels, so the in-memory record is cut to one to match the device.
		EyeDeviceManager.getInstance().getDeviceInfo("cam1").setChanTotal((byte) 1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EyePadView.class).putExtra("current", "cam1");
		screen = Robolectric.buildActivity(EyePadView.class, i).setup();
		pad = screen.get();
		v = pad.mViews[0];
		await(() -> pad.findViewById(R.id.pad_audio).isEnabled() && v.getBitmap() != null);
	}

	@After
	public void stop() throws Exception {
		screen.pause().stop().destroy();
		dvr.stop();
	}

	@Test
	public void deviceSoundPlaysWhileAudioIsOn() throws Exception {
		ByteArrayOutputStream sound = new ByteArrayOutputStream();
		AtomicInteger played = new AtomicInteger();
		// The listener runs on the playback thread. Writes are synchronized on the stream, and a
		// separate counter is kept for polling.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (sound) {
				sound.write(data, 0, data.length);
			}
			played.addAndGet(data.length);
		});
		pad.findViewById(R.id.pad_audio).performClick();
		assertTrue(v.getAudio());
		// Waits for 3200 bytes, that is 1600 16-bit samples.
		await(() -> played.get() >= 3200);
		pad.findViewById(R.id.pad_audio).performClick();
		assertFalse(v.getAudio());
		// 100 ms lets in-flight writes land. 300 ms more without growth shows playback has
		// stopped.
		Thread.sleep(100);
		int total = played.get();
		Thread.sleep(300);
		assertEquals(total, played.get());
		assertTrue(dvr.requests.contains("audio 1 off"));
		byte[] b = sound.toByteArray();
		double re = 0, im = 0, power = 0;
		// Rebuilds little-endian 16-bit samples, skips the first 400, and correlates at π/4 per
		// sample.
		for (int k = 400; k < b.length / 2; k++) {
			short x = (short) (b[2 * k] & 0xff | b[2 * k + 1] << 8);
			re += x * Math.cos(Math.PI * k / 4);
			im += x * Math.sin(Math.PI * k / 4);
			power += (double) x * x;
		}
		// 2|X|²/N approximates the tone's energy, which must exceed 80% of the total energy.
		assertTrue("a 1 kHz tone", 2 * (re * re + im * im) / (b.length / 2 - 400) > 0.8 * power);
	}

	@Test
	public void microphoneReachesTheDeviceWhileTalkIsOn() throws Exception {
		// The microphone returns n without filling, paced at 20 ms per read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] a, int off, int n, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return n;
			}
		});
		AtomicBoolean answered = new AtomicBoolean();
		EyeSourceMgr.EyeSourceCallBack cb = new EyeSourceMgr.EyeSourceCallBack() {
			public void onUpdateData(EyeFrameData data) {}
			public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {}
			public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo) {}
			public void onTalkRespone(boolean bTalk) { answered.set(bTalk); }
		};
		// Registers an extra callback on the view's source so the talk answer can be observed.
		EyeSourceMgr.getInstance().requestSource(v.getIndet(), cb, 0, 0, 1, null);
		pad.findViewById(R.id.pad_talk).performClick();
		// Waits for a positive talk answer and at least 800 bytes received by the device.
		await(() -> answered.get() && dvr.talkBytes.get() >= 800);
		assertTrue(((ToggleButton) pad.findViewById(R.id.pad_talk)).isChecked());
		pad.findViewById(R.id.pad_talk).performClick();
		assertFalse(v.getTalk());
		Thread.sleep(200);
		int total = dvr.talkBytes.get();
		Thread.sleep(300);
		assertEquals(total, dvr.talkBytes.get());
		// Talk data reaches the device in whole 80-byte units.
		assertEquals(0, total % 80);

		// With talk and audio both on again, stopping the source must send "talk 1 off" then
		// "audio 1 off", in that order.
		pad.findViewById(R.id.pad_talk).performClick();
		pad.findViewById(R.id.pad_audio).performClick();
		assertTrue(v.getTalk() && v.getAudio());
		await(() -> dvr.requests.contains("audio 1 on"));
		int n = dvr.requests.size();
		EyeSourceMgr.getInstance().removeSource(v.getIndet(), cb);
		v.stopSource();
		await(() -> dvr.requests.size() == n + 2);
		assertEquals(Arrays.asList("talk 1 off", "audio 1 off"), dvr.requests.subList(n, n + 2));
	}

	@Test
	public void refusedTalkLeavesTheToggleOff() throws Exception {
		// The device refuses talk, so after "talk 1 on" both the view's talk flag and the toggle
		// must end up off.
		dvr.refuseTalk = true;
		ToggleButton talk = (ToggleButton) pad.findViewById(R.id.pad_talk);
		talk.performClick();
		await(() -> dvr.requests.contains("talk 1 on") && !v.getTalk() && !talk.isChecked());
	}
}
