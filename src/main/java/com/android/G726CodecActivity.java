/*
 * Runs an audio loopback on a background thread: each pass reads 160 samples of 8 kHz mono 16-bit
 * microphone audio, quarters their amplitude, passes them through the codec's encode and then
 * decode into the same buffer, and writes the result to an AudioTrack. onCreate sets the shared
 * volatile running flag before starting the thread, and onDestroy clears it, which ends the loop
 * so the worker thread itself stops and releases the recorder and the track.
 */
package com.android;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

public class G726CodecActivity extends Activity {
	Button btn_codec;
	final String TAG = "G726CodecActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		running = true;
		new Thread(test).start();
	}
	/**
	 * Volatile so that the false written by onDestroy on the UI thread is seen by the worker
	 * loop's next check.
	 */
	public volatile boolean running = false;
	Runnable test = new Runnable() {

		@Override
		public void run() {
			final int SAMPLE_RATE = 8000;
			int CHANNEL_CFG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int PCM_FORMAT=AudioFormat.ENCODING_PCM_16BIT;
			int audioBufSizeIn = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CFG, PCM_FORMAT);
			Log.e(TAG,"min buffer size:"+audioBufSizeIn);
			AudioRecord record = new AudioRecord(
					MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_DEFAULT, PCM_FORMAT, audioBufSizeIn * 10);
			record.startRecording();

			int maxjitter = AudioTrack.getMinBufferSize(SAMPLE_RATE,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT, maxjitter*10,AudioTrack.MODE_STREAM);
			track.play();

			final int FRAME_COUNT = 320;
			byte[] baOutG726 = new byte[FRAME_COUNT / 4];
			// 160 shorts (320 bytes) is 20 ms of audio at 8000 samples per second, and the 80-byte
			// array above receives one encoded block of it.
			short[] bytes_pkg = new short[FRAME_COUNT/2];
			g726Codec codec=new g726Codec();
			while (running) {
				int num = record.read(bytes_pkg, 0,160);
				Log.e(TAG,"num:"+num);
				calc1(bytes_pkg,0,160);
				if (num < 0) {
					Log.e(TAG,"Bad ");
					continue;
				}
				int iRet=codec.encode(bytes_pkg, baOutG726);
				Log.e(TAG,"encode iRet:"+iRet);
				iRet=codec.decode(baOutG726, bytes_pkg);
				Log.e(TAG,"decode iRet:"+iRet);
				track.write(bytes_pkg, 0, 160);
			}
			record.stop();
			record.release();
			track.stop();
			track.release();
		}
	};

	// Scales each sample down to a quarter of its amplitude.
	void calc1(short[] lin, int off, int len) {
        for (int k = 0; k < len; k++) {
            // The shift is arithmetic, so the sign is kept: 100 becomes 25, and -7 becomes -2
            // because it rounds toward negative infinity.
            lin[off + k] = (short) (lin[off + k] >> 2);
        }
}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		running = false;
	}
}
