/*
 * Tests alarm on/off from InfoActivity against a DvrStandIn device and a WebStandIn service, plus
 * the MessageActivity alarm queue. Opening an alarm fetches the device identity from the DVR when
 * the record has none, stores it with the alarm flag, and registers with the web service. Closing
 * pushes an unregistration; the web answer decides which toast appears and whether the radio
 * button reverts. up() empties the record store, sets the phone id "phone1" and starts both
 * servers. down() stops them, drains the main looper and restores the GlobalUtil statics these
 * flows change.
 */
package smart.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

import java.util.Arrays;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.DvrStandIn;
import stubs.WebStandIn;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * INFO is the identity expected from a DVR built with company, equipment and hall. CLOSE is
	 * the push expected when phone1 unregisters.
	 */
	static final String INFO = "company|equipment|hall", CLOSE = "company|equipment|Smart/phone1|0";
	DvrStandIn dvr;
	WebStandIn web;
	/**
	 * Captured at construction so down() can put GlobalUtil.viewNumber back after each test.
	 */
	int views = GlobalUtil.viewNumber;

	@Before
	public void up() throws Exception {
		LiveVideoTest.emptyStore();
		GlobalUtil.OVSIAlarmConfig = true;
		// The phone id "phone1" appears as "Smart/phone1" in the registration keys asserted below.
		RuntimeEnvironment.getApplication().getSharedPreferences("sharefile", 0).edit().clear()
				.putString(EditorKey.PREF_DEVICE_ID, "phone1").commit();
		dvr = new DvrStandIn("admin", "pw", 4, "company", "equipment", "hall", 5, 0).start();
		web = new WebStandIn("RC4_KEY_PLACEHOLDER").start();
	}

	@After
	public void down() throws Exception {
		dvr.stop();
		web.stop();
		// Sleeps in the update clause, so the main looper is idled ten times, 20 ms apart. This
		// lets late callbacks from background work run before the statics are reset.
		for (int i = 0; i < 10; i++, Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		GlobalUtil.OVSIAlarmConfig = false;
		GlobalUtil.viewNumber = views;
		GlobalUtil.date = "";
		GlobalUtil.list = null;
	}

	/**
	 * Saves record "cam1" pointing at the DVR server, with the given identity string and alarm
	 * flag.
	 */
	void record(String deviceInfo, int alarm) {
		EyeDeviceManager m = EyeDeviceManager.getInstance();
		EyeDeviceInfo i = m.createDeviceInfo("cam1");
		i.setHost("127.0.0.1");
		i.setPort(dvr.port());
		i.setUser("admin");
		i.setPassword("pw");
		i.setChanTotal((byte) 4);
		i.setVersion(1);
		i.setDeviceInfo(deviceInfo);
		i.setAlarmOpen(alarm);
		m.saveStore("cam1");
	}

	/**
	 * Reloads from storage so assertions see persisted values, not only what is in memory.
	 */
	EyeDeviceInfo stored() {
		EyeDeviceManager.getInstance().loadStoreAll();
		return EyeDeviceManager.getInstance().getDeviceInfo("cam1");
	}

	InfoActivity info() {
		return Robolectric.buildActivity(InfoActivity.class, new Intent().putExtra("current", "cam1")).setup().get();
	}

	/**
	 * Idles the main looper every 20 ms for up to 20 s until the latest toast matches. On timeout,
	 * the assertEquals reports the actual text.
	 */
	void toast(int text) throws Exception {
		String want = RuntimeEnvironment.getApplication().getString(text);
		for (long end = System.currentTimeMillis() + 20000; !want.equals(ShadowToast.getTextOfLatestToast())
				&& System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(want, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openFetchesTheDeviceIdentityThenRegisters() throws Exception {
		// An empty identity makes the open flow ask the DVR for it before registering.
		record("", 0);
		info().rgOpen.performClick();
		toast(R.string.enalasucc);
		assertEquals("company|equipment|cam1|Smart/phone1|3|0|1", web.registrations.get("company|equipment|Smart/phone1"));
		assertEquals(INFO, stored().getDeviceInfo());
		assertEquals(1, stored().getAlarmOpen());
	}

	@Test
	public void oldFirmwareIsAskedAgainWithTheOldLogin() throws Exception {
		dvr.stop();
		dvr = new DvrStandIn("admin", "pw", 4, "company", "equipment", "hall", 4, 0).start();
		record("", 0);
		info().rgOpen.performClick();
		toast(R.string.enalasucc);
		// This DVR server takes two logins, recorded as 41 then 43, and the retry shows no extra
		// toast.
		assertEquals(Arrays.asList(41, 43), dvr.logins);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void closeUnregistersAndRefusalsPutTheRadioBack() throws Exception {
		record(INFO, 1);
		// Pre-registering gives the close flow an entry to remove.
		web.registrations.put("company|equipment|Smart/phone1", "open");
		InfoActivity a = info();
		a.rgClose.performClick();
		toast(R.string.offalasucc);
		assertEquals(CLOSE, web.pushes.get(0));
		assertTrue(web.registrations.isEmpty());
		assertEquals(0, stored().getAlarmOpen());

		// forcedAnswer overrides the web reply. "3" on open fails and the radio falls back to
		// close. "1" shows hasadd but still leaves the alarm open and stored as 1. "5" on close
		// fails and the radio stays on open.
		web.forcedAnswer = "3";
		a.rgOpen.performClick();
		toast(R.string.enalafail);
		assertTrue(a.rgClose.isChecked());
		web.forcedAnswer = "1";
		a.rgOpen.performClick();
		toast(R.string.hasadd);
		assertTrue(a.rgOpen.isChecked());
		assertEquals(1, stored().getAlarmOpen());
		web.forcedAnswer = "5";
		a.rgClose.performClick();
		toast(R.string.offalafail);
		assertTrue(a.rgOpen.isChecked());
	}

	@Test
	public void editingThePortOfAnOpenAlarmUnregistersIt() throws Exception {
		record(INFO, 0);
		InfoActivity a = info();
		a.rgOpen.performClick();
		// This edit click comes before the success toast and does start Settings. The second
		// click, after the alarm is open, is refused with alarm_modiffail and starts nothing.
		a.findViewById(R.id.blog_myinfo_btnEdit).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		toast(R.string.enalasucc);
		a.findViewById(R.id.blog_myinfo_btnEdit).performClick();
		toast(R.string.alarm_modiffail);
		assertNull(shadowOf(a).getNextStartedActivity());

		// Reuses the edit Intent captured before the alarm opened, then saves a different port.
		Settings s = Robolectric.buildActivity(Settings.class, edit).setup().get();
		((EditText) s.findViewById(R.id.set_port)).setText("" + (dvr.port() + 1));
		s.findViewById(R.id.save_dele).performClick();
		Intent back = shadowOf(s).getResultIntent();
		assertTrue(back.getBooleanExtra("modify", false));
		// A result carrying modify=true makes InfoActivity unregister. That gives a second push,
		// an empty registry and a stored alarm flag of 0.
		shadowOf(a).receiveResult(edit, shadowOf(s).getResultCode(), back);
		toast(R.string.offalasucc);
		assertEquals(CLOSE, web.pushes.get(1));
		assertTrue(web.registrations.isEmpty());
		assertEquals(dvr.port() + 1, stored().getPort());
		assertEquals(0, stored().getAlarmOpen());
	}

	@Test
	public void messagesQueueWithALoopingSound() throws Exception {
		// Gives ShadowMediaPlayer the raw alarm resource's media info (duration 1000, preparation
		// delay 0) so the player can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://smart.com/" + R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		MessageActivity m = Robolectric.buildActivity(MessageActivity.class,
				new Intent().putExtra("alarmMessage", new AlarmMessage("motion 1", "cam1", 2))).setup().get();
		// Queued behind "motion 1"; it is shown only after the first message is handled.
		MessageActivity.addMessage(new AlarmMessage("motion 2", "cam2", 3));
		TextView text = m.findViewById(R.id.JBInfo2);
		MediaPlayer sound = m.alarmAudio;
		assertEquals("motion 1", text.getText().toString());
		assertTrue(sound.isPlaying() && sound.isLooping());
		// Back is consumed without finishing, so the alarm has to be answered with one of the
		// buttons.
		assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(m.isFinishing());

		// seeJB opens AlarmActivity for the shown message's record and channel, then advances to
		// the queued message while the sound keeps looping.
		m.findViewById(R.id.seeJB).performClick();
		Intent play = shadowOf(m).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("cam1", play.getStringExtra("recordName"));
		assertEquals(2, play.getIntExtra("channel", 0));
		assertEquals("motion 2", text.getText().toString());
		assertTrue(sound.isPlaying());

		// caneJB releases the player, which reaches END, and finishes the activity.
		m.findViewById(R.id.caneJB).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		assertTrue(m.isFinishing());
	}
}
