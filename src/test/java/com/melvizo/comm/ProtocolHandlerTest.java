/*
 * Checks ProtocolHandler framing: a packet written for one connection type decodes back to its
 * session, command and payload, a frame with one flipped bit is refused, and a write error from
 * DataPacket.writeTo reaches the caller.
 */
package com.melvizo.comm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ProtocolHandlerTest {

	/**
	 * Writes an INFO packet with the int 42 as payload; sendPacket then advances the packet's
	 * session modulo 256, so 255 becomes 0 and 5 becomes 6, while the frame carries the old value.
	 */
	static byte[] frame(int session, int connType) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ProtocolHandler ph = new ProtocolHandler();
		ph.setConnectionType(connType);
		ph.setOutputStream(out);
		DataPacket p = new DataPacket();
		p.session = session;
		p.command = Communicator.INFO;
		p.writeInt(42);
		assertTrue(ph.sendPacket(p, null, false));
		assertEquals((session + 1) % 256, p.session);
		return out.toByteArray();
	}

	static DataPacket receive(byte[] bytes) {
		ProtocolHandler ph = new ProtocolHandler();
		ph.setInputStream(new ByteArrayInputStream(bytes));
		// The short timeout keeps a refused or short frame from blocking the test.
		ph.setTimeout(100);
		DataPacket p = new DataPacket();
		return ph.receivePacket(p) ? p : null;
	}

	@Test
	public void framesDecodeAndCorruptFramesAreRefused() throws Exception {
		// Connection type 3 adds 13 bytes of framing that type 0 does not, as the length check
		// below shows.
		byte[] serial = frame(255, 3);
		DataPacket p = receive(serial);
		assertEquals(255, p.session);
		assertEquals(Communicator.INFO, p.command);
		p.resetInput();
		assertEquals(42, p.readInt());
		assertEquals(4, p.size());

		byte[] tcp = frame(5, 0);
		assertEquals(serial.length - 13, tcp.length);
		// Flips the lowest bit of a byte near the end of the frame, which receivePacket must
		// detect.
		tcp[tcp.length - 4] ^= 1;
		assertNull(receive(tcp));
	}

	@Test
	public void aPacketThatCannotBeWrittenIsReported() {
		DataPacket p = new DataPacket();
		p.writeInt(0);
		p.writeInt(42);
		// Every write to /dev/full fails with "No space left on device", which writeTo must pass
		// on instead of swallowing.
		try (FileOutputStream full = new FileOutputStream("/dev/full")) {
			p.writeTo(full, 4);
			fail("no error from a full disk");
		} catch (IOException e) {
			assertEquals("No space left on device", e.getMessage());
		}
	}
}
