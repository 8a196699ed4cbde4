/*
 * Opens RemoteConfigP with the record name rec1 and an EyeDeviceInfo, then follows its two
 * entries: each must start the expected page with the same "current" extra, and each page, built
 * from that intent, must show the device's fields.
 */
package smart.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syririo.device.EyeDeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigPTest {
	/**
	 * Clicks an entry and returns the intent it started, failing if the page class or the
	 * passed-on record name differs.
	 */
	private static Intent open(RemoteConfigP activity, int id, Class<?> page) {
		activity.findViewById(id).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(page.getName(), intent.getComponent().getClassName());
		assertEquals("rec1", intent.getStringExtra("current"));
		return intent;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void entriesOpenSystemAndNetworkPagesOfTheDevice() {
		EyeDeviceInfo info = new EyeDeviceInfo("Gate");
		info.setChanTotal((byte) 4);
		info.setHost("10.0.0.5");
		info.setPort(5050);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), RemoteConfigP.class)
				.putExtra("current", "rec1").putExtra("deviceInfo", info);
		RemoteConfigP activity = Robolectric.buildActivity(RemoteConfigP.class, start).setup().get();

		// The system page shows the device name and the channel total as text; the network page
		// shows host and port.
		Intent sys = open(activity, R.id.relativeLayout1, SysRemonteSetP.class);
		SysRemonteSetP system = Robolectric.buildActivity(SysRemonteSetP.class, sys).setup().get();
		assertEquals("Gate", text(system, R.id.sys_name));
		assertEquals("4", text(system, R.id.sys_chantotal));

		Intent net = open(activity, R.id.relativeLayout2, NetWorkPage.class);
		NetWorkPage network = Robolectric.buildActivity(NetWorkPage.class, net).setup().get();
		assertEquals("10.0.0.5", text(network, R.id.net_host));
		assertEquals("5050", text(network, R.id.net_port));
	}
}
