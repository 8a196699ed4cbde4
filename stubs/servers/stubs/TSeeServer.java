/*
 * Stand-in for the TSee login server (the sign-in service lib.FunclibAgent talks to): a TCP
 * server on 127.0.0.1 with an ephemeral port. It speaks the agent stand-in's wire format:
 * int type, int length, then length bytes. A login request (8192: user and password as two
 * writeUTF strings) found in its table is answered 8193 (login ok) then 8195 (device data);
 * any other is answered 8194 (login failed) and the connection closed.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TSeeServer {
	public static final byte[] DEVICE_DATA = { 1, 2, 3, 4 };

	private final Map<String, String> users;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private ServerSocket server;

	public TSeeServer(Map<String, String> users) {
		this.users = new HashMap<String, String>(users);
	}

	public void start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("TSeeServer") {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket client = server.accept();
						clients.add(client);
						Thread serve = new Thread("TSeeServer client") {
							@Override
							public void run() {
								serve(client);
							}
						};
						serve.setDaemon(true);
						serve.start();
					}
				} catch (IOException e) {
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket client : clients) {
			close(client);
		}
	}

	private void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			int type = in.readInt();
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			DataInputStream fields = new DataInputStream(new ByteArrayInputStream(body));
			String user = type == 8192 ? fields.readUTF() : null;
			String pass = user != null ? fields.readUTF() : null;
			if (user == null || !pass.equals(users.get(user))) {
				send(out, 8194, new byte[0]);
				return;
			}
			send(out, 8193, new byte[0]);
			send(out, 8195, DEVICE_DATA);
			while (in.read() >= 0) {
			}
		} catch (IOException e) {
		} finally {
			clients.remove(client);
			close(client);
		}
	}

	private static void send(DataOutputStream out, int type, byte[] body) throws IOException {
		out.writeInt(type);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
