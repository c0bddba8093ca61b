/*
 * Frames packets and sends or receives them over a pair of streams, retrying until the peer
 * acknowledges. A frame is STX, two hex session characters, mode, reserve and dataType bytes, a
 * 4-byte big-endian length, a 4-byte command when dataType is '0', the payload, two hex CRC
 * characters and ETX. The CRC is the XOR of the header bytes, continued over the payload by
 * DataPacket.computeCRC. On serial links the frame is padded with STX bytes and replies are
 * awaited through the dataArrived flag, which serialEvent sets from the port's event thread. open
 * can be cleared from another thread to abandon a pending exchange.
 */
package com.melvizo.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.event.EventListenerList;

public class ProtocolHandler implements SerialPortEventListener {
	/**
	 * Milliseconds that waitForData polls on every connection type, not only TCP. setTimeout
	 * changes only this value.
	 */
	int tcpTimeout = 10000;
	/**
	 * Milliseconds to wait for a serial DATA_AVAILABLE event; 60000 is used instead when timeouts
	 * are disabled.
	 */
	int rs232Timeout = 2000;
	boolean timeoutEnabled = true;
	DataOutputStream out;
	DataInputStream in;
	DataPacket receivedPacket = new DataPacket();
	byte[] buff = new byte[512];
	int connType = CommParams.LAN_CONN;
	private volatile boolean dataArrived = false;
	/**
	 * crc, tmpString, temp and crcBytes are scratch state that each receivePacket call overwrites.
	 */
	private byte crc = 0;
	private String tmpString;
	private int temp;
	private byte[] crcBytes;
	private volatile boolean open = true;

