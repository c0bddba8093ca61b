/*
 * Talks to a remote device over a TCP socket or a serial port by exchanging request and reply
 * packets. Each operation resets the shared sendPacket, sets a command code and arguments, and
 * passes it to ProtocolHandler.sendPacket, which fills recPacket; the reply is then read from its
 * start, and a leading int of 0 means success. All methods share this one pair of packet buffers,
 * so each request is finished and its reply read before the next one is built. TCP connections are
 * made on a background Connector thread while a ConnectDialog can be shown, and serial ports are
 * opened through javax.comm. File transfers split data into packets sized by MAX_DATA_LENGTH and
 * report progress to a ProgressDialog.
 */
package com.melvizo.comm;

import com.melvizo.comm.event.CommListener;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;

public class Communicator implements CommPortOwnershipListener {

	/**
	 * Results of sendData: SEND_FAILED when sendPacket reports failure, COMMAND_ERROR when a reply
	 * arrives with a non-zero error code, SEND_OK otherwise.
	 */
	public static final int SEND_FAILED = -2;
	public static final int COMMAND_ERROR = -1;
	public static final int SEND_OK = 1;

	private static Pattern ipPattern = Pattern
			.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

	CommParams commParams = new CommParams();

	/**
	 * Command codes placed in DataPacket.command; the remote side selects the operation by this
	 * value.
	 */
	public final static int LIST_PROGRAMS = 265;
	public final static int PROG_MAX_NUM = 272;
	public final static int MPLIST_SIZE = 273;

	public final static int FILE_OPEN = 522;
	public final static int FILE_BLOCK_READ = 523;
	public final static int FILE_BLOCK_WRITE = 524;
	public final static int FILE_CLOSE = 525;
	public final static int FILE_BLOCK_WRITE_C = 527;
	public final static int FILE_DELETE = 787;
	public final static int MEASUREMENTS_EXIST = 283;
	public final static int MEASUREMENTS_DELETE = 284;
	public final static int LIST_FILES = 518;
	public final static int LIST_FILES_STATS = 526;

	public static final int GET_ROOT_PATH = 281;

	public final static int REBOOT = 774;
	public final static int RESTART = 775;

	public final static int INFO = 276;

	public final static int GET_MAX_PACKET = 288;


	public final static int DIR_CREATE = 515;
	public final static int DIR_DELETE = 516;

	/**
	 * Static, so it is shared by every instance. setConnectionType sets it to 1000 for serial and
	 * 4096 otherwise, and updateMaxDataLength overwrites it with the remote's value. It is both
	 * the block threshold for uploads and the block size requested by receiveFile.
	 */
	public static int MAX_DATA_LENGTH = 4096;

	protected DataPacket sendPacket = new DataPacket();
	protected DataPacket recPacket = new DataPacket();

	// written by the Connector thread and read by the caller waiting for it
	protected volatile boolean open = false;

	/**
	 * Assigned by the Connector thread and closed by the calling thread when the user cancels,
	 * hence volatile.
	 */
	private volatile Socket socket;

	private BufferedInputStream in;

	private BufferedOutputStream out;

	/**
	 * Read buffer shared by sendFile, which reads 2048 bytes at a time, and sendFileCompressed,
	 * which reads 512.
	 */
	private byte[] byteArray = new byte[2048];

	protected ProtocolHandler protocolHandler = new ProtocolHandler();

	protected ProgressDialog pd = new ProgressDialog();

	protected List<String> filterList;
	protected List<String> sysFilterList;

	protected int runningIndex = 0;
	protected Deflater deflater = new Deflater();


	private SerialPort sPort;
	private CommPortIdentifier portId;

	/**
	 * Has no owner until setParentComponent replaces it with one owned by the parent's window.
	 */
	private ConnectDialog connectDialog = new ConnectDialog((Frame) null);

	Component parentComponent = null;

	/**
	 * Set when the user cancels the connect dialog or confirms stopping in the progress dialog;
	 * each LAN or direct openConnection clears it again.
	 */
	protected boolean userCancel = false;

	/**
	 * separatorChar and rootPath keep these defaults until checkRootPath receives a usable reply.
	 */
	private char separatorChar = '/';

	private String rootPath = "/LMSG/";

	private EventListenerList listeners = new EventListenerList();
	private MessageHandler messageHandler = new DialogMessageHandler();
	private boolean localHost = false;

