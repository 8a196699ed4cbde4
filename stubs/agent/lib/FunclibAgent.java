/*
 * Stand-in for the TSee login library (lib.FunclibAgent): not the maker's library, a small
 * replacement written from the app's calls.
 *
 * Wire format (both ways): int type, int length, then length bytes (big-endian ints).
 * The login request is type 8192 with the user and the password as two writeUTF strings;
 * the server answers 8193 (login ok), 8194 (login failed) or 8195 (device data).
 */
package lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FunclibAgent {
	private static final int LOGIN_REQUEST = 8192;
	private static final int LOGIN_OK = 8193;

	public interface MsgRspCallBack {
		int msgRspCallBack(int type, byte[] buf, int length);
	}

	public static class MyUtil {
		/** "a.b.c.d" to an int holding a in its lowest byte, as an in_addr read on a little-endian host. */
		public static int ip2Int(String ip) {
			String[] parts = ip.split("\\.");
			int value = 0;
			for (int i = 0; i < 4; i++) {
				value |= (Integer.parseInt(parts[i]) & 0xff) << (8 * i);
			}
			return value;
		}

		/** The port's 16 bits, unsigned, in network byte order as a little-endian host holds them. */
		public static int HTONL(short port) {
			return Integer.reverseBytes(port & 0xffff);
		}
	}

	private final List<MsgRspCallBack> callbacks = new CopyOnWriteArrayList<MsgRspCallBack>();
	private Context context;
	private volatile Socket socket;
	private volatile boolean loggedIn;
	private volatile boolean cancel;

	public void setContext(Context context) {
		this.context = context;
	}

	public void init() {
		cancel = false;
		loggedIn = false;
	}

	public void addCallback(MsgRspCallBack callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(MsgRspCallBack callback) {
		callbacks.remove(callback);
	}

	public void login(final String user, final String pass, int ip, int port) {
		byte[] address = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
		final int hostPort = Integer.reverseBytes(port) & 0xffff;
		final InetAddress host;
		try {
			host = InetAddress.getByAddress(address);
		} catch (IOException e) {
			return;
		}
		new Thread("FunclibAgent") {
			@Override
			public void run() {
				Socket s = new Socket();
				socket = s;
				try {
					s.connect(new InetSocketAddress(host, hostPort), 30 * 1000);
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					DataOutputStream bodyOut = new DataOutputStream(body);
					bodyOut.writeUTF(user);
					bodyOut.writeUTF(pass);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt(LOGIN_REQUEST);
					out.writeInt(body.size());
					body.writeTo(out);
					out.flush();
					DataInputStream in = new DataInputStream(s.getInputStream());
					while (!cancel) {
						int type = in.readInt();
						byte[] buf = new byte[in.readInt()];
						in.readFully(buf);
						if (type == LOGIN_OK)
							loggedIn = true;
						if (cancel)
							break;
						for (MsgRspCallBack callback : callbacks) {
							callback.msgRspCallBack(type, buf, buf.length);
						}
					}
				} catch (IOException e) {
				} finally {
					loggedIn = false;
					close(s);
				}
			}
		}.start();
	}

	public void logout() {
		loggedIn = false;
		close(socket);
	}

	public void free() {
		logout();
		callbacks.clear();
		context = null;
	}

	public int getStat() {
		return loggedIn ? 0 : -1;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
		if (cancel)
			close(socket);
	}

	private static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
	}
}
