/*
 * Runs SenderCommunicator transfers against a local server that either hangs up at once or reads
 * without ever answering. The tests check the error after a lost device, that an unreachable
 * address is reported once per transfer through the message handler and leaves getError null, and
 * that closing the progress dialog stops a transfer.
 */
package com.melvizo.comm;

import static com.melvizo.Ui.*;
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.Test;

public class SenderCommunicatorTest {

	/** A device that accepts the connection, then closes it at once or never answers. */
	static SenderCommunicator sender(boolean hangUp) throws Exception {
		// Port 0 picks a free port, which the CommParams below take over.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				if (!hangUp)
					s.getInputStream().read(new byte[1 << 20]);
				while (!hangUp && s.getInputStream().read() != -1)
					;
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		File f = new File("target/sender/APL/a.xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "a".getBytes());
		SenderCommunicator c = new SenderCommunicator();
		CommParams p = new CommParams();
		p.IP = "127.0.0.1";
		p.port = server.getLocalPort();
		c.setCommParams(p);
		// Gives the progress dialog a parent to be placed over.
		c.setParentComponent(new JFrame());
		c.setBasePath("target/sender");
		// The single file lies at APL/a.xml under the base path, so downloadProgram(-1) creates
		// the remote folder APL and then sends the file as APL/a.xml.
		c.setFileList(Arrays.asList(f));
		return c;
	}

	@Test
	public void aDeviceThatGoesAwayEndsWithAnError() throws Exception {
		SenderCommunicator c = sender(true);
		c.downloadProgram(-1);
		// downloadProgram returns only after the modal progress dialog is hidden, so the error is
		// already set here.
		assertEquals("Unable to send file APL/a.xml", c.getError());
	}

	@Test
	public void aDeviceThatCannotBeReachedIsReportedOnce() throws Exception {
		SenderCommunicator c = sender(true);
		c.setAddress("127.0.0.2");
		List<String> errors = new ArrayList<String>();
		c.setMessageHandler((parent, message) -> errors.add(message));
		c.downloadProgram(-1);
		assertNull(c.getError());
		c.upload(-1);
		assertNull(c.getError());
		assertFalse(c.isReceived());
		assertEquals("[Unable to connect to 127.0.0.2, Unable to connect to 127.0.0.2]", errors.toString());
	}

	@Test
	public void stoppingTheTransferEndsWithAnError() throws Exception {
		SenderCommunicator c = sender(false);
		// downloadProgram blocks until the progress dialog is hidden, so it runs on its own thread
		// while the test drives the dialog.
		Thread t = new Thread(() -> c.downloadProgram(-1));
		t.start();
		ProgressDialog pd = await(ProgressDialog.class, x -> true);
		// stop once connected: the device never answers, so the first request waits 10 s
		waitUntil(c::isConnected);
		Thread.sleep(500);
		// Closing the progress dialog asks "Stop transfer?", and YES stops the transfer.
		later(() -> pd.dispatchEvent(new WindowEvent(pd, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Stop transfer?", answer(JOptionPane.YES_OPTION, null));
		// 15 s is longer than the 10 s that the pending request waits.
		t.join(15000);
		assertFalse(t.isAlive());
		assertEquals("Transfer stopped by user.", c.getError());
	}
}
