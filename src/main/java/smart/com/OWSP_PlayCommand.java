/*
 * Playback control codes numbered 1 to 4: start, pause, resume, stop.
 */
package smart.com;

class OWSP_PlayCommand {
    static final int  PlayCommandStart = 1;
	static final int  PlayCommandPause = 2;
	static final int  PlayCommandResume = 3;
	static final int  PlayCommandStop = 4;
}
