package com.ixretra;

import android.util.Log;

import com.ixretra.MFDMulticastListener.MFDRecord;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to an MFD's remote protocol port over TCP. run() connects, then reads the MFD's messages
 * until running is cleared or the connection ends, and hands each on to the listener on this
 * thread.
 *
 * Wire format: each message is a type byte and then its fields, written with DataOutputStream
 * (ints big-endian, strings as writeUTF).
 * To the MFD:
 *   'P' ping
 *   'A' authenticate
 *   'K' key:   int code, int state (1 pressed, 0 released)
 *   'T' touch: int x, int y, int type (0 down, 1 move, 2 release, 4 cancel), int taps
 * From the MFD:
 *   'p' pong:    UTF name, UTF model, int caps, int width, int height,
 *                int count, then count times (int key, int translation)
 *   's' session: boolean accepted
 *   'l' lock:    boolean locked, int count, then count times int allowed key
 */
public class GoFreeRemoteProtocol implements Runnable {

	/**
	 * Tag passed to Log for connection and send failures.
	 */
	private static final String TAG = "com.ixretra.GoFreeRemoteProtocol";

	/**
	 * All callbacks run on the thread that runs run(), not the caller's. Disconnected comes once
	 * at the end of every run, even when connecting failed and Connected never came.
	 */
	public interface GoFreeRemoteProtocolListener {
		void GoFreeRemoteProtocolConnected(GoFreeRemoteProtocol remote);
		void GoFreeRemoteProtocolDisconnected(GoFreeRemoteProtocol remote);
		void GoFreeRemoteProtocolPong(GoFreeRemoteProtocol remote, PongMessage pong);
		void GoFreeRemoteProtocolSession(GoFreeRemoteProtocol remote, boolean authed);
		void GoFreeRemoteProtocolLock(GoFreeRemoteProtocol remote, LockMessage lock);
	}

	/**
	 * keys and translations are filled in pairs, so the same index in both lists belongs to one
	 * entry.
	 */
	public static class PongMessage {
		public String friendlyName;
		public String modelName;
		public int caps;
		public int widthInPixels;
		public int heightInPixels;
		public List<Integer> keys = new ArrayList<Integer>();
		public List<Integer> translations = new ArrayList<Integer>();
	}

	public static class LockMessage {
		public boolean locked;
		public List<Integer> allowedKeys = new ArrayList<Integer>();
	}

	private static final String[] KEY_TITLES = { null, "Pages", "Menu", "Mark", "Zoom +", "Zoom -", "Win", "Exit", "Enter", "MOB", "Power" };

	// Set before the thread starts, so clearing it before run begins is not lost.
	public volatile boolean running = true;

	private final GoFreeRemoteProtocolListener _listener;
	private final MFDRecord _mfd;
	private DataOutputStream _out;

	public GoFreeRemoteProtocol(GoFreeRemoteProtocolListener listener, MFDRecord mfd) {
		_listener = listener;
		_mfd = mfd;
	}

	public MFDRecord getMFD() {
		return _mfd;
	}

	/**
	 * Codes 1 to 10 have a title. 0, negatives and codes of 11 or more give a plain label, e.g.
	 * "Key 11".
	 */
	public static String titleForKeyCode(int code) {
		if (code > 0 && code < KEY_TITLES.length) {
			return KEY_TITLES[code];
		}
		return "Key " + code;
	}

	public void run() {
		Socket socket = new Socket();
		DataOutputStream out = null;
		try {
			// Connecting waits at most 5 s. A failure lands in the catch below, so Connected is
			// skipped and only Disconnected follows.
			socket.connect(new InetSocketAddress(_mfd.protocolAddress, _mfd.protocolPort), 5000);
			// The read timeout lets the loop see a cleared running flag.
			socket.setSoTimeout(500);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(socket.getOutputStream());
			// Published under the same lock as send(), which other threads call while this loop
			// reads.
			synchronized (this) {
				_out = out;
			}
			_listener.GoFreeRemoteProtocolConnected(this);
			while (running) {
				int type;
				try {
					// read() gives the next byte as 0 to 255, or -1 at the end of the stream.
					type = in.read();
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (type == 'p') {
					PongMessage pong = new PongMessage();
					pong.friendlyName = in.readUTF();
					pong.modelName = in.readUTF();
					pong.caps = in.readInt();
					pong.widthInPixels = in.readInt();
					pong.heightInPixels = in.readInt();
					// A count of zero or less reads no pairs and leaves both lists empty.
					for (int n = in.readInt(); n > 0; n--) {
						pong.keys.add(in.readInt());
						pong.translations.add(in.readInt());
					}
					_listener.GoFreeRemoteProtocolPong(this, pong);
				} else if (type == 's') {
					_listener.GoFreeRemoteProtocolSession(this, in.readBoolean());
				} else if (type == 'l') {
					LockMessage lock = new LockMessage();
					lock.locked = in.readBoolean();
					for (int n = in.readInt(); n > 0; n--) {
						lock.allowedKeys.add(in.readInt());
					}
					_listener.GoFreeRemoteProtocolLock(this, lock);
				} else {
					// -1: the MFD closed the connection; anything else is not this protocol
					break;
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "Connection to " + _mfd.protocolAddress + " ended: " + e);
		}
		synchronized (this) {
			// a newer run of this protocol may have connected meanwhile
			if (_out == out) {
				_out = null;
			}
		}
		try {
			socket.close();
		} catch (IOException e) {
			Log.i(TAG, "Exception closing socket");
		}
		_listener.GoFreeRemoteProtocolDisconnected(this);
	}

	/**
	 * synchronized, so messages sent from several threads go out whole and one after another.
	 * Returns false when no connection is open or the write failed.
	 */
	private synchronized boolean send(int type, int... fields) {
		if (_out == null) {
			return false;
		}
		try {
			_out.writeByte(type);
			for (int field : fields) {
				_out.writeInt(field);
			}
			_out.flush();
			return true;
		} catch (IOException e) {
			Log.i(TAG, "Failed to send: " + e);
			return false;
		}
	}

	public boolean sendPing() {
		return send('P');
	}

	public boolean sendAuthenticate() {
		return send('A');
	}

	/**
	 * Key and touch sends drop send's result, so a failure is only logged.
	 */
	public void sendKeyCode(int code, int state) {
		send('K', code, state);
	}

	/**
	 * type widens to int and taps is unboxed into the int fields, so a null taps throws
	 * NullPointerException.
	 */
	public void sendTouchAtPoint(int x, int y, byte type, Byte taps) {
		send('T', x, y, type, taps);
	}
}
