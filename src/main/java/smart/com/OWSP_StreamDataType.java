/*
 * Codes for a stream's payload kind: video 0, audio 1, mixed 2.
 */
package smart.com;

class OWSP_StreamDataType{
	static int OWSP_VIDEO_DATA = 0;
	static int OWSP_AUDIO_DATA = 1;
	static int OWSP_MIXED_DATA = 2;
}
