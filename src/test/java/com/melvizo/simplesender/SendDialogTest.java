/*
 * Tests SendDialog in both modes against the device from Ui.device(). In program mode a local
 * program is sent over a chosen remote program and then received back into a file set by
 * setReceive. In project mode Link Setup adds a device by direct IP, and a failed address empties
 * the table. show builds a fresh dialog for each test, and the @After method disposes it.
 */
package com.melvizo.simplesender;

import static com.melvizo.Ui.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Test;

import com.melvizo.comm.CommParams;

public class SendDialogTest {
	SendDialog sd;

	@After
	public void close() throws Exception {
		onEdt(() -> {
			sd.dispose();
			return null;
		});
	}

	/**
	 * Empties the device folder, builds the dialog on the event thread and shows it with later,
	 * because the dialog is modal.
	 */
	SendDialog show(boolean project) throws Exception {
		device();
		sd = onEdt(() -> new SendDialog((Frame) null, "Programs", true, project));
		sd.setCommParams(new CommParams());
		later(() -> sd.setVisible(true));
		return sd;
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	@Test
	public void programModeSendsAndReceivesOneProgram() throws Exception {
		File local = new File("target/prog/local.prg");
		write(local, "NEW");
		show(false);
		// The programs are written before the device is selected, because selecting it lists them.
		write(new File(DEVICE, "PRG/a.prg"), "A");
		write(new File(DEVICE, "PRG/b.prg"), "B");
		// One local file, and index 0 picks it as the program to send.
		sd.setFileList(Arrays.asList(local), null);
		sd.setLocalProgNum(0);
		selectDevice("127.0.0.1");
		JList<?> list = await(JList.class, l -> l.getModel().getSize() == 2);
		// The first remote program starts out selected.
		assertEquals(0, list.getSelectedIndex());
		onEdt(() -> {
			list.setSelectedIndex(1);
			return null;
		});
		// Sends local.prg under the selected remote name, PRG/b.prg.
		click("Send");
		File remote = new File(DEVICE, "PRG/b.prg");
		waitUntil(() -> new String(Files.readAllBytes(remote.toPath())).equals("NEW"));
		File got = new File("target/prog/got.prg");
		onEdt(() -> {
			// The program received next is stored under this folder and name instead of its remote
			// name b.prg.
			sd.setReceive(true, got.getParent(), got.getName());
			return null;
		});
		click("Receive");
		// The dialog closes once the receive is done.
		waitUntil(() -> !sd.isShowing() && got.exists());
		assertEquals("NEW", new String(Files.readAllBytes(got.toPath())));
	}

	@Test
	public void linkSetupListsADeviceByAddress() throws Exception {
		show(true);
		click("Link Setup");
		// With default CommParams, neither Internet server nor Serial can be chosen.
		assertFalse(await(JRadioButton.class, b -> b.getText().equals("Internet server")).isEnabled());
		assertFalse(await(JRadioButton.class, b -> b.getText().equals("Serial")).isEnabled());
		click("Direct connection (IP)");
		// The first option pane is confirmed as it is; the second takes the address as its input
		// value.
		answer(JOptionPane.OK_OPTION, null);
		answer(JOptionPane.OK_OPTION, "127.0.0.1");
		JTable t = selectDevice("127.0.0.1");
		// Column 1 holds the hostname and column 4 the fourth line of Ui.INFO.
		assertEquals("msg-standin", t.getValueAt(0, 1));
		assertEquals("ACME", t.getValueAt(0, 4));

		click("Link Setup");
		answer(JOptionPane.OK_OPTION, null);
		answer(JOptionPane.OK_OPTION, "127.0.0.2");
		assertEquals("Unable to connect to 127.0.0.2", answer(JOptionPane.OK_OPTION, null));
		waitUntil(() -> t.getRowCount() == 0);
	}
}
