/*
 * Records the first view of EyePadView to MP4 against DvrStandIn and checks the file. The first
 * test counts frames through its own source callback, starting from the last key frame before
 * record is pressed, then demuxes the file with JCodec to compare codec, size, first frame type
 * and sample count with that count, and reads the .lrtIn info file. The other tests check that
 * pressing record before any picture, or with a plain file where the folder should be, leaves
 * recording off.
 */
package smart.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.video.h264.EyeProtocolParser;
import com.video.h264.GlobalUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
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
public class RecordingTest {
	/**
	 * Shared by the test and its callback: sinceKey counts frames since the newest key frame,
	 * written counts frames seen while saving, sawKey records that any key frame arrived.
	 */
	int sinceKey, written;
	boolean sawKey, saving;

	@Test
	public void padRecordsTheSelectedViewToMp4() throws Exception {
		LiveVideoTest.emptyStore();
		DvrStandIn dvr = new DvrStandIn("admin", "123", 4, "co", "eq", "nm", 5, 1).start();
		LiveVideoTest.store("cam1", "127.0.0.1", dvr.port(), "123");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EyePadView.class).putExtra("current", "cam1");
		ActivityController<EyePadView> screen = Robolectric.buildActivity(EyePadView.class, i).setup();
		EyeVideoView view = screen.get().mViews[0];
		EyeSourceMgr.EyeSourceCallBack counter = new EyeSourceMgr.EyeSourceCallBack() {
			public void onUpdateData(EyeFrameData data) {
				sawKey |= data.isFrameI();
				// A key frame resets the count to 1; key, P, P gives 1, 2, 3.
				sinceKey = data.isFrameI() ? 1 : sinceKey + 1;
				if (saving)
					written++;
			}

			public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {
			}

			public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo) {
			}

			public void onTalkRespone(boolean bTalk) {
			}
		};
		// Waits until the view runs and shows a picture, then adds the counter as a second
		// consumer of the view's source.
		LiveVideoTest.await(() -> LiveVideoTest.runs(view) && view.getBitmap() != null);
		EyeSourceMgr.getInstance().requestSource(view.getIndet(), counter, OWSP_StreamType.OWSP_STREAM_MAIN,
				OWSP_StreamDataType.OWSP_VIDEO_DATA, 1, null);
		LiveVideoTest.await(() -> sawKey && view.getVideoFPS() > 0);

		screen.get().findViewById(R.id.pad_record).performClick();
		// The file is expected to begin at the last key frame, so frames already received since it
		// count as written; with three frames since the key, written starts at 3.
		written = sinceKey;
		saving = true;
		String path = Arrays.stream(GlobalUtil.luxiangFile).filter(f -> !f.isEmpty()).findFirst().get();
		assertTrue(path, path.matches("/sdcard/VideoSave/cam1/CH1-[-0-9]+\\.mp4"));
		assertEquals("cam1-CH1-Recording", view.getTextString());
		long end = System.currentTimeMillis() + 2000;
		// await on a time condition gives about two seconds of recording.
		LiveVideoTest.await(() -> System.currentTimeMillis() > end);
		screen.get().findViewById(R.id.pad_record).performClick();
		saving = false;
		assertFalse(Arrays.asList(GlobalUtil.luxiangFile).contains(path));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.luxiangend), view.getTextString());

		DemuxerTrack track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path))).getVideoTrack();
		assertEquals(Codec.H264, track.getMeta().getCodec());
		assertEquals(DvrStandIn.WIDTH, track.getMeta().getVideoCodecMeta().getSize().getWidth());
		assertEquals(DvrStandIn.HEIGHT, track.getMeta().getVideoCodecMeta().getSize().getHeight());
		assertEquals(Packet.FrameType.KEY, track.nextFrame().getFrameType());
		int samples = 1;
		while (track.nextFrame() != null)
			samples++;
		// More than 25 frames, one second at the device's 25 per second, shows frames kept coming,
		// and the file must hold exactly the frames counted.
		assertTrue(written > 25);
		assertEquals(written, samples);
		String name = new File(path).getName().replace(".mp4", ".lrtIn");
		String info = new String(Files.readAllBytes(new File("/sdcard/VideoInfo/" + name).toPath()));
		assertTrue(info, info.matches("[1-9][0-9]*\\|0\\|0\\|0\\|0\\|91200"));
		screen.pause().stop().destroy();
		dvr.stop();
	}

	@Test
	public void recordBeforeTheFirstPictureWaitsForIt() throws Exception {
		LiveVideoTest.emptyStore();
		DvrStandIn dvr = new DvrStandIn("admin", "123", 1, "co", "eq", "nm", 5, 1);
		// The two-second login delay keeps the view running with no picture when record is
		// pressed.
		dvr.loginDelay = 2000;
		LiveVideoTest.store("cam1", "127.0.0.1", dvr.start().port(), "123");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EyePadView.class).putExtra("current", "cam1");
		ActivityController<EyePadView> screen = Robolectric.buildActivity(EyePadView.class, i).setup();
		EyeVideoView view = screen.get().mViews[0];
		assertTrue(view.isRunning() && view.getBitmap() == null);
		// Pressed before the first picture, record does not start and the toggle is turned back
		// off; after the picture it starts.
		screen.get().findViewById(R.id.pad_record).performClick();
		assertFalse(view.isSavingVideo());
		assertFalse(((ToggleButton) screen.get().findViewById(R.id.pad_record)).isChecked());
		LiveVideoTest.await(() -> view.getBitmap() != null);
		screen.get().findViewById(R.id.pad_record).performClick();
		assertTrue(view.isSavingVideo());
		screen.pause().stop().destroy();
		dvr.stop();
	}

	@Test
	public void aRecordFolderThatCannotBeMadeLeavesRecordOff() throws Exception {
		LiveVideoTest.emptyStore();
		DvrStandIn dvr = new DvrStandIn("admin", "123", 1, "co", "eq", "nm", 5, 1).start();
		LiveVideoTest.store("nofolder", "127.0.0.1", dvr.port(), "123");
		// A plain file at the camera's folder path makes creating the record folder fail.
		new File("/sdcard/VideoSave").mkdirs();
		File blocker = new File("/sdcard/VideoSave/nofolder");
		blocker.createNewFile();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EyePadView.class).putExtra("current", "nofolder");
		ActivityController<EyePadView> screen = Robolectric.buildActivity(EyePadView.class, i).setup();
		EyeVideoView view = screen.get().mViews[0];
		LiveVideoTest.await(() -> view.getBitmap() != null);
		ToggleButton record = (ToggleButton) screen.get().findViewById(R.id.pad_record);
		record.performClick();
		record.performClick();
		assertFalse(view.isSavingVideo() || record.isChecked());
		// A failed start must not leave a null entry in luxiangFile.
		assertFalse(Arrays.asList(GlobalUtil.luxiangFile).contains(null));
		screen.pause().stop().destroy();
		dvr.stop();
		blocker.delete();
	}
}
