// Stand-in for an MFD (a device), for trying and testing the app on this machine. It announces
// itself on the multicast group with TTL 0, so nothing leaves the machine, and answers the app's
// remote protocol (see GoFreeRemoteProtocol) from its settings, printing what it receives.
//
//   java stubs/mfd/MfdStandIn.java [key=value ...]
//
// Settings and defaults: address=127.0.0.1 port=6633 rtsp=554 name="Helm MFD" model=NSS-12
// caps=0 width=800 height=480 keys=1:101,2:102,9:109 (key:translation) accept=true allowed=1
// (keys a lock allows). Typed lines: lock, unlock, close (closes the connection), quit.
package mfd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MfdStandIn {
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, String> settings = new HashMap<>();
	private ServerSocket server;
	private volatile Socket client;
	private volatile boolean running;

	public MfdStandIn(String... args) {
		for (String kv : ("address=127.0.0.1 port=6633 rtsp=554 model=NSS-12 caps=0 width=800 height=480 "
				+ "keys=1:101,2:102,9:109 accept=true allowed=1").split(" ")) {
			put(kv);
		}
		settings.put("name", "Helm MFD");
		for (String kv : args) {
			put(kv);
		}
	}

	private void put(String kv) {
		int eq = kv.indexOf('=');
		settings.put(kv.substring(0, eq), kv.substring(eq + 1));
	}

	private int setting(String key) {
		return Integer.parseInt(settings.get(key));
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(settings.get("address"), setting("port")));
		running = true;
		thread(this::serve);
		thread(this::announce);
	}

	public void stop() throws IOException {
		running = false;
		server.close();
		hangUp();
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		while (running) {
			try {
				Socket s = server.accept();
				client = s;
				thread(() -> talk(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void log(String line) {
		System.out.println(line);
		received.add(line);
	}

	private void talk(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			for (int type = in.read(); type != -1; type = in.read()) {
				if (type == 'P') {
					log("ping");
					pong(s);
				} else if (type == 'A') {
					log("authenticate");
					send(s, 's', Boolean.parseBoolean(settings.get("accept")) ? 1 : 0);
				} else if (type == 'K') {
					log("key " + in.readInt() + " " + in.readInt());
				} else if (type == 'T') {
					log("touch " + in.readInt() + " " + in.readInt() + " type " + in.readInt() + " taps " + in.readInt());
				}
			}
		} catch (IOException e) {
			// the connection ended
		}
	}

	private void pong(Socket s) throws IOException {
		String[] keys = settings.get("keys").split(",");
		synchronized (this) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeByte('p');
			out.writeUTF(settings.get("name"));
			out.writeUTF(settings.get("model"));
			out.writeInt(setting("caps"));
			out.writeInt(setting("width"));
			out.writeInt(setting("height"));
			out.writeInt(keys.length);
			for (String key : keys) {
				String[] kt = key.split(":");
				out.writeInt(Integer.parseInt(kt[0]));
				out.writeInt(Integer.parseInt(kt[1]));
			}
			out.flush();
		}
	}

	private synchronized void send(Socket s, int type, int flag, int... values) throws IOException {
		if (s == null) {
			System.out.println("no app is connected");
			return;
		}
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeByte(type);
		out.writeBoolean(flag != 0);
		if (type == 'l') {
			out.writeInt(values.length);
			for (int v : values) {
				out.writeInt(v);
			}
		}
		out.flush();
	}

	/** Sends a lock that allows the keys in the setting "allowed". */
	public void lock() throws IOException {
		String[] allowed = settings.get("allowed").split(",");
		int[] keys = new int[allowed.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = Integer.parseInt(allowed[i]);
		}
		send(client, 'l', 1, keys);
	}

	public void unlock() throws IOException {
		send(client, 'l', 0);
	}

	/** Closes the connection to the app. */
	public void hangUp() throws IOException {
		if (client != null) {
			client.close();
		}
	}

	private void announce() {
		String json = "{\"IP\":\"" + settings.get("address") + "\",\"Model\":\"" + settings.get("model")
				+ "\",\"Name\":\"" + settings.get("name").replace("\"", "\\\"") + "\",\"Services\":["
				+ "{\"Service\":\"rtsp\",\"Port\":" + setting("rtsp") + "},"
				+ "{\"Service\":\"ixretra-mfd-rp\",\"Port\":" + setting("port") + "}]}";
		while (running) {
			try {
				announce(json);
				Thread.sleep(1000);
			} catch (IOException | InterruptedException e) {
				System.out.println("announce failed: " + e);
				return;
			}
		}
	}

	/** Sends one announcement to 239.2.1.1:2052, with TTL 0 so that it stays on this machine. */
	public static void announce(String json) throws IOException {
		try (MulticastSocket socket = new MulticastSocket()) {
			socket.setTimeToLive(0);
			byte[] data = json.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.2.1.1"), 2052));
		}
	}

	public static void main(String[] args) throws Exception {
		MfdStandIn mfd = new MfdStandIn(args);
		mfd.start();
		System.out.println("MFD stand-in " + mfd.settings + ": type lock, unlock, close or quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.equals("quit")) {
				mfd.stop();
				return;
			} else if (line.equals("lock")) {
				mfd.lock();
			} else if (line.equals("unlock")) {
				mfd.unlock();
			} else if (line.equals("close")) {
				mfd.hangUp();
			}
		}
		// no input to read: serve until the process is ended
		Thread.currentThread().join();
	}
}
