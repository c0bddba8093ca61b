/*
 * Holds one packet's bytes and lets them be read back. Writes go through a DataOutputStream into
 * the inherited buffer, and a DataInputStream over a ByteArrayInputStream reads from that same
 * array, so bytes written earlier can be parsed in the same order. resetInput() moves reading back
 * to the start, and writeTo() sends the written bytes from a chosen offset.
 */
package com.melvizo.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataPacket extends ByteArrayOutputStream {

	public static final char MODE_ENQ = '1';

	public static final char MODE_ACK = '2';

	public static final char MODE_NACK = '3';

	public static final char MODE_WAIT = '4';

	public static final char MODE_PING = '5';

	int session;

	char mode = MODE_ENQ;

	char reserve = '0';

	char dataType = '0';

	int command;

	byte crc;

	/**
	 * This initializer runs after super(66000), so it wraps the same array the output side fills.
	 * Reads are bounded by 65000, not by count.
	 */
	private ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 65000);

	private DataInputStream dis;
	private DataOutputStream dos;

	public DataPacket() {
		super(66000);
		// The stream is still at position 0, so the mark is the buffer start and resetInput()
		// returns there. ByteArrayInputStream ignores the read limit.
		bais.mark(32000);
		
		dos = new DataOutputStream(this);
		dis = new DataInputStream(bais);
	}

	public byte computeCRC(byte crc) {
		// XORs every written byte into the seed. For example, seed 0 with bytes 0x01 and 0x03
		// gives 0x02.
		for (int i = 0; i < count; i++) {
			crc ^= buf[i];
		}

		return crc;
	}

	public boolean checkCRC() {
		return true;
	}

	public void resetInput() {
		bais.reset();		
	}
	
	public void writeBytes(String bytes, boolean terminate) {
		try {
			// Uses the platform default charset. With terminate set, a single 0 byte follows the
			// text.
			write(bytes.getBytes());
			if (terminate) {
				write(0);
			}
		} catch (IOException e) {
		}
	}

	public void writeInt(int i) {
		try {
			dos.writeInt(i);
		} catch (IOException e) {
		}
	}

	public void writeDouble(double i) {
		try {
			dos.writeDouble(i);
		} catch (IOException e) {
		}
	}

	/**
	 * Sends the bytes from offset up to count; nothing is sent when offset >= count. A failing
	 * stream is reported to the caller.
	 */
	public void writeTo(OutputStream out, int offset) throws IOException {
		if (count - offset > 0) {
			out.write(buf, offset, count - offset);
		}
	}
	
	public int read() throws IOException {
		return dis.read();
	}

	public String readString(int offset, int len) {
		return new String(buf, offset, len);
	}

	/**
	 * Each byte becomes one char. The terminating newline is consumed but not appended.
	 */
	public String readString() {
		StringBuffer sb = new StringBuffer();
		int b;

		try {
			// read up to the next newline or the end of the input
			while ((b = read()) != 10 && b != -1) {
				sb.append((char) b);
			}
		} catch (IOException e) {
		}

		return sb.toString();
	}

	public int readInt() throws IOException {
		return dis.readInt();
	}

	public double readDouble() throws IOException {
		return dis.readDouble();
	}

	
	
}