	public void setOpen(boolean open) {
		this.open = open;
	}
	public void setListeners(EventListenerList listeners) {
	}
	public void setConnectionType(int type) {
		connType = type;
	}
	public void setTimeoutEnabled(boolean enabled) {
		timeoutEnabled = enabled;
	}
	public void setTimeout(int timeout) {
		tcpTimeout = timeout;
	}
	public int getTimeout() {
		return tcpTimeout;
	}
	public void setInputStream(InputStream in) {
		this.in = new DataInputStream(in);
	}
	public void setOutputStream(OutputStream out) {
		this.out = new DataOutputStream(out);
	}
	public void serialEvent(SerialPortEvent e) {
		if (e.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			dataArrived = true;
		}
	}
	/**
	 * The ping goes out in a packet of its own, so a retry resends it unchanged. The reply lands in
	 * receivedPacket.
	 */
	public boolean sendPing() {
		DataPacket ping = new DataPacket();
		ping.mode = DataPacket.MODE_PING;
		ping.dataType = '1';
		ping.session = 0;
		return sendPacket(ping, receivedPacket, true);
	}
	/**
	 * Makes up to three attempts, counting only successful writes; a failed write returns false at
	 * once. On an ACK carrying the same session, the session advances modulo 256 (255 becomes 0)
	 * and true is returned. If recPacket is null, the shared receivedPacket holds the reply.
	 */
	public boolean sendPacket(DataPacket sendPacket, 
							DataPacket recPacket, boolean waitConformation) {
		dataArrived = false;
		int retry = 0;
		int retryCount = 3;
while_loop:
		while (retry < retryCount && open) {
			if (!sendPacket(sendPacket)) {
				return false;
			}
			retry++;
			if (waitConformation) {
				if (recPacket == null) {
					recPacket = receivedPacket;
				}
				while (true) {
					// Once open is cleared, the outer loop condition fails, so the call returns
					// false.
					if (!open) {
						continue while_loop;
					}
					recPacket.reset();
					if (connType == CommParams.LAN_CONN ||
						connType == CommParams.DIRECT_CONN) {
						if (!receivePacket(recPacket)) {
							continue while_loop;
						}
					} else if (connType == CommParams.SERIAL_CONN) {
						int tmp = 0;
						int timeout;
						if (timeoutEnabled) {
							timeout = rs232Timeout;
						} else {
							timeout = 60000;
						}
						// Polls every 10 ms. With the 2000 ms timeout that is about 201 checks
						// before the attempt is abandoned and the packet resent.
						while(tmp <= timeout && !dataArrived) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException ie) {
							}
							tmp += 10;
						}
						if (!dataArrived) {
							System.out.println("!!! response not received");
							continue while_loop;
						}
						if (!receivePacket(recPacket)) {
							continue while_loop;
						}
					}
					if (recPacket.session == sendPacket.session &&
						recPacket.mode == DataPacket.MODE_ACK) {
						sendPacket.session = (sendPacket.session + 1) % 256;
						return true;
					}
					if (recPacket.session != sendPacket.session ||
						recPacket.mode != DataPacket.MODE_WAIT) {
						break;
					}
					// busy reply: keep waiting for the answer without resending
					recPacket.reset();
				}
				// A PING reply ends the exchange with success without advancing the session; any
				// other mismatch resends.
				if (recPacket.mode != DataPacket.MODE_PING) {
					continue while_loop;
				}
			} else {
	    		// Without waiting for a reply, a successful write alone counts as delivered and
	    		// advances the session.
	    		sendPacket.session = (sendPacket.session + 1) % 256;
	    		return true;
	    	}
			return true;
		}
		return false;
	}

	private boolean sendPacket(DataPacket packet) {
		if (out == null) {
			return false;
		}
		try {
			if (connType == CommParams.SERIAL_CONN) {
				// Serial frames get six extra leading STX bytes and seven trailing ones;
				// receivePacket skips repeated STX before the session field.
				for (int i = 0; i < 6; i++) {
					out.write(MSGCommConstants.STX);
				}
			}
			out.write(MSGCommConstants.STX);
			byte crc = 0;
			String tmp;
			// Session is written as two lowercase hex characters, for example 10 becomes "0a".
			// Only two characters are XORed into the CRC, so the session must stay within 0..255.
			if (packet.session < 16) {
				tmp = "0" + Integer.toHexString(packet.session);
			} else {
				tmp = Integer.toHexString(packet.session);
			}
			byte[] sessionBytes = tmp.getBytes();
			crc ^= sessionBytes[0];
			crc ^= sessionBytes[1];
			out.writeBytes(tmp);
			out.write(packet.mode);
			crc ^= packet.mode;
			out.write(packet.reserve);
			crc ^= packet.reserve;
			out.write(packet.dataType);
			crc ^= packet.dataType;
			if (packet.dataType == '0') {
				// The length field counts the 4 command bytes, so a 10-byte payload is sent with
				// length 14. The CRC takes the same four big-endian bytes that writeInt emits.
				out.writeInt(packet.size() + 4);
				for (int i = 0; i < 4; i++) {
					crc ^= (byte)(((packet.size() + 4) >> ((3 - i) * 8)) & 0xff);
				}
				out.writeInt(packet.command);
				for (int i = 0; i < 4; i++) {
					crc ^= (byte)((packet.command >> ((3 - i) * 8)) & 0xff);
				}
				crc = packet.computeCRC(crc);
				packet.writeTo(out);
			} else {
				out.writeInt(packet.size());
				for (int i = 0; i < 4; i++) {
					crc ^= (byte)((packet.size() >> ((3 - i) * 8)) & 0xff);
				}
				crc = packet.computeCRC(crc);
				packet.writeTo(out);
			}
			// The CRC goes out as two hex characters, for example 0x05 as "05", matching what
			// receivePacket parses.
			if ((crc & 0xff) < 16) {
				tmp = "0" + Integer.toHexString(crc & 0xff);
			} else {
				tmp = Integer.toHexString(crc & 0xff);
			}
			out.writeBytes(tmp);
			out.write(MSGCommConstants.ETX);
			if (connType == CommParams.SERIAL_CONN) {
				for (int i = 0; i < 7; i++) {
					out.write(MSGCommConstants.STX);
				}
			}
			out.flush();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false on timeout, end of stream, a malformed hex field, a wrong terminator or a CRC
	 * mismatch. packet may be partly filled even when false is returned.
	 */
	public boolean receivePacket(DataPacket packet) {
		if (in == null) {
			return false;
		}
		try {
			if (timeoutEnabled) {
				// With timeouts on, at least 9 bytes (a minimal header) must be buffered before
				// reading starts.
				if ((in.available() < 9)) {
					if (!waitForData(9)) {
						return false;
					}
				}
			}
			temp = in.read();
			if (temp == -1) {
				return false;
			}
			// Bytes before the first STX are discarded as noise.
			while (temp != MSGCommConstants.STX) {
				if (timeoutEnabled) {
					if ((in.available() < 9)) {
						if (!waitForData(9)) {
							return false;
						}
					}
				}
				temp = in.read();
				if (temp == -1) {
					return false;
				}
			}
			// skip repeated STX bytes up to the session field
			temp = in.read();
			while (temp == MSGCommConstants.STX || temp == -1) {
				temp = in.read();
				if (temp == -1) {
					return false;
				}
				if (timeoutEnabled && in.available() < 8) {
					if (!waitForData(8)) {
						return false;
					}
				}
			}
			// After the first session character, 8 more header bytes follow: the second session
			// character, mode, reserve, dataType and the 4-byte length. This wait applies even
			// when timeouts are off.
			if (!waitForData(8)) {
				return false;
			}
			crc = 0;
			tmpString = "" + (char)temp + (char)in.read();
			crcBytes = tmpString.getBytes();
			crc ^= crcBytes[0];
			crc ^= crcBytes[1];
			// Non-hex session characters throw here, which the catch turns into false.
			packet.session = Integer.parseInt(tmpString, 16);
			packet.mode = (char)in.read();
			packet.reserve = (char)in.read();
			packet.dataType = (char)in.read();
			crc ^= packet.mode;
			crc ^= packet.reserve;
			crc ^= packet.dataType;
			if (packet.dataType == '0') {
				// For command packets temp becomes the payload length without the command, while
				// the CRC still covers the length as sent. For example, 14 on the wire leaves 10
				// payload bytes.
				temp = in.readInt() - 4;
				for (int i = 0; i < 4; i++) {
					crc ^= (byte)(((temp + 4) >> ((3 - i) * 8)) & 0xff);
				}
				packet.command = in.readInt();
				for (int i = 0; i < 4; i++) {
					crc ^= (byte)((packet.command >> ((3 - i) * 8)) & 0xff);
				}
			} else {
				temp = in.readInt();
				for (int i = 0; i < 4; i++) {
					crc ^= (byte)((temp >> ((3 - i) * 8)) & 0xff);
				}
			}
			int read = 0;
			int toRead = temp;
			// The payload is read in chunks of at most 512 bytes, so 1200 bytes arrive as 512, 512
			// and 176 when each read fills its request.
			while (toRead > 0) {
				int num = toRead < buff.length ? toRead : buff.length; 
				if (!waitForData(num)) {
					return false;
				}
				read = in.read(buff,0, num);
				toRead -=read;
				packet.write(buff, 0, read);
			}
			crc = packet.computeCRC(crc);

			// Three bytes remain: two hex CRC characters and ETX.
			if (!waitForData(3)) {
				return false;
			}
            tmpString = "" + (char)in.read() + (char)in.read();
			temp = Integer.parseInt(tmpString, 16);
			if (in.read() != MSGCommConstants.ETX || (crc & 0xff) != temp) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	/**
	 * Polls every 10 ms until len bytes are buffered or tcpTimeout passes; 10000 ms allows about
	 * 1001 checks. The final check decides the result, so data arriving on the last poll still
	 * counts.
	 */
	private boolean waitForData(int len) {
		int time = 0;
		try {
			while (time <= tcpTimeout && in.available() < len) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
				}
				time += 10;
			}
			if (in.available() >= len) {
				return true;
			} else {
				System.out.println("TIMED OUT");
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}
}
