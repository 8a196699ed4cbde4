/*
 * Stand-in for the TSee login library (lib.FunclibAgent): not the maker's library, a small
 * replacement written from the app's calls.
 */
package lib;

import android.content.Context;

public class FunclibAgent {
	public interface MsgRspCallBack {
		int msgRspCallBack(int type, byte[] buf, int length);
	}

	public static class MyUtil {
		public static int ip2Int(String ip) {
			return 0;
		}

		public static int HTONL(short port) {
			return 0;
		}
	}

	public void setContext(Context context) {
	}

	public void init() {
	}

	public void addCallback(MsgRspCallBack callback) {
	}

	public void removeCallback(MsgRspCallBack callback) {
	}

	public void login(String user, String pass, int ip, int port) {
	}

	public void logout() {
	}

	public void free() {
	}

	public int getStat() {
		return -1;
	}

	public void setCancel(boolean cancel) {
	}
}
