/*
 * Robolectric test of MoreActivity with native graphics, so views really render to bitmaps. It
 * checks that the notice text changes between two draws, and that the back key raises a dialog
 * whose negative button keeps the activity and the process alive while its positive button ends
 * the process.
 */
package smart.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreActivityTest {
	/**
	 * Renders the view at its laid-out size into a fresh ARGB bitmap; a view with zero width or
	 * height would make createBitmap throw.
	 */
	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Sends only a key-down for back and returns the dialog Robolectric saw shown last, so each
	 * call sees the newest dialog.
	 */
	private static AlertDialog back(MoreActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void noticeScrollsAndBackAsksBeforeEndingTheProcess() {
		MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
		View notice = activity.findViewById(R.id.TextViewNotice);
		Bitmap before = draw(notice);
		// Two draws one right after the other differ, which shows the notice moves with no input.
		assertFalse(before.sameAs(draw(notice)));

		AlertDialog dialog = back(activity);
		assertEquals(activity.getString(R.string.IDS_Btn_OK), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The looper is idled so the dismissal posted by the click runs before the checks.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		back(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
