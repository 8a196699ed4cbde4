/*
 * Direction, aperture, focus and zoom commands for a camera, plus Stop.
 */
package smart.com;

public enum EyeRemoteCommand {
	DirectLeft, DirectRight, DirectUp, DirectDown, ApertureInc, ApertureDec, FocusInc, FocusDec, ZoomIn, ZoomOut, Stop
}
