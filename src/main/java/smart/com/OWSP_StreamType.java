/*
 * Codes for main, sub and on-demand streams, with 3 marking setting mode.
 */
package smart.com;

class OWSP_StreamType{
	static int OWSP_STREAM_MAIN = 0;
	static int OWSP_STREAM_SUB = 1;
	static int OWSP_STREAM_VOD = 2;
	static int OWSP_MODE_SETTING = 3;
}
