/*
 * Tests adding, validating, showing, editing, renaming and deleting device records through
 * ListActivity, Settings and InfoActivity, against a DvrStandIn device on a local port. fill()
 * types the form and clicks save. With a fixed channel count Settings finishes at once. Spinner
 * position 0 makes it query the device first, so await() polls until it finishes or shows the
 * zidongshibai failure toast. Results are checked by reloading EyeDeviceManager and by SqlHelper's
 * list. clean() empties the store and the image and video folders the rename test uses before each
 * test.
 */
package smart.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DvrStandIn;
import stubs.WebStandIn;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceRecordsTest {
	DvrStandIn dvr;

	@Before
	public void clean() throws Exception {
		LiveVideoTest.emptyStore();
		// Removes the cam1 and cam9 image and video folders, so the rename checks start with none
		// present.
		for (String d : new String[] { "ImageSave", "VideoSave" })
			for (String r : new String[] { "cam1", "cam9" })
				delete(new File("/sdcard/" + d + "/" + r));
		dvr = new DvrStandIn("admin", "123", 8, "co", "eq", "nm", 5, 1).start();
	}

	@After
	public void stop() throws Exception {
		dvr.stop();
	}

	/**
	 * Recursive delete. listFiles is null for files and missing paths, which ends the recursion.
	 */
	static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in)
				delete(c);
		f.delete();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Settings add(String name, String host, String port, int chans) {
		return add(name, host, port, "123", chans);
	}

	static Settings add(String name, String host, String port, String pass, int chans) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Settings.class);
		// comefrom GlobalUtil.fromList with gengxin false opens Settings the way the list's add
		// button does.
		i.putExtra("comefrom", GlobalUtil.fromList).putExtra("gengxin", false);
		return fill(Robolectric.buildActivity(Settings.class, i).setup().get(), name, host, port, pass, chans);
	}

	/**
	 * chans is a spinner position, not a count: position 2 is stored as 4 channels, and 0 selects
	 * automatic detection.
	 */
	static Settings fill(Settings s, String name, String host, String port, String pass, int chans) {
		((EditText) s.findViewById(R.id.record_name)).setText(name);
		((EditText) s.findViewById(R.id.set_server)).setText(host);
		((EditText) s.findViewById(R.id.set_port)).setText(port);
		((EditText) s.findViewById(R.id.set_username)).setText("admin");
		((EditText) s.findViewById(R.id.set_passworld)).setText(pass);
		((Spinner) s.findViewById(R.id.set_chanCount)).setSelection(chans);
		// Idles so the spinner selection settles. The toast is reset so the next reads see only
		// the toast from this save.
		idle();
		ShadowToast.reset();
		s.findViewById(R.id.save_dele).performClick();
		return s;
	}

	/**
	 * Waits up to 20 s. Returns "saved" if Settings is finishing, otherwise the latest toast text,
	 * which can be null if nothing showed.
	 */
	static String await(Settings s) throws InterruptedException {
		String fail = s.getString(R.string.zidongshibai);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& !s.isFinishing() && !fail.equals(ShadowToast.getTextOfLatestToast());) {
			idle();
			Thread.sleep(20);
		}
		return s.isFinishing() ? "saved" : ShadowToast.getTextOfLatestToast();
	}

	static String[] listed(ListActivity list) {
		ListView v = (ListView) list.findViewById(R.id.device_list);
		String[] names = new String[v.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = (String) v.getItemAtPosition(i);
		return names;
	}

	static EyeDeviceInfo stored(String name) {
		EyeDeviceManager.getInstance().loadStoreAll();
		return EyeDeviceManager.getInstance().getDeviceInfo(name);
	}

	@Test
	public void addWithChosenChannelsIsStoredAndListed() throws Exception {
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		list.findViewById(R.id.list_add).performClick();
		// The add button starts Settings for a result with comefrom set to fromList.
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(GlobalUtil.fromList, open.getIntExtra("comefrom", 0));
		Settings s = fill(Robolectric.buildActivity(Settings.class, open).setup().get(), "cam1", "127.0.0.1",
				"" + dvr.port(), "123", 2);
		// A fixed channel count saves without contacting the device, so Settings is already
		// finishing.
		assertTrue(s.isFinishing());
		shadowOf(list).receiveResult(open, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertArrayEquals(new String[] { "cam1" }, new SqlHelper().getList());
		EyeDeviceInfo info = stored("cam1");
		assertEquals("127.0.0.1:" + dvr.port() + ":4", info.getHost() + ":" + info.getPort() + ":" + info.getChanTotal());
		assertArrayEquals(new String[] { "cam1" }, listed(list));
		ListView v = (ListView) list.findViewById(R.id.device_list);
		// Clicking an item opens EyePadView with the record name as "current".
		v.performItemClick(v, 0, 0);
		Intent pad = shadowOf(list).getNextStartedActivity();
		assertEquals(EyePadView.class.getName(), pad.getComponent().getClassName());
		assertEquals("cam1", pad.getStringExtra("current"));
	}

	@Test
	public void autoTakesChannelsAndIdentityOrFails() throws Exception {
		// Automatic detection on the 8-channel device stores 8 channels and the identity
		// "co|eq|nm"; a 6-channel device then gives 6.
		assertEquals("saved", await(add("cam2", "127.0.0.1", "" + dvr.port(), 0)));
		assertEquals(8, stored("cam2").getChanTotal());
		assertEquals("co|eq|nm", stored("cam2").getDeviceInfo());
		DvrStandIn six = new DvrStandIn("admin", "123", 6, "co", "eq", "nm", 5, 1).start();
		assertEquals("saved", await(add("cam7", "127.0.0.1", "" + six.port(), 0)));
		assertEquals(6, stored("cam7").getChanTotal());
		six.stop();

		// A device built with 4 instead of 5 takes the logins 41 then 43 and still yields its
		// channel count and identity.
		DvrStandIn old = new DvrStandIn("admin", "123", 4, "c4", "e4", "n4", 4, 2).start();
		assertEquals("saved", await(add("cam3", "127.0.0.1", "" + old.port(), 0)));
		assertEquals(Arrays.asList(41, 43), old.logins);
		assertEquals("4 c4|e4|n4", stored("cam3").getChanTotal() + " " + stored("cam3").getDeviceInfo());
		old.stop();

		// A wrong password fails detection. cam5 points at the port of the device already stopped,
		// so it fails too, and neither record is stored.
		Settings s = add("cam4", "localhost", "" + dvr.port(), "bad", 0);
		String fail = s.getString(R.string.zidongshibai);
		assertEquals(fail, await(s));
		assertEquals(fail, await(add("cam5", "localhost", "" + old.port(), 0)));
		assertNull(stored("cam4"));
		assertNull(stored("cam5"));
	}

	@Test
	public void settingsRefusesBadInput() throws Exception {
		add("cam1", "127.0.0.1", "" + dvr.port(), 2);
		// Each case gives name, host, port and the expected toast's string name. The cases cover
		// an empty name, a '/' or leading '.', an empty server or port, a duplicate name, and a
		// host and port already used by cam1.
		String[][] cases = { { "", "h", "1", "IDS_Error_RecordNameNull" }, { "a/b", "h", "1", "jiluerror" },
				{ ".a", "h", "1", "jiluerror" }, { "a", "", "1", "servernull" }, { "a", "h", "", "portnull" },
				{ "cam1", "h", "1", "jilucfu" }, { "a", "127.0.0.1", "" + dvr.port(), "device_same" } };
		for (String[] c : cases) {
			Settings s = add(c[0], c[1], c[2], 2);
			// Resolves the string id by name so each case can compare the toast text.
			int id = s.getResources().getIdentifier(c[3], "string", "smart.com");
			assertEquals(c[3], s.getString(id), ShadowToast.getTextOfLatestToast());
			assertFalse(s.isFinishing());
		}
		EditText port = (EditText) add("", "", "", 2).findViewById(R.id.set_port);
		// Typing "70000" leaves "7000", so the field refuses the fifth character.
		port.setText("70000");
		assertEquals("7000", port.getText().toString());
		// None of the refused saves added a record.
		assertArrayEquals(new String[] { "cam1" }, new SqlHelper().getList());
	}

	@Test
	public void infoShowsEditsRenamesAndDeletes() throws Exception {
		add("cam1", "127.0.0.1", "" + dvr.port(), 2);
		new File("/sdcard/ImageSave/cam1").mkdirs();
		new File("/sdcard/VideoSave/cam1").mkdirs();
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		ListView v = (ListView) list.findViewById(R.id.device_list);
		// Idling lets the list lay out its rows before getChildAt(0) is used.
		idle();
		v.getChildAt(0).performLongClick();
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, open).setup().get();
		int[] ids = { R.id.blog_myinfo_tvAddress_content, R.id.blog_myinfo_tvAccount_info_content,
				R.id.blog_myinfo_tvFans_count, R.id.usenamelts, R.id.sescratts, R.id.channelcount };
		StringBuilder shown = new StringBuilder();
		for (int id : ids)
			shown.append(((TextView) info.findViewById(id)).getText()).append(' ');
		// The password shows as "***" and spinner position 2 as "4CHs".
		assertEquals("cam1 127.0.0.1 " + dvr.port() + " admin *** 4CHs ", shown.toString());

		info.findViewById(R.id.blog_myinfo_btnEdit).performClick();
		Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
		// Edit opens Settings with comefrom 4 instead of fromList.
		assertEquals(4, edit.getIntExtra("comefrom", 0));
		Settings s = Robolectric.buildActivity(Settings.class, edit).setup().get();
		((EditText) s.findViewById(R.id.record_name)).setText("cam9");
		s.findViewById(R.id.save_dele).performClick();
		assertTrue(s.isFinishing());
		shadowOf(info).receiveResult(edit, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("cam9", ((TextView) info.findViewById(ids[0])).getText().toString());
		assertTrue(new File("/sdcard/ImageSave/cam9").isDirectory() && new File("/sdcard/VideoSave/cam9").isDirectory());
		assertFalse(new File("/sdcard/ImageSave/cam1").exists() || new File("/sdcard/VideoSave/cam1").exists());
		assertEquals(4, stored("cam9").getChanTotal());

		info.findViewById(R.id.blog_myinfo_btndel).performClick();
		// Confirms the delete dialog. Returning that result to the list empties it and removes the
		// stored record.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(info.isFinishing());
		shadowOf(list).receiveResult(open, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals(0, listed(list).length);
		assertNull(stored("cam9"));
	}

	@Test
	public void autoReachesTheDvrThroughDdns() throws Exception {
		// WebStandIn answers name lookups from its names map. Here box1 maps to 127.0.0.1.
		WebStandIn web = new WebStandIn("k").start();
		try {
			web.names.put("box1", "127.0.0.1");
			// The host's first label, box1, is looked up through the web service. The device sees
			// a single login, 41.
			assertEquals("saved", await(add("cam6", "box1.dyndns-one.example", "" + dvr.port(), 0)));
			assertEquals(8, stored("cam6").getChanTotal());
			assertEquals(Arrays.asList(41), dvr.logins);
			// "nobox" has no mapping, so detection fails and nothing is stored.
			Settings s = add("cam7", "nobox", "" + dvr.port(), 0);
			assertEquals(s.getString(R.string.zidongshibai), await(s));
			assertNull(stored("cam7"));
		} finally {
			web.stop();
		}
	}
}
