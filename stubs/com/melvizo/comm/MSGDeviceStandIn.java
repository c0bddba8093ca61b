/*
 * Stand-in for an MSG controller, a device that is not rebuilt here. It lets the project's code run
 * against something: it answers LAN discovery, and serves a local folder as the device's file
 * system over TCP and, optionally, a serial line, framing its replies with the project's own
 * ProtocolHandler. Nothing in src/main depends on it.
 *
 * Usage: MSGDeviceStandIn --folder DIR [--name PROJECT] [--port 3534] [--id ID] [--order ORDER]
 *        [--customer NAME] [--application LMSG] [--version V] [--hostname HOST] [--serial DEVICE]
 */
package com.melvizo.comm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class MSGDeviceStandIn {
	public static final String ROOT = "/LMSG/";

	private final File folder;
	private final String projectName;
	private final String info;
	private RandomAccessFile openFile;

	public MSGDeviceStandIn(File folder, String projectName, String info) {
		this.folder = folder;
		this.projectName = projectName;
		this.info = info;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> o = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			o.put(args[i], args[i + 1]);
		if (!o.containsKey("--folder")) {
			System.err.println("Usage: MSGDeviceStandIn --folder DIR [--name PROJECT] [--port 3534] [--id ID]"
					+ " [--order ORDER] [--customer NAME] [--application LMSG] [--version V] [--hostname HOST]"
					+ " [--serial DEVICE]");
			System.exit(2);
		}
		String info = get(o, "--id", "1") + "\n" + get(o, "--order", "1000") + "\n"
				+ get(o, "--customer", "Melvizo") + "\n" + get(o, "--application", "LMSG") + "\n"
				+ get(o, "--version", "1.0") + "\n" + get(o, "--hostname", "msg-standin");
		MSGDeviceStandIn device = new MSGDeviceStandIn(new File(o.get("--folder")), get(o, "--name", "default"), info);
		device.startDiscovery();
		if (o.containsKey("--serial"))
			device.startSerial(o.get("--serial"));
		int port = Integer.parseInt(get(o, "--port", "3534"));
		System.out.println("MSG stand-in serving " + o.get("--folder") + " on port " + port);
		// loopback only: this machine's stand-in answers 127.0.0.1, and 127.0.0.2 stays unanswered
		device.serveTcp(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
	}

	private static String get(Map<String, String> o, String key, String def) {
		return o.containsKey(key) ? o.get(key) : def;
	}

	/**
	 * Answers each "Report" sent to the group 224.0.0.1:4446 with "LMSG\n" and the info lines.
	 */
	public MulticastSocket startDiscovery() throws IOException {
		final MulticastSocket socket = new MulticastSocket(4446);
		final InetAddress group = InetAddress.getByName("224.0.0.1");
		socket.joinGroup(group);
		daemon(new Runnable() {
			public void run() {
				byte[] buf = new byte[1024];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						if ("Report".equals(new String(p.getData(), 0, p.getLength()))) {
							byte[] reply = ("LMSG\n" + info).getBytes();
							socket.send(new DatagramPacket(reply, reply.length, group, 4446));
						}
					}
				} catch (IOException e) {
					// socket closed
				}
			}
		});
		return socket;
	}

	/**
	 * Serves one client at a time until the server socket is closed.
	 */
	public void serveTcp(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				try {
					serve(s.getInputStream(), new BufferedOutputStream(s.getOutputStream()), 0);
				} finally {
					s.close();
				}
			} catch (IOException e) {
				// client gone or server closed
			}
		}
	}

	/**
	 * Serves the protocol, framed as for connection type 3, on a serial device.
	 */
	public SerialPort startSerial(String device) throws Exception {
		final SerialPort port = CommPortIdentifier.getPortIdentifier(device).open("MSGDeviceStandIn", 0);
		port.setSerialPortParams(19200, 8, 1, 0);
		daemon(new Runnable() {
			public void run() {
				try {
					serve(port.getInputStream(), port.getOutputStream(), 3);
				} catch (IOException e) {
					// port closed
				}
			}
		});
		return port;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Answers requests until the stream ends; a serial line is read until it is closed.
	 */
	void serve(InputStream in, OutputStream out, int connType) throws IOException {
		ProtocolHandler ph = new ProtocolHandler();
		ph.setConnectionType(connType);
		ph.setTimeoutEnabled(false);
		ph.setInputStream(in);
		ph.setOutputStream(out);
		DataPacket req = new DataPacket();
		DataPacket rep = new DataPacket();
		DataPacket body = new DataPacket();
		while (true) {
			req.reset();
			if (!ph.receivePacket(req)) {
				if (connType != 3 || in.available() < 0)
					break;
				continue;
			}
			// the program sends command 256 on opening a serial line and reads no answer to it
			if (req.command == 256)
				continue;
			rep.reset();
			rep.session = req.session;
			rep.mode = DataPacket.MODE_ACK;
			rep.dataType = req.dataType;
			rep.command = req.command;
			if (req.dataType == '0') {
				body.reset();
				int error;
				try {
					error = handle(req.command, req.toByteArray(), body);
				} catch (IOException e) {
					body.reset();
					error = 3;
				}
				rep.writeInt(error);
				body.writeTo(rep);
			}
			if (!ph.sendPacket(rep, null, false))
				break;
		}
		closeFile();
	}

	/**
	 * Writes the reply data after the error code into body and returns the error code: 0 done, 1
	 * unknown command, 2 a path outside the device's root, 3 not found or not possible, 5 end of
	 * file.
	 */
	int handle(int command, byte[] data, DataPacket body) throws IOException {
		switch (command) {
		case Communicator.INFO:
			body.writeBytes(info, false);
			return 0;
		case Communicator.GET_MAX_PACKET:
			body.writeInt(4096);
			return 0;
		case Communicator.GET_ROOT_PATH:
			body.writeBytes("/" + ROOT, false);
			return 0;
		case 1031:
			if (!string(data, 12).equals("propGetStr(0, 800100)"))
				return 1;
			body.writeInt(1);
			body.writeInt(0);
			body.writeInt(1000);
			body.writeInt(1);
			body.writeBytes(projectName + "\n", false);
			return 0;
		case Communicator.LIST_PROGRAMS:
			String[] progs = new File(folder, "PRG").list();
			progs = progs == null ? new String[0] : progs;
			Arrays.sort(progs);
			body.writeInt(progs.length > 0 ? 0 : -1);
			for (String p : progs)
				body.writeBytes(p + "\n", false);
			return 0;
		case Communicator.RESTART:
			return 0;
		case Communicator.FILE_BLOCK_READ:
			if (openFile == null)
				return 3;
			byte[] buf = new byte[Math.max(0, readInt(data))];
			int n = openFile.read(buf);
			if (n <= 0)
				return 5;
			body.write(buf, 0, n);
			return 0;
		case Communicator.FILE_BLOCK_WRITE:
			if (openFile == null)
				return 3;
			openFile.write(data);
			return 0;
		case Communicator.FILE_CLOSE:
			closeFile();
			return 0;
		}
		boolean withMode = command == Communicator.FILE_OPEN || command == Communicator.FILE_DELETE;
		File f = file(string(data, withMode ? 1 : 0));
		if (f == null)
			return 2;
		switch (command) {
		case Communicator.LIST_FILES:
			File[] files = f.listFiles();
			if (files == null)
				return 3;
			Arrays.sort(files);
			for (File e : files)
				body.writeBytes((e.isDirectory() ? "d" : "f") + e.getName() + "\n", false);
			return 0;
		case Communicator.FILE_OPEN:
			closeFile();
			if (data[0] == 0) {
				if (!f.isFile())
					return 3;
				openFile = new RandomAccessFile(f, "r");
				body.writeInt((int) f.length());
			} else {
				openFile = new RandomAccessFile(f, "rw");
				openFile.setLength(0);
			}
			return 0;
		case Communicator.FILE_DELETE:
			return f.isFile() && f.delete() ? 0 : 3;
		case Communicator.DIR_CREATE:
			f.mkdirs();
			return f.isDirectory() ? 0 : 3;
		case Communicator.DIR_DELETE:
			return f.isDirectory() && f.delete() ? 0 : 3;
		}
		return 1;
	}

	/**
	 * Maps a device path under ROOT onto the folder; null for a path that leaves it.
	 */
	private File file(String path) throws IOException {
		path = path.replace('\\', '/');
		if (!(path + "/").startsWith(ROOT))
			return null;
		File f = new File(folder, path.substring(Math.min(path.length(), ROOT.length())));
		String base = folder.getCanonicalPath();
		String p = f.getCanonicalPath();
		return p.equals(base) || p.startsWith(base + File.separator) ? f : null;
	}

	private static String string(byte[] data, int offset) {
		int end = offset;
		while (end < data.length && data[end] != 0)
			end++;
		return new String(data, offset, end - offset);
	}

	private static int readInt(byte[] d) {
		return d.length < 4 ? 0 : (d[0] & 0xff) << 24 | (d[1] & 0xff) << 16 | (d[2] & 0xff) << 8 | (d[3] & 0xff);
	}

	private void closeFile() throws IOException {
		if (openFile != null)
			openFile.close();
		openFile = null;
	}
}
