/*
 * String constants used as keys. The string values, not the constant names, are what identify each
 * key, so changing a value changes the key itself.
 */
package smart.com;

public class EditorKey {
	public static final String CONFIPTZ = "confi_ptz";
	public static final String CONFIVIEWNAMBER = "confi_view_number";
	public static final String CONFIVIDEOSIZE = "confi_video_size";
	public static final String CONFIVIDEOTIME = "confi_video_time";
	public static final String PREF_DEVICE_ID = "pref_device_id";
	public static final String TSEESERVERIP = "tsee_server_ip";
	public static final String TSEESERVERPORT = "tsee_server_port";
	public static final String TSEEUSERNAME = "tsee_user_name";
	public static final String TSEEPASSWORD = "tsee_password";
	public static final String TSEEREMEMBER = "tsee_remember";
}
