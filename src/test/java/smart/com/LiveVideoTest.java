/*
 * Plays video from a DvrStandIn device through EyePadView and AlarmActivity and checks channels,
 * DDNS names, PTZ, channel switches, added streams, snapshots and error texts. The static helpers
 * are shared with the other test classes: emptyStore deletes the record database and reloads,
 * store saves a four-channel record, and await idles the main looper every 20 ms and fails after
 * 60 s. A frame is recognised by sampling one pixel of the view's bitmap against DvrStandIn.colour
 * for the channel. Native graphics mode gives the bitmaps real pixel values.
 */
package smart.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.video.h264.EyeProtocolParser;
import com.video.h264.GlobalUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.DvrStandIn;
import stubs.WebStandIn;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoTest {
	DvrStandIn dvr;
	/**
	 * Whichever activity the test built last; stop() tears it down before stopping the device.
	 */
	ActivityController<?> screen;

	@Before
	public void clean() throws Exception {
		emptyStore();
		dvr = new DvrStandIn("admin", "123", 4, "co", "eq", "nm", 5, 1).start();
	}

	@After
	public void stop() throws Exception {
		if (screen != null)
			screen.pause().stop().destroy();
		dvr.stop();
	}

	static void emptyStore() {
		// Keeps the data folder present and deletes the database so the reload starts with no
		// records.
		new File("/data/data/smart.com").mkdirs();
		new File("/data/data/smart.com/smart5_4.db").delete();
		EyeDeviceManager.getInstance().loadStoreAll();
	}

	static void store(String name, String host, int port, String pass) {
		EyeDeviceInfo info = EyeDeviceManager.getInstance().createDeviceInfo(name);
		info.setHost(host);
		info.setPort(port);
		info.setUser("admin");
		info.setPassword(pass);
		// Always four channels; callers needing another count change it after saving.
		info.setChanTotal((byte) 4);
		info.setVersion(1);
		EyeDeviceManager.getInstance().saveStore(name);
	}

	static void await(BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !cond.getAsBoolean();) {
			// Fails with "timed out" after 60 s. Idling each pass lets posted UI updates run while
			// waiting.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static boolean shows(EyeVideoView v, int channel) {
		Bitmap b = v.getBitmap();
		// Samples the pixel at the horizontal centre, three quarters of the way down.
		return b != null && near(b.getPixel(b.getWidth() / 2, b.getHeight() * 3 / 4), channel);
	}

	static boolean near(int p, int channel) {
		int c = DvrStandIn.colour(channel);
		// Compares the low three bytes (shifts 0, 8, 16) and ignores alpha. For example,
		// 0x00FF2010 against 0x00F02818 differs by 15, 8 and 8, all within 24, so it counts as
		// near.
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((p >> s & 0xff) - (c >> s & 0xff)) > 24)
				return false;
		return true;
	}

	static boolean runs(EyeVideoView v) {
		// Running means a source exists for the view's identity and is in TransStateRun.
		EyeSourceTrans t = EyeSourceMgr.getInstance().searchSource(v.getIndet(), v);
		return t != null && t.getState() == EyeSourceTrans.TransState.TransStateRun;
	}

	EyePadView pad(String record) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EyePadView.class).putExtra("current", record);
		screen = Robolectric.buildActivity(EyePadView.class, i).setup();
		return (EyePadView) screen.get();
	}

	EyeVideoView alarm(String record, int channel) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class).putExtra("recordName", record)
				.putExtra("channel", channel);
		screen = Robolectric.buildActivity(AlarmActivity.class, i).setup();
		return ((AlarmActivity) screen.get()).mVideoView;
	}

	String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void padPlaysEachChannelOfTheDevice() throws Exception {
		store("cam1", "127.0.0.1", dvr.port(), "123");
		EyePadView pad = pad("cam1");
		for (int i = 0; i < 4; i++) {
			EyeVideoView v = pad.mViews[i];
			int ch = i + 1;
			// View i shows channel i+1, with the label "cam1-CH" plus that number.
			await(() -> runs(v) && shows(v, ch) && v.getTextString().equals("cam1-CH" + ch));
		}
		assertTrue(pad.mViews[0].getVideoFPS() > 0);
	}

	@Test
	public void ddnsNamePlaysThroughTheAddressLookedUp() throws Exception {
		WebStandIn web = new WebStandIn("k").start();
		try {
			web.names.put("box", "127.0.0.1");
			// The record name is also its host; its first label, box, is looked up through the web
			// service.
			store("box.ddns-a.example", "box.ddns-a.example", dvr.port(), "123");
			// Alarm channel 0 is index-based and is matched against channel 1's colour, since
			// shows() takes channel numbers.
			EyeVideoView v = alarm("box.ddns-a.example", 0);
			await(() -> runs(v) && shows(v, 1));
		} finally {
			web.stop();
		}
	}

	@Test
	public void ptzPressAndReleaseReachTheDevice() throws Exception {
		store("cam1", "127.0.0.1", dvr.port(), "123");
		EyePadView pad = pad("cam1");
		EyeVideoView v = pad.mViews[0];
		await(() -> v.getTextString().equals("cam1-CH1"));
		// Each pair is a button and the text the view must show while that button is held.
		int[][] pressed = { { R.id.pad_left, R.string.IDS_Left }, { R.id.pad_up, R.string.IDS_Up },
				{ R.id.pad_zoom_in, R.string.IDS_ZoomOut }, { R.id.pad_focus_dec, R.string.IDS_FocusIn } };
		for (int[] p : pressed) {
			pad.findViewById(p[0]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			await(() -> v.getTextString().equals(text(p[1])));
			pad.findViewById(p[0]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			await(() -> v.getTextString().equals("cam1-CH1"));
		}
		await(() -> dvr.ptz.size() == 8);
		// Every press sends a code and every release sends 0, giving eight entries for four
		// buttons.
		assertEquals(Arrays.asList(11, 0, 9, 0, 6, 0, 8, 0), dvr.ptz);
	}

	@Test
	public void alarmScreenPlaysItsChannelAndSwitchesToTheThird() throws Exception {
		store("cam1", "127.0.0.1", dvr.port(), "123");
		EyeVideoView v = alarm("cam1", 1);
		await(() -> runs(v) && shows(v, 2) && v.getTextString().equals("cam1-CH2"));
		// Switching to index 2 shows channel 3, and the device logs exactly "switch 2 3".
		v.requestChanSwitch((byte) 2, false, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA);
		await(() -> v.getIndet().getChanIndex() == 2 && v.getTextString().equals("cam1-CH3") && shows(v, 3));
		assertEquals(Arrays.asList("switch 2 3"), dvr.requests);
	}

	@Test
	public void addedChannelStreamsUntilStoppedAndGroupSwitches() throws Exception {
		store("cam1", "127.0.0.1", dvr.port(), "123");
		EyeVideoView v = alarm("cam1", 0);
		await(() -> runs(v));
		List<Integer> ids = new CopyOnWriteArrayList<Integer>();
		EyeSourceMgr.EyeSourceCallBack cb = new EyeSourceMgr.EyeSourceCallBack() {
			public void onUpdateData(EyeFrameData data) { ids.add(data.getChannelId()); }
			public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {}
			public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo) {}
			public void onTalkRespone(boolean bTalk) {}
		};
		EyeSourceMgr.getInstance().requestSource(v.getIndet(), cb, 0, 0, 1, null);
		// The extra callback records the channel id of every frame, so channel 3's frames can be
		// seen arriving.
		v.requestAddChannelStream(new byte[] { 3 }, (byte) 0);
		await(() -> ids.contains(3));
		v.requestStopChannelStream((byte) 3, (byte) 0);
		await(() -> dvr.requests.contains("stop 3 0"));
		// Waits and drains the looper so frames queued before the stop are delivered before ids is
		// cleared.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		ids.clear();
		v.requestChanGroupSwitch(new byte[] { 1 }, new byte[] { 2 });
		await(() -> ids.contains(2));
		ids.clear();
		// After the group switch from 1 to 2, the next frames must all come from channel 2.
		await(() -> ids.size() > 10);
		assertEquals(Arrays.asList(2), ids.stream().distinct().toList());
		EyeSourceMgr.getInstance().removeSource(v.getIndet(), cb);
	}

	@Test
	public void snapshotIsSavedAsJpeg() throws Exception {
		// Marks storage mounted so the snapshot can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File("/sdcard/ImageSave/cam1");
		if (dir.listFiles() != null)
			for (File f : dir.listFiles())
				f.delete();
		store("cam1", "127.0.0.1", dvr.port(), "123");
		EyePadView pad = pad("cam1");
		await(() -> pad.mViews[0].getTextString().equals("cam1-CH1"));
		pad.findViewById(R.id.pad_snapshot).performClick();
		await(() -> pad.mViews[0].getTextString().equals(text(R.string.IDS_FILE)));
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		// The name follows CH1- plus a date-time and ends in .bmp, while the bytes are JPEG.
		assertTrue(saved[0].getName().matches("CH1-\\d{4}(-\\d\\d){5}\\.bmp"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// 0xFFD8 is the JPEG start-of-image marker.
		assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
	}

	@Test
	public void errorsEndInTheirTexts() throws Exception {
		store("bad", "127.0.0.1", dvr.port(), "wrong");
		EyeVideoView v = alarm("bad", 0);
		// A wrong password ends in IDS_CHECK_FAIL. One login after a further 300 ms shows no
		// retry.
		await(() -> v.getTextString().equals(text(R.string.IDS_CHECK_FAIL)));
		Thread.sleep(300);
		assertEquals(1, dvr.logins.size());
		screen.pause().stop().destroy();

		store("cam1", "127.0.0.1", dvr.port(), "123");
		EyeVideoView w = alarm("cam1", 0);
		await(() -> runs(w));
		// Stopping the device during playback must end in IDS_ConSerFail with the view no longer
		// running.
		dvr.stop();
		await(() -> w.getTextString().equals(text(R.string.IDS_ConSerFail)) && !w.isRunning());
		screen.pause().stop().destroy();

		// On the device built with 4, every view must run with version 2, and the logins must
		// include 41 and 43.
		DvrStandIn old = new DvrStandIn("admin", "123", 4, "co", "eq", "nm", 4, 2).start();
		try {
			store("cam1", "127.0.0.1", old.port(), "123");
			EyePadView pad = pad("cam1");
			for (EyeVideoView p : pad.mViews)
				await(() -> runs(p) && p.getVersion() == 2);
			assertTrue(old.logins.contains(41) && old.logins.contains(43));
		} finally {
			old.stop();
		}
	}
}
