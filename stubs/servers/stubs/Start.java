/*
 * The start: runs the app under Robolectric with the stand-ins up (a 4-channel DVR stored as
 * "demo", the web services on port 80), opens ListActivity, prints what the screen shows and
 * writes target/start.png. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import smart.com.ListActivity;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		new File("/data/data/smart.com").mkdirs();
		new File("/sdcard").mkdirs();
		DvrStandIn dvr = new DvrStandIn("admin", "admin", 4, "company", "equipment", "demo-dvr", 5, 0).start();
		WebStandIn web = null;
		try {
			web = new WebStandIn("RC4_KEY_PLACEHOLDER").start();
		} catch (Exception e) {
			System.out.println("web stand-in not started: " + e);
		}
		EyeDeviceManager manager = EyeDeviceManager.getInstance();
		EyeDeviceInfo demo = manager.getDeviceInfo("demo");
		if (demo == null)
			demo = manager.createDeviceInfo("demo");
		demo.setHost("127.0.0.1");
		demo.setPort(dvr.port());
		demo.setUser("admin");
		demo.setPassword("admin");
		demo.setChanTotal((byte) 4);
		manager.saveStore("demo");

		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("ListActivity shows:");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
		dvr.stop();
		if (web != null)
			web.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
