package com.melvizo.comm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.melvizo.Ui;

public class CommunicatorTest {

	/**
	 * Sets only the connection type and the address; every other parameter keeps its CommParams
	 * default.
	 */
	static Communicator direct(String ip) {
		Communicator c = new Communicator();
		CommParams p = new CommParams();
		p.connectionType = CommParams.DIRECT_CONN;
		p.IP = ip;
		c.setCommParams(p);
		return c;
	}

	@Test
	public void tcpRequestsReachTheDevice() throws Exception {
		Ui.device();
		// Gives remoteFileExists a file at the remote root to find.
		Files.write(new File(Ui.DEVICE, "a.txt").toPath(), "x".getBytes());
		Communicator c = direct("127.0.0.1");
		assertEquals(Ui.INFO, c.getInfo());
		assertFalse(c.isConnected());
		assertEquals("Plant1", c.getRemoteProjectName(true));
		assertTrue(c.openConnection());
		assertTrue(c.sendPing());
		// Example: "APL\a.xml" becomes "/LMSG/APL/a.xml", with the backslash turned into a slash
		// and the /LMSG root put in front.
		assertEquals("/LMSG/APL/a.xml", c.getPath("APL\\a.xml", true));
		assertTrue(c.remoteFileExists("a.txt"));
		assertFalse(c.remoteFileExists("b.txt"));
		assertTrue(c.restart());
		c.closeConnection();
		assertFalse(c.isConnected());
		// A closed connection is not reopened by a ping, so the ping fails.
		assertFalse(c.sendPing());
	}

	@Test
	public void failedConnectionIsReportedWithoutAWaitingDialog() throws Exception {
		final List<String> errors = new ArrayList<String>();
		final Communicator c = direct("127.0.0.2");
		c.setMessageHandler((parent, message) -> errors.add(message));
		ExecutorService ex = Executors.newSingleThreadExecutor();
		// openConnection runs on another thread with a 10 s limit, so a failure that waited on a
		// modal dialog would fail the test instead of hanging it.
		Future<Boolean> opened = ex.submit(c::openConnection);
		try {
			assertFalse(opened.get(10, TimeUnit.SECONDS));
		} finally {
			ex.shutdownNow();
		}
		assertEquals("[Unable to connect to 127.0.0.2]", errors.toString());
		// A failed connect must not count as a stop by the user.
		assertFalse(c.isCanceled());
	}

	@Test
	public void theLoggerGetsOneConsoleHandler() {
		// Two instances share the static logger, which must still hold exactly one console
		// handler.
		new Communicator();
		new Communicator();
		assertEquals(1, Communicator.logger.getHandlers().length);
	}

	@Test
	public void serialLineReachesTheDevice() throws Exception {
		File a = new File("target/ttyA").getAbsoluteFile(), b = new File("target/ttyB").getAbsoluteFile();
		// The socat command links two pseudo-terminals at target/ttyA and target/ttyB; the device
		// listens on one end and the Communicator uses the other.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
		try {
			Ui.waitUntil(() -> a.exists() && b.exists());
			new File(Ui.DEVICE, "PRG").mkdirs();
			Files.write(new File(Ui.DEVICE, "PRG/a.prg").toPath(), "A".getBytes());
			// startSerial returns the open port, which is closed once the checks are done.
			javax.comm.SerialPort port = new MSGDeviceStandIn(Ui.DEVICE, "Plant1", Ui.INFO).startSerial(a.getPath());
			Communicator c = new Communicator();
			CommParams p = new CommParams();
			p.serialPort = b.getPath();
			c.setCommParams(p);
			c.setConnectionType(CommParams.SERIAL_CONN);
			assertEquals(Ui.INFO, c.getInfo());
			// each open sends command 256, which no answer may follow, so a new connection reads its own replies
			assertEquals("Plant1", c.getRemoteProjectName(true));
			assertEquals("Plant1", c.getRemoteProjectName(false));
			assertTrue(c.remoteFileExists("PRG/a.prg"));
			c.closeConnection();
			port.close();
		} finally {
			socat.destroy();
		}
	}
}
