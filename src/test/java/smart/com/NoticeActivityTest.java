/*
 * Checks the two buttons of NoticeActivity: seeJB starts ServerSetting and finishes the notice,
 * while caneJB only finishes it.
 */
package smart.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
	@Test
	public void okOpensServerSettingAndOtherOnlyCloses() {
		Activity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		notice.findViewById(R.id.seeJB).performClick();
		Intent next = shadowOf(notice).getNextStartedActivity();
		assertEquals(ServerSetting.class.getName(), next.getComponent().getClassName());
		assertTrue(notice.isFinishing());

		// A fresh activity is built because the first one is already finishing.
		notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		notice.findViewById(R.id.caneJB).performClick();
		// A null next intent means nothing was started.
		assertNull(shadowOf(notice).getNextStartedActivity());
		assertTrue(notice.isFinishing());
	}
}
