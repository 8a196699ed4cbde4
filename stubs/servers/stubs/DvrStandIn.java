/*
 * Stand-in for a DVR (a device): a small TCP server on loopback that speaks the OWSP wire as the
 * app's callers use it. It answers the login with the version, the login result and the device
 * information, streams each asked channel as H.264 (JCodec's encoder, a plain picture of one colour
 * per channel with a moving bar), answers channel and group switches, adds and stops channel
 * streams, keeps the PTZ codes and the other requests, plays a recorded file as a short run of
 * frames then an end, sends G.726 audio of a 1 kHz tone while asked and counts the talk bytes it gets.
 * A test may have it answer the login late or refuse talk.
 * Not the maker's firmware; written from the app's calls.
 */
package stubs;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DvrStandIn {
	static final int VERSION_ANSWER = 40, LOGIN = 41, LOGIN_ANSWER = 42, LOGIN_OLD = 43, DEVICE_INFO = 70;
	static final int FRAME_INFO = 61, IFRAME = 62, PFRAME = 63, AUDIO_INFO = 64, AUDIO_DATA = 65, STREAM_FORMAT = 66,
			CHANNEL = 72, CHANNEL_ANSWER = 73, CONTROL = 74, GROUP = 75, GROUP_ANSWER = 76, ADD_CHANNEL = 77,
			STOP_CHANNEL = 78, AUDIO = 79, TALK = 80, TALK_ANSWER = 81, TALK_DATA = 82, PLAY = 83, PLAY_END = 84;
	static final int STREAM_VOD = 2;
	public static final int WIDTH = 176, HEIGHT = 144, FPS = 25, GOP = 25, PLAY_FRAMES = 25;
	private static final int[] COLOURS = { 0xc83232, 0x32c832, 0x3232c8, 0xc8c832, 0xc832c8, 0x32c8c8, 0x969696, 0xc87832 };
	private static final Map<Integer, byte[][]> encoded = new HashMap<Integer, byte[][]>();

	public final String user, password, company, equipment, name;
	public final int channels, versionMajor, versionMinor;
	/** The login TLV types received, in order (41 new, 43 old). */
	public final List<Integer> logins = new CopyOnWriteArrayList<Integer>();
	/** The PTZ codes received (OWSP_ACTIONCode), in order. */
	public final List<Integer> ptz = new CopyOnWriteArrayList<Integer>();
	/** The other requests, as text: "switch 1 3", "group 1 2", "add 3", "stop 3 0", "play 2 2024-05-06 07:08:09 ...". */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The G.726 talk bytes received. */
	public final AtomicInteger talkBytes = new AtomicInteger();
	/** Milliseconds the login answer waits. */
	public volatile int loginDelay;
	/** When set, talk requests are refused. */
	public volatile boolean refuseTalk;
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

	/** The picture's colour of a 1-based channel, 0xRRGGBB. */
	public static int colour(int channel) {
		return COLOURS[(channel - 1) % COLOURS.length];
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

	/** One connection: its socket and what it streams. */
	protected class Conn {
		final Socket socket;
		final OutputStream out;
		/** 1-based channels streamed, each with its next frame. */
		final Map<Integer, Integer> video = new ConcurrentHashMap<Integer, Integer>();
		volatile int audio;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Conn c = new Conn(socket);
			while (true) {
				int length = in.readInt();
				in.readInt();
				byte[] body = new byte[length - 4];
				in.readFully(body);
				for (int at = 0; at + 4 <= body.length;) {
					int type = u16(body, at), len = u16(body, at + 2);
					if (!onTlv(type, body, at + 4, len, c))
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
	protected boolean onTlv(int type, byte[] b, int at, int len, Conn c) throws IOException {
		switch (type) {
			case LOGIN:
			case LOGIN_OLD:
				return login(type, b, at, c);
			case CONTROL:
				ptz.add(b[at + 5] & 0xff);
				return true;
			case CHANNEL: {
				int from = b[at], to = b[at + 1];
				requests.add("switch " + from + " " + to);
				boolean ok = to >= 1 && to <= channels;
				if (ok) {
					c.video.remove(from);
					c.video.put(to, 0);
				}
				send(c.out, CHANNEL_ANSWER, new byte[] { (byte) (ok ? 1 : 2), 0, (byte) to, 0 });
				return true;
			}
			case GROUP: {
				int count = b[at];
				StringBuilder text = new StringBuilder("group");
				for (int i = 0; i < count; i++) {
					c.video.remove((int) b[at + 4 + i]);
					text.append(" ").append(b[at + 4 + i]);
				}
				for (int i = 0; i < count; i++) {
					c.video.put((int) b[at + 20 + i], 0);
					text.append(" ").append(b[at + 20 + i]);
				}
				requests.add(text.toString());
				send(c.out, GROUP_ANSWER, new byte[] { 1, 0, 0, 0 });
				return true;
			}
			case ADD_CHANNEL:
				for (int i = 0; i < b[at]; i++) {
					c.video.putIfAbsent((int) b[at + 4 + i], 0);
					requests.add("add " + b[at + 4 + i]);
				}
				return true;
			case STOP_CHANNEL:
				requests.add("stop " + b[at] + " " + b[at + 1]);
				c.video.remove((int) b[at]);
				if (b[at + 1] != 0 && b[at + 1] == c.audio)
					c.audio = 0;
				return true;
			case AUDIO:
				requests.add("audio " + b[at] + (b[at + 1] != 0 ? " on" : " off"));
				c.audio = b[at + 1] != 0 ? b[at] : 0;
				return true;
			case TALK:
				requests.add("talk " + b[at] + (b[at + 1] != 0 ? " on" : " off"));
				if (b[at + 1] != 0)
					send(c.out, TALK_ANSWER, new byte[] { (byte) (refuseTalk ? 2 : 1), 0, 0, 0 });
				return true;
			case TALK_DATA:
				talkBytes.addAndGet(len);
				return true;
			case PLAY: {
				int channel = b[at];
				requests.add("play " + channel + " " + time(b, at + 4) + " " + time(b, at + 16));
				new Thread(() -> play(c, channel)).start();
				return true;
			}
			default:
				return true;
		}
	}

	private boolean login(int type, byte[] b, int at, Conn c) throws IOException {
		logins.add(type);
		try {
			Thread.sleep(loginDelay);
		} catch (InterruptedException e) {
			return false;
		}
		byte[] version = new byte[4];
		put16(version, 0, versionMajor);
		put16(version, 2, versionMinor);
		boolean old = versionMajor * 10 + versionMinor < 50;
		if (type == LOGIN && old) {
			send(c.out, VERSION_ANSWER, version);
			return false;
		}
		boolean ok = string(b, at, 32).equals(user) && string(b, at + 32, 16).equals(password);
		byte[] answer = new byte[4];
		put16(answer, 0, ok ? 1 : 2);
		if (!ok) {
			send(c.out, VERSION_ANSWER, version, LOGIN_ANSWER, answer);
			return false;
		}
		byte[] info = new byte[68];
		putString(info, 0, company, 16);
		putString(info, 16, equipment, 16);
		putString(info, 32, name, 32);
		info[64] = (byte) channels;
		send(c.out, VERSION_ANSWER, version, LOGIN_ANSWER, answer, DEVICE_INFO, info);
		if (type == LOGIN && b[at + 52] == STREAM_VOD)
			return true;
		if (type == LOGIN_OLD)
			c.video.put(b[at + 52] + 1, 0);
		else
			for (int i = 0; i < b[at + 54]; i++)
				c.video.put((int) b[at + 56 + i], 0);
		new Thread(() -> stream(c)).start();
		return true;
	}

	private void stream(Conn c) {
		try {
			send(c.out, STREAM_FORMAT, format());
			while (!c.socket.isClosed()) {
				for (Map.Entry<Integer, Integer> e : c.video.entrySet())
					if (e.getKey() >= 1 && e.getKey() <= channels && c.video.replace(e.getKey(), e.getValue(), e.getValue() + 1))
						sendFrame(c.out, e.getKey(), e.getValue());
				if (c.audio != 0)
					send(c.out, AUDIO_INFO, new byte[] { (byte) c.audio, 0, 0, 0, 0, 0, 0, 0 }, AUDIO_DATA, tone());
				Thread.sleep(1000 / FPS);
			}
		} catch (IOException | InterruptedException e) {
			// the connection ended
		}
	}

	private void play(Conn c, int channel) {
		try {
			send(c.out, STREAM_FORMAT, format());
			for (int i = 0; i < PLAY_FRAMES; i++) {
				sendFrame(c.out, channel, i);
				Thread.sleep(1000 / FPS);
			}
			send(c.out, PLAY_END, new byte[] { 1, 0, 0, 0 });
			c.socket.close();
		} catch (IOException | InterruptedException e) {
			// the connection ended
		}
	}

	private void sendFrame(OutputStream out, int channel, int next) throws IOException {
		byte[] info = new byte[12];
		info[0] = (byte) channel;
		put32(info, 4, next);
		put32(info, 8, next * 1000 / FPS);
		send(out, FRAME_INFO, info, next % GOP == 0 ? IFRAME : PFRAME, frames(channel)[next % GOP]);
	}

	private static byte[] format() {
		byte[] f = new byte[16];
		f[0] = 'H';
		f[1] = '2';
		f[2] = '6';
		f[3] = '4';
		put16(f, 8, WIDTH);
		put16(f, 10, HEIGHT);
		f[12] = FPS;
		f[13] = 24;
		return f;
	}

	/** 40 ms of G.726 at 32 kbit/s: the codes 4,4,4,4,12,12,12,12 repeated decode to a 1 kHz tone. */
	private static byte[] tone() {
		byte[] g726 = new byte[160];
		for (int i = 0; i < g726.length; i++)
			g726[i] = (byte) (i % 4 < 2 ? 0x44 : 0xcc);
		return g726;
	}

	/** One GOP of a channel's picture: its colour, and a white bar that moves across the top. */
	private static synchronized byte[][] frames(int channel) {
		byte[][] gop = encoded.get(channel);
		if (gop != null)
			return gop;
		gop = new byte[GOP][];
		int rgb = colour(channel), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, bl = rgb & 0xff;
		int y = ((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16;
		int u = ((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128;
		int v = ((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128;
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(GOP);
		for (int f = 0; f < GOP; f++) {
			Picture pic = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
			byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
			int bar = f * (WIDTH - 16) / (GOP - 1);
			for (int j = 0; j < HEIGHT; j++)
				for (int i = 0; i < WIDTH; i++)
					py[j * WIDTH + i] = (byte) ((j < 32 && i >= bar && i < bar + 16 ? 235 : y) - 128);
			for (int j = 0; j < HEIGHT / 2; j++)
				for (int i = 0; i < WIDTH / 2; i++) {
					boolean white = j < 16 && i >= bar / 2 && i < bar / 2 + 8;
					pu[j * WIDTH / 2 + i] = (byte) ((white ? 128 : u) - 128);
					pv[j * WIDTH / 2 + i] = (byte) ((white ? 128 : v) - 128);
				}
			ByteBuffer out = encoder.encodeFrame(pic, ByteBuffer.allocate(WIDTH * HEIGHT * 3)).getData();
			gop[f] = new byte[out.remaining()];
			out.get(gop[f]);
		}
		encoded.put(channel, gop);
		return gop;
	}

	/** Writes one packet: length big-endian, sequence little-endian, then the TLVs. */
	protected void send(OutputStream out, Object... tlvs) throws IOException {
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
		synchronized (out) {
			out.write(head);
			body.writeTo(out);
			out.flush();
		}
	}

	private static String time(byte[] b, int at) {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", u16(b, at), b[at + 2], b[at + 3], b[at + 4], b[at + 5], b[at + 6]);
	}

	static int u16(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
	}

	static void put16(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	static void put32(byte[] b, int at, int v) {
		put16(b, at, v);
		put16(b, at + 2, v >> 16);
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