	public static Logger logger = Logger.getLogger("com.melvizo.comm");

	/**
	 * The logger is static and shared, so the console handler is added only by the first instance.
	 */
	public Communicator() {
		if (logger.getHandlers().length == 0)
			logger.addHandler(new ConsoleHandler());
	}

	public void setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public MessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void addCommListener(CommListener cl) {
		listeners.add(CommListener.class, cl);
	}

	public void removeCommListener(CommListener cl) {
		listeners.remove(CommListener.class, cl);
	}

	public boolean isConnected() {
		return open;
	}

	public boolean isCanceled() {
		return userCancel;
	}

	public CommParams getCommParams() {
		return commParams;
	}

	/**
	 * Reapplies the connection type so the protocol handler and MAX_DATA_LENGTH follow the new
	 * parameters.
	 */
	public void setCommParams(CommParams params) {
		commParams = params;
		setConnectionType(params.connectionType);
	}

	/**
	 * Finds the parent's window and rebuilds both dialogs with it as owner when it is a Frame or
	 * Dialog. A rebuilt progress dialog has the default close operation again, so the close
	 * handler below is installed on it; with no usable owner the existing dialog gets the handler
	 * only once.
	 */
	public void setParentComponent(Component parent) {
		parentComponent = parent;
		Component c = parent;
		if (!(parent instanceof Window))
			c = SwingUtilities.windowForComponent(parent);

		if (c instanceof Frame) {
			connectDialog = new ConnectDialog((Frame) c);
			pd = new ProgressDialog((Frame) c);
		} else if (c instanceof Dialog) {
			connectDialog = new ConnectDialog((Dialog) c);
			pd = new ProgressDialog((Dialog) c);
		} else if (pd.getDefaultCloseOperation() == WindowConstants.DO_NOTHING_ON_CLOSE) {
			// a kept dialog that is already set up keeps its one close handler
			return;
		}
		pd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		pd.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {				
				int n = JOptionPane.showConfirmDialog(pd,
						MSGCommStrings.msg_Stop_transfer,
						MSGCommStrings.ttl_Stop, JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				// OK_OPTION has the same value as YES_OPTION, so only a Yes answer goes on to
				// cancel; closing the connection makes the transfer under way fail on its next
				// packet.
				if(n != JOptionPane.OK_OPTION)
					return;
				userCancel = true;
				closeConnection();
			}
		});
	}

	public Component getParentComponent() {
		return parentComponent;
	}

	/**
	 * The packet size set here is only a starting value, since openConnection over LAN or direct
	 * link asks the remote for its own.
	 */
	public void setConnectionType(int type) {
		commParams.connectionType = type;
		protocolHandler.setConnectionType(type);
		// serial connection uses smaller packets
		if (type == CommParams.SERIAL_CONN) {
			MAX_DATA_LENGTH = 1000;
		} else {
			MAX_DATA_LENGTH = 4096;
		}
	}

	public void setAddress(String address) {
		commParams.IP = address;
	}

	public String getAddress() {
		return commParams.IP;
	}

	/**
	 * Opens a connection if needed and closes it afterwards, even one that was already open. The
	 * reply is a 4-byte error code followed by text up to the end of the packet, so a 20-byte
	 * reply yields a 16-character read at offset 4. Returns null on open or send failure, a
	 * non-zero error, or a read error.
	 */
	public String getInfo() {
		if (!openConnection())
			return (null);

		sendPacket.reset();
		sendPacket.command = INFO;
		if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			closeConnection();
			return null;
		}
		String retval = null;
		try {
			recPacket.resetInput();
			int error = recPacket.readInt();
			if (error == 0) {
				retval = recPacket.readString(4, recPacket.size() - 4);
			}
		} catch (IOException exc) {

		}
		closeConnection();

		return retval;
	}

	/**
	 * Sends command 1031 with three ints and a text expression. The connection may be closed
	 * before the reply is parsed because recPacket already holds it. A usable reply has error 0, a
	 * count above 0, then id 0, type 1000 and num 1 before the string; anything else gives null.
	 */
	public String getRemoteProjectName(boolean close) {
		if (!openConnection())
			return (null);

		sendPacket.reset();
		sendPacket.command = 1031;
		sendPacket.writeInt(1);
		sendPacket.writeInt(0);
		sendPacket.writeInt(0);
		sendPacket.writeBytes("propGetStr(0, 800100)", true);
		if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			if (close)
				closeConnection();
			return null;
		}
		if (close)
			closeConnection();
		recPacket.resetInput();
		try {

			int error = recPacket.readInt();
			if (error != 0)
				return (null);

			int count = recPacket.readInt();
			if (count <= 0)
				return (null);

			int id = recPacket.readInt();
			int type = recPacket.readInt();
			int num = recPacket.readInt();

			if (id != 0 || type != 1000 || num != 1)
				return (null);

			return recPacket.readString();
		} catch (IOException exc) {

		}
		return (null);
	}

	/**
	 * Returns true at once when already open. For LAN and direct links the socket is made on a
	 * Connector thread; for serial the port is opened and configured in place.
	 */
	public boolean openConnection() {

		if (open)
			return true;

		localHost = false;

		if (commParams.connectionType == CommParams.LAN_CONN
				|| commParams.connectionType == CommParams.DIRECT_CONN) {


			userCancel = false;
			connectDialog.setCanceled(false);
			// Set before the connector starts, so the connector's showDial(false) on its way out
			// keeps the dialog below from being shown once the attempt is over.
			connectDialog.showDial(true);

			Connector c = new Connector();
			c.start();

			// give the connector a short time before showing the dialog
			for (int i = 0; i < 10 && !open; i++) {
				try {
					Thread.sleep(50);
					Thread.yield();
					Thread.yield();
					Thread.yield();
				} catch (Exception exc) {
					continue;
				}
			}
			// The Connector thread hides this dialog on every outcome, success or failure, so the
			// wait here ends either then or when the user cancels. After an outcome it no longer
			// shows.
			if (!open) {
				connectDialog.setLocationRelativeTo(parentComponent);
				connectDialog.showDialog(true);
			}

			// Closing the socket ends a connection the Connector has already made; if the
			// Connector has not yet assigned the socket there is nothing to close.
			if (connectDialog.isCanceled()) {
				userCancel = true;
				try {
					if (!open) {
						if (socket != null)
							socket.close();
					}
				} catch (IOException exc) {

				}
			}
			if (!open) {
				// A user cancel is silent; only a failed attempt reports an error.
				if (!connectDialog.isCanceled())
					messageHandler.handleError(parentComponent,
							MSGCommStrings.msg_Unable_to_connect_to + " "
									+ commParams.IP);

				return (false);
			}


			// Asks the remote for its packet size before any transfer uses MAX_DATA_LENGTH.
			updateMaxDataLength();

			sendPacket.session = 0;


			// Compares the resolved target with the loopback and local host addresses. A name that
			// cannot be resolved leaves localHost false.
			try {
				InetAddress target = InetAddress.getByName(commParams.IP);
				if (target.isLoopbackAddress() || InetAddress.getLocalHost().equals(target))
					localHost = true;
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace();
			}

			return (true);
		} else if (commParams.connectionType == CommParams.SERIAL_CONN) {
			try {
				portId = CommPortIdentifier.getPortIdentifier(commParams.serialPort);
			} catch (NoSuchPortException nspe) {
				logger.log(Level.INFO, "Open COM: COM doesn't exist.");
				return (false);
			}

			try {
				sPort = (SerialPort) portId.open("LMSG", 1000);
			} catch (PortInUseException piue) {
				logger.log(Level.INFO, "Open COM: COM already in use.");
				return (false);
			}

			try {
				setConnectionParameters();
			} catch (Exception e) {
				logger.log(Level.INFO, "Open COM: Unable to set parameters.");
				sPort.close();
				return (false);
			}

			try {
				in = new BufferedInputStream(sPort.getInputStream());
				out = new BufferedOutputStream(sPort.getOutputStream());
				protocolHandler.setInputStream(in);
				protocolHandler.setOutputStream(out);
				protocolHandler.setOpen(true);

			} catch (IOException ioe) {
				logger.log(Level.INFO, "Open COM: Unable to open stream.");
				sPort.close();
				return (false);
			}

			try {
				sPort.addEventListener(protocolHandler);
			} catch (TooManyListenersException tmle) {
				logger.log(Level.INFO, "Open COM: Unable to add listener.");
				sPort.close();
				return (false);
			}

			sPort.notifyOnDataAvailable(true);
			sPort.notifyOnBreakInterrupt(true);

			try {
				// A receive timeout the driver does not support is ignored, and the port stays
				// usable.
				sPort.enableReceiveTimeout(100);
			} catch (UnsupportedCommOperationException uoce) {
			}

			// open is set before command 256 is sent, and that send's result is not checked.
			open = true;
			sendPacket.session = 0;
			sendPacket.reset();
			sendPacket.command = 256;
			protocolHandler.sendPacket(sendPacket, recPacket, false);
		}
		return true;
	}

	public void ownershipChange(int type) {
	}

	/**
	 * Reads an error code and then the size. A non-zero error sets 4096; a failed send or a read
	 * error leaves the current value unchanged.
	 */
	protected void updateMaxDataLength() {
		sendPacket.reset();
		sendPacket.command = GET_MAX_PACKET;

		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			recPacket.resetInput();
			int error = 0;
			try {
				error = recPacket.readInt();

				if (error == 0) {
					MAX_DATA_LENGTH = recPacket.readInt();
				} else {
					MAX_DATA_LENGTH = 4096;
				}
			} catch (IOException exc) {

			}
		}
	}

	/**
	 * Wraps the driver's exceptions in a plain Exception; openConnection catches it and closes the
	 * port.
	 */
	public void setConnectionParameters() throws Exception {
		try {
			sPort.setSerialPortParams(commParams.serialSpeed,
					commParams.dataBits, commParams.stopBit, commParams.parity);
		} catch (UnsupportedCommOperationException uoce) {
			throw new Exception("Unsupported parameter");
		}

		try {
			sPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (UnsupportedCommOperationException uoce) {
			throw new Exception("Unsupported flow control");
		}
	}


	/**
	 * Does nothing when not open. open and the handler's flag are cleared before the socket or
	 * port is closed, so isConnected turns false before the close.
	 */
	public void closeConnection() {
		if (!open)
			return;

		if (commParams.connectionType == CommParams.LAN_CONN
				|| commParams.connectionType == CommParams.DIRECT_CONN) {

			if (socket == null) {
				return;
			}

			open = false;
			protocolHandler.setOpen(false);
			try {
				socket.close();
			} catch (IOException ex) {
				logger.log(Level.FINE, "Communicator.closeConnection: unable to close socket.");
			}
			closeStream(out);
			closeStream(in);
		} else if (commParams.connectionType == CommParams.SERIAL_CONN) {
			if (sPort == null)
				return;

			protocolHandler.setOpen(false);
			open = false;
			closeStream(out);
			closeStream(in);
			sPort.close();
		}
	}

	/**
	 * Opens the name, resolved with the cached root path and no remote query, using the same open
	 * request as receiveFile; an error code of 0 counts as existing. A successful open is closed
	 * again so no handle stays open on the remote side. Returns false when not connected or when
	 * the request fails.
	 */
	public boolean remoteFileExists(String fileName) {
		if (!open)
			return (false);
		boolean retval = true;


		sendPacket.reset();
		sendPacket.command = FILE_OPEN;
		sendPacket.write(0x0000);
		sendPacket.writeBytes(getPath(fileName, false), true);

		if (!protocolHandler.sendPacket(sendPacket, recPacket, true))
			return (false);

		recPacket.resetInput();
		int error = 0;
		try {
			error = recPacket.readInt();

			if (error != 0)
				retval = false;
		} catch (IOException exc) {

		}
		if (retval) {
			sendPacket.reset();
			sendPacket.command = FILE_CLOSE;
			protocolHandler.sendPacket(sendPacket, recPacket, true);
		}
		return (retval);
	}

	public synchronized boolean sendPing() {
		if (!open)
			return (false);
		return (protocolHandler.sendPing());
	}

	/**
	 * A missing local file returns true without contacting the remote. The remote name is sent as
	 * given, without getPath.
	 */
	protected boolean sendFile(File f, String remoteName) {
		if (!f.exists())
			return (true);

		int status = SEND_OK;
		sendPacket.reset();
		sendPacket.command = FILE_OPEN;
		sendPacket.write(0x0001);
		sendPacket.writeBytes(remoteName, true);
		if (sendData() != SEND_OK)
			return false;

		sendPacket.reset();
		sendPacket.command = FILE_BLOCK_WRITE;
		int readCount = 0;
		int bufferCount = 0;
		int total = 0;
		pd.setCurrentValue(0);
		pd.setCurrentSize((int) f.length());
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(f));

			// The loop stops at end of file or when a block is not acknowledged. Blocks go out
			// once at least MAX_DATA_LENGTH bytes are buffered: with 4096, two 2048-byte reads
			// make one block; with the serial value 1000, each 2048-byte read is sent on its own.
			while ((readCount = bis.read(byteArray, 0, 2048)) != -1
					&& status == SEND_OK) {
				sendPacket.write(byteArray, 0, readCount);
				bufferCount += readCount;
				if (bufferCount >= MAX_DATA_LENGTH) {
					status = sendData();
					if (status == SEND_OK) {
						total += bufferCount;
						pd.setCurrentValue(total);
						sendPacket.reset();
						bufferCount = 0;
					}
				}
			}
			if (bufferCount > 0 && status == SEND_OK) {
				status = sendData();
				total += bufferCount;
				pd.setCurrentValue(total);
			}
		} catch (IOException ex) {
			logger.log(Level.FINE, "sendFile excepion: " + f, ex);
		} finally {
			closeStream(bis);
		}
		// FILE_CLOSE is skipped only when no reply came back; a COMMAND_ERROR still closes the
		// remote file but makes the method return false.
		if (status != SEND_FAILED) {
			sendPacket.reset();
			sendPacket.command = FILE_CLOSE;
			if (!protocolHandler.sendPacket(sendPacket, recPacket, true))
				return false;
		}
		if (status == SEND_OK)
			return true;
		else
			return false;
	}

	/**
	 * A reply with a non-zero first int yields COMMAND_ERROR.
	 */
	private int sendData() {
		int retval = SEND_FAILED;
		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			recPacket.resetInput();
			int error = 0;
			try {
				error = recPacket.readInt();

			} catch (IOException ioe) {
				logger.log(Level.FINE, "Communicator.sendData: unable to send data.", ioe);
			}

			if (error == 0)
				retval = SEND_OK;
			else
				retval = COMMAND_ERROR;
		}
		return retval;
	}

	/**
	 * Opens the remote file for writing, then sends 512-byte reads in FILE_BLOCK_WRITE_C packets.
	 * A block goes out only when more than MAX_DATA_LENGTH bytes are buffered: with 4096 that is
	 * after nine reads, 4608 bytes.
	 */
	protected boolean sendFileCompressed(File f, String remoteName) {


		sendPacket.reset();
		sendPacket.command = FILE_OPEN;
		sendPacket.reset();
		sendPacket.write(0x0001);

		sendPacket.writeBytes(remoteName, true);
		if (!protocolHandler.sendPacket(sendPacket, recPacket, true))
			return false;
		recPacket.resetInput();
		int error = 0;
		try {
			error = recPacket.readInt();
			if (error != 0)
				return false;

		} catch (IOException exc) {

		}
		sendPacket.reset();
		sendPacket.command = FILE_BLOCK_WRITE_C;

		int count = 0;
		int pos = 0;
		boolean ok = true;

		int total = 0;
		pd.setCurrentValue(0);
		pd.setCurrentSize((int) f.length());
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);

			deflater.reset();
			while ((count = fis.read(byteArray, 0, 512)) > -1) {
				sendPacket.write(byteArray, 0, count);

				pos += count;
				if (pos > MAX_DATA_LENGTH) {

					if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
						fis.close();
						return false;
					}
					recPacket.resetInput();
					error = recPacket.readInt();
					// A non-zero error stops the upload, but the remote file is still closed below
					// and the method returns false.
					if (error != 0) {
						ok = false;
						break;
					}

					total += pos;
					pd.setCurrentValue(total);
					sendPacket.reset();
					pos = 0;
				}
			}
			fis.close();
			// The remaining bytes go through sendData; a reply failure returns false without
			// sending FILE_CLOSE.
			if (pos > 0 && ok) {
				int status = sendData();
				if (status == SEND_FAILED)
					return false;
				ok = status == SEND_OK;
				total += pos;
				pd.setCurrentValue(total);
			}
		} catch (IOException exc) {
			// a local read error leaves the remote file incomplete
			ok = false;
			closeStream(fis);
		}
		sendPacket.reset();
		sendPacket.command = FILE_CLOSE;

		if (!protocolHandler.sendPacket(sendPacket, recPacket, true))
			return false;

		return ok;
	}

	/**
	 * Opens the remote file for reading, sending the name as given; the reply carries an error
	 * code and then the file size, which sets the progress maximum.
	 */
	protected boolean receiveFile(File localFile, String remoteName) {
		pd.setCurrentSize(0);
		pd.setCurrentValue(0);

		sendPacket.reset();
		sendPacket.command = FILE_OPEN;
		sendPacket.write(0x0000);

		sendPacket.writeBytes(remoteName, true);
		if (!protocolHandler.sendPacket(sendPacket, recPacket, true))
			return false;
		recPacket.resetInput();
		int error = 0;
		try {
			error = recPacket.readInt();
			if (error != 0)
				return (false);
			int fileSize = recPacket.readInt();
			pd.setCurrentSize(fileSize);
			pd.setCurrentValue(0);
		} catch (IOException exc) {

		}

		// The block request is built once and resent unchanged each time round the loop, each time
		// asking for MAX_DATA_LENGTH bytes.
		sendPacket.reset();
		sendPacket.command = FILE_BLOCK_READ;
		sendPacket.writeInt(MAX_DATA_LENGTH);

		BufferedOutputStream bos = null;
		int total = 0;
		boolean result = true;
		try {
			// Creates or truncates the local file before the first block arrives, so a failed
			// download can leave it partly written.
			bos = new BufferedOutputStream(new FileOutputStream(localFile));

			do {
				if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
					result = false;
					break;
				}

				recPacket.resetInput();
				error = recPacket.readInt();
				if (error == 0) {
					// Writes everything after the 4-byte error code, so a reply of size n adds n −
					// 4 bytes.
					recPacket.writeTo(bos, 4);
					total += recPacket.size() - 4;
					pd.setCurrentValue(total);
				} else {
					// error 5 marks the end of the file
					if (error != 5)
						result = false;
					break;
				}
			} while (true);
			bos.flush();
		} catch (IOException exc) {
			result = false;
		} finally {
			closeStream(bos);
		}
		// FILE_CLOSE is sent even after a failed or broken download; if it fails the method
		// returns false.
		sendPacket.reset();
		sendPacket.command = FILE_CLOSE;
		if (!protocolHandler.sendPacket(sendPacket, recPacket, true))
			return false;
		return result;
	}

	/**
	 * Leaves the connection open. getPath with askRemote true first fetches the remote root path.
	 * The reply is newline-separated entries whose first character is a type flag: entries flagged
	 * d are skipped and the flag is removed from the rest, so "fa.txt\ndlogs\nfb.dat" gives
	 * [a.txt, b.dat]. Any failure gives the list built so far, usually empty.
	 */
	protected List<String> listFiles(String dir) {

		List<String> fileList = new ArrayList<String>();
		if (!openConnection())
			return fileList;

		String path = getPath(dir, true);

		sendPacket.reset();
		sendPacket.command = LIST_FILES;
		sendPacket.writeBytes(path, true);

		if (!protocolHandler.sendPacket(sendPacket, recPacket, true))
			return fileList;

		recPacket.resetInput();
		try {
			if (recPacket.readInt() == 0) {

				StringTokenizer st = new StringTokenizer(recPacket.readString(
						4, recPacket.size() - 4), "\n");

				String tmp;
				while (st.hasMoreTokens()) {
					tmp = st.nextToken();
					if (!tmp.startsWith("d")) {
						fileList.add(tmp.substring(1));
					}
				}
				return fileList;
			}
		} catch (Exception exc) {
			logger.log(Level.SEVERE, "Unable to get remote file list.", exc);
		}
		return fileList;
	}

	/**
	 * Progress goes to 1 only when a reply is read; the result is true only for error code 0.
	 */
	protected boolean deleteFile(String remoteName) {

		boolean result = false;

		sendPacket.reset();
		sendPacket.command = FILE_DELETE;
		sendPacket.write(0x0000);
		sendPacket.writeBytes(remoteName, true);

		pd.setCurrentValue(0);

		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			recPacket.resetInput();
			try {
				int errorCode = recPacket.readInt();
				result = errorCode == 0;
				pd.setCurrentValue(1);
			} catch (IOException e) {

			}
		}
		return result;
	}

	public static InetAddress getAddress(String host)
			throws UnknownHostException {
		return InetAddress.getByName(host);
	}

	/**
	 * Connects off the calling thread so openConnection can show a cancellable dialog meanwhile.
	 */
	class Connector extends Thread {
		public Connector() {
		}

		public void run() {
			try {
				InetAddress addr = getAddress(commParams.IP);

				// socket is assigned before the streams are built, so a cancel in openConnection
				// can close it even while the connection is still being set up.
				socket = new Socket(addr, commParams.port);

				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
				protocolHandler.setInputStream(in);
				protocolHandler.setOutputStream(out);
				protocolHandler.setOpen(true);
				// Set last, after the protocol handler has both streams, so a caller that sees
				// open can send at once.
				open = true;

			} catch (UnknownHostException uhe) {
				// An unknown host hides the dialog and reports its own error; the connect wait
				// then fails without a second message only if the user cancelled.
				connectDialog.showDial(false);
				connectDialog.showDialog(false);
				if (!isInterrupted()) {
					messageHandler.handleError(parentComponent,
							MSGCommStrings.msg_Unable_to_find_host);
					return;
				}

			} catch (IOException ioe) {
				connectDialog.showDialog(false);
			}
			// Every outcome reaches a hide here, which ends the blocking dialog in openConnection;
			// showDial(false) also keeps a later showDialog call from appearing.
			connectDialog.showDial(false);
			connectDialog.showDialog(false);
		}
	}

	/**
	 * Opens a connection if needed and leaves it open. A reply of "\\ROOT\\" sets separatorChar to
	 * '\\' and rootPath to "ROOT\\"; a reply of one character or less, an error code, or a failed
	 * send keeps the current values.
	 */
	public void checkRootPath() {
		if (!openConnection())
			return;

		sendPacket.reset();
		sendPacket.command = GET_ROOT_PATH;
		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {

			String strReceived;
			try {
				recPacket.resetInput();
				int err = recPacket.readInt();
				if (err == 0) {
					// first character is the remote separator, the rest the root path
					strReceived = recPacket.readString(4, recPacket.size() - 4);
					if (strReceived != null && strReceived.length() > 1) {
						separatorChar = strReceived.charAt(0);
						rootPath = strReceived.substring(1);
					} else
						System.out.println(getClass()
								+ ", checkRootPath(), ERROR: "
								+ "string received is '" + strReceived + "'");
				} else {
					System.out.println(getClass()
							+ ", checkRootPath(), error code returned: " + err);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		} else
			logger.log(Level.INFO, "checkRootPath(): couldn't get root path from remote computer.");
	}

	/**
	 * Adds no separator between rootPath and relPath. With the default root and "data\\x.txt" the
	 * result is "/LMSG/data/x.txt"; with separator '\\', root "D:\\" and "a/b" it is "D:\\a\\b".
	 */
	public String getPath(String relPath, boolean askRemote) {
		if (askRemote)
			checkRootPath();

		String path = rootPath + relPath;
		if (separatorChar == '\\')
			path = path.replace('/', separatorChar);
		else
			path = path.replace('\\', '/');
		return path;
	}

	/**
	 * Sends the name unchanged, without getPath, and expects a connection already open; true only
	 * for error code 0.
	 */
	protected boolean dirCreate(String remoteName) {
		boolean result = false;

		sendPacket.reset();
		sendPacket.command = DIR_CREATE;
		sendPacket.writeBytes(remoteName, true);

		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			try {
				recPacket.resetInput();
				int error = recPacket.readInt();
				if (error == 0)
					result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Same request and reply handling as dirCreate, with DIR_DELETE.
	 */
	protected boolean dirDelete(String remoteName) {
		boolean result = false;

		sendPacket.reset();
		sendPacket.command = DIR_DELETE;
		sendPacket.writeBytes(remoteName, true);

		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			try {
				recPacket.resetInput();
				int error = recPacket.readInt();
				if (error == 0)
					result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Does not open a connection itself; true only when a reply arrives with error code 0.
	 */
	public boolean restart() {
		boolean result = false;

		sendPacket.reset();
		sendPacket.command = RESTART;

		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			try {
				recPacket.resetInput();
				int error = recPacket.readInt();
				if (error == 0)
					result = true;

			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Valid only after a LAN or direct openConnection, which resets it and compares the target
	 * with loopback and the local host.
	 */
	public boolean isLocalhost() {
		return localHost;
	}
	
	/**
	 * Accepts null and logs a failed close instead of throwing, so cleanup can go on with the next
	 * stream.
	 */
	private void closeStream(Closeable c){
		if(c != null){
			try{
				c.close();
			}catch(IOException e){
				logger.log(Level.FINE, "Unable to close stream", e);
			}
		}
	}
}
