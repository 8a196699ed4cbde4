/*
 * Stand-in for a DVR (a device): a small TCP server on loopback that speaks the OWSP wire as the
 * app's callers use it. It answers the login with the version, the login result and the device
 * information. Not the maker's firmware; written from the app's calls.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DvrStandIn {
	static final int VERSION_ANSWER = 40, LOGIN = 41, LOGIN_ANSWER = 42, LOGIN_OLD = 43, DEVICE_INFO = 70;

	public final String user, password, company, equipment, name;
	public final int channels, versionMajor, versionMinor;
	/** The login TLV types received, in order (41 new, 43 old). */
	public final List<Integer> logins = new CopyOnWriteArrayList<Integer>();
	private ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

	public DvrStandIn(String user, String password, int channels, String company, String equipment, String name,
			int versionMajor, int versionMinor) {
		this.user = user;
		this.password = password;
		this.channels = channels;
		this.company = company;
		this.equipment = equipment;
		this.name = name;
		this.versionMajor = versionMajor;
		this.versionMinor = versionMinor;
	}

	public DvrStandIn start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					clients.add(s);
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		for (Socket s : clients)
			s.close();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int length = in.readInt();
				in.readInt();
				byte[] body = new byte[length - 4];
				in.readFully(body);
				for (int at = 0; at + 4 <= body.length;) {
					int type = u16(body, at), len = u16(body, at + 2);
					if (!onTlv(type, body, at + 4, len, out))
						return;
					at += 4 + len;
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		} finally {
			clients.remove(s);
		}
	}

	/** Handles one TLV from the app; false closes the connection. */
	protected boolean onTlv(int type, byte[] b, int at, int len, OutputStream out) throws IOException {
		if (type != LOGIN && type != LOGIN_OLD)
			return true;
		logins.add(type);
		byte[] version = new byte[4];
		put16(version, 0, versionMajor);
		put16(version, 2, versionMinor);
		boolean old = versionMajor * 10 + versionMinor < 50;
		if (type == LOGIN && old) {
			send(out, VERSION_ANSWER, version);
			return false;
		}
		boolean ok = string(b, at, 32).equals(user) && string(b, at + 32, 16).equals(password);
		byte[] answer = new byte[4];
		put16(answer, 0, ok ? 1 : 2);
		if (!ok) {
			send(out, VERSION_ANSWER, version, LOGIN_ANSWER, answer);
			return false;
		}
		byte[] info = new byte[68];
		putString(info, 0, company, 16);
		putString(info, 16, equipment, 16);
		putString(info, 32, name, 32);
		info[64] = (byte) channels;
		send(out, VERSION_ANSWER, version, LOGIN_ANSWER, answer, DEVICE_INFO, info);
		return true;
	}

	/** Writes one packet: length big-endian, sequence little-endian, then the TLVs. */
	protected synchronized void send(OutputStream out, Object... tlvs) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < tlvs.length; i += 2) {
			byte[] v = (byte[]) tlvs[i + 1];
			byte[] h = new byte[4];
			put16(h, 0, (Integer) tlvs[i]);
			put16(h, 2, v.length);
			body.write(h);
			body.write(v);
		}
		int length = 4 + body.size();
		byte[] head = { (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length, 1, 0, 0, 0 };
		out.write(head);
		body.writeTo(out);
		out.flush();
	}

	static int u16(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
	}

	static void put16(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	static String string(byte[] b, int at, int max) {
		int end = at;
		while (end < at + max && b[end] != 0)
			end++;
		return new String(b, at, end - at);
	}

	static void putString(byte[] b, int at, String s, int max) {
		byte[] v = s.getBytes();
		System.arraycopy(v, 0, b, at, Math.min(v.length, max - 1));
	}
}
