/*
 * Drives the TSee server login screen against a TSeeServer that knows one user, ann with pw1. Each
 * test fills the four fields, presses save and reads the toast that follows. A good login finishes
 * the screen and saves the fields to the "sharefile" preferences, while bad fields, a wrong
 * password or an unknown host only give a toast.
 */
package smart.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.video.h264.GlobalUtil;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import lib.FunclibAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.TSeeServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {
	TSeeServer server = new TSeeServer(Collections.singletonMap("ann", "pw1"));
	ServerSetting screen;

	/**
	 * Each test gets a new FunclibAgent in GlobalUtil before the screen is built; tearDown frees
	 * it and stops the server.
	 */
	@Before
	public void setUp() throws Exception {
		server.start();
		GlobalUtil.TSeeAgent = new FunclibAgent();
		screen = Robolectric.buildActivity(ServerSetting.class).setup().get();
	}

	@After
	public void tearDown() {
		GlobalUtil.TSeeAgent.free();
		server.stop();
	}

	/**
	 * values are server, port, user and password, in the order of ids; fewer than four throws.
	 * Toasts are reset first so the wait ends on this login's toast, not an earlier one.
	 */
	String login(String... values) throws Exception {
		int[] ids = { R.id.set_server, R.id.set_port, R.id.set_username, R.id.set_passworld };
		for (int i = 0; i < 4; i++)
			((EditText) screen.findViewById(ids[i])).setText(values[i]);
		ShadowToast.reset();
		screen.findViewById(R.id.save_dele).performClick();
		return waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/**
	 * Idles the main looper every 20 ms until the condition holds or 5 s pass, then returns the
	 * latest toast text, which is null if none came.
	 */
	String waitFor(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rightUserEndsInDeviceDataAndKeepsFields() throws Exception {
		String port = "" + server.port();
		assertEquals(screen.getString(R.string.IDS_LoginSerSuccess), login("localhost", port, "ann", "pw1"));
		// The screen finishes after the success toast, so the test waits for that before reading
		// the preferences.
		waitFor(screen::isFinishing);
		assertTrue(screen.isFinishing());
		SharedPreferences prefs = screen.getSharedPreferences("sharefile", 0);
		assertEquals("localhost", prefs.getString(EditorKey.TSEESERVERIP, null));
		assertEquals(port, prefs.getString(EditorKey.TSEESERVERPORT, null));
		assertEquals("ann", prefs.getString(EditorKey.TSEEUSERNAME, null));
		assertEquals("pw1", prefs.getString(EditorKey.TSEEPASSWORD, null));
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		assertEquals(screen.getString(R.string.login_server_fail), login("127.0.0.1", "" + server.port(), "ann", "bad"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void fieldChecks() throws Exception {
		String port = screen.getString(R.string.server_port_err), user = screen.getString(R.string.user_null);
		assertEquals(screen.getString(R.string.server_ip_err), login("", "80", "ann", "pw1"));
		assertEquals(port, login("localhost", "", "ann", "pw1"));
		assertEquals(user, login("localhost", "80", "", "pw1"));
		assertEquals(user, login("localhost", "80", "ann", ""));
		EditText portEdit = screen.findViewById(R.id.set_port);
		// An over-long port is cut as it is typed: 70000 ends as 7000.
		portEdit.setText("70000");
		assertEquals("7000", portEdit.getText().toString());
	}

	@Test
	public void unknownHostFailsAtOnce() throws Exception {
		long start = System.currentTimeMillis();
		// The reserved .invalid domain never resolves, so the failure must arrive before waitFor's
		// five-second limit.
		assertEquals(screen.getString(R.string.login_server_fail), login("nohost.invalid", "80", "ann", "pw1"));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
