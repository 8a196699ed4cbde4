package smart.com;

import static org.junit.Assert.*;
import static smart.com.LiveVideoTest.await;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordPlayTest {
	DvrStandIn dvr;
	static ActivityController<RecordPlay> screen;

	/**
	 * Each test starts from an empty store and a new device, so records from other tests cannot
	 * leak in.
	 */
	@Before
	public void clean() throws Exception {
		LiveVideoTest.emptyStore();
		dvr = new DvrStandIn("admin", "123", 4, "co", "eq", "nm", 5, 1).start();
		LiveVideoTest.store("cam1", "127.0.0.1", dvr.port(), "123");
	}

	@After
	public void stop() throws Exception {
		dvr.stop();
	}

	static EyeVideoView open(String record, int channel) {
		// Only the date and the minutes are set, so hours and seconds stay zero; the play request
		// is expected as 00:08:00 to 00:09:00 on 2024-05-06.
		RecordFile file = new RecordFile();
		file.channel = (byte) channel;
		file.startTime.m_year = file.endTime.m_year = 2024;
		file.startTime.m_month = file.endTime.m_month = 5;
		file.startTime.m_day = file.endTime.m_day = 6;
		file.startTime.m_minute = 8;
		file.endTime.m_minute = 9;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RecordPlay.class).putExtra("recordName", record)
				.putExtra("fileName", "file1").putExtra("recordFile", file);
		screen = Robolectric.buildActivity(RecordPlay.class, i).setup();
		RecordPlay play = screen.get();
		assertEquals("file1", ((TextView) play.findViewById(R.id.recorename)).getText().toString());
		return (EyeVideoView) play.findViewById(R.id.luxiangPlay);
	}

	@Test
	public void playsTheAskedFileToItsEndAndKeepsThePicture() throws Exception {
		EyeVideoView v = open("cam1", 2);
		Thread.sleep(1500); // the whole file and its end wait for a busy main thread
		await(() -> LiveVideoTest.shows(v, 3));
		String end = v.getContext().getString(R.string.record_play_end);
		await(() -> v.getTextString().equals(end));
		assertFalse(v.isRunning());
		// The file's channel 2 goes on the wire as 3, and 3 is also the channel the picture checks
		// compare against.
		assertEquals(Arrays.asList("play 3 2024-05-06 00:08:00 2024-05-06 00:09:00"), dvr.requests);
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		assertTrue(LiveVideoTest.near(shot.getPixel(v.getWidth() / 2, v.getHeight() / 2), 3));
	}

	@Test
	public void missingChannelOrRecordLeavesTheScreenEmpty() throws Exception {
		// With 2 sent as 3, channel 4 lies past the device's four channels; cam9 is not in the
		// store.
		EyeVideoView pastChannels = open("cam1", 4);
		EyeVideoView notStored = open("cam9", 0);
		Thread.sleep(300);
		assertFalse(pastChannels.isRunning() || notStored.isRunning());
		// No login reaching the device shows that neither screen tried to connect.
		assertTrue(dvr.logins.isEmpty());
	}

	@Test
	public void closingTheScreenStopsThePlayback() throws Exception {
		EyeVideoView v = open("cam1", 2);
		SourceIdent playing = v.getIndet();
		screen.destroy();
		assertFalse(v.isRunning());
		assertFalse(EyeSourceMgr.getInstance().searchSource(playing));
	}
}
