/*
 * Holds no state, and its Clear method has an empty body.
 */
package syririo.mp4;

public class H264HeaderParser {
	public void Clear() {
	}
}
