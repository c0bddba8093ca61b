/*
 * Drives the LDPSendReceive window as a user would. Sending must refuse a file that is not a zip
 * archive and must put every file of a packed project on the device; receiving must save the
 * device project as an .ldp archive; cancelling the save dialog must end without another window.
 * The window is started once for the class, and the tests share it along with the user Preferences
 * node, which keeps the last folder used for sending and for receiving.
 */
package com.melvizo.simplesender;

import static com.melvizo.Ui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melvizo.util.FileUtils;

public class LDPSendReceiveTest {
	/**
	 * The tests expect projects to be unpacked into folders under this path and wait for those
	 * folders to be removed.
	 */
	static final File WORK = new File(System.getProperty("user.home"), "Melvizo/LDPSendReceive");
	static final File DIR = new File("target/ldp").getAbsoluteFile();
	static final Preferences PREFS = Preferences.userNodeForPackage(LDPSendReceive.class);

	@BeforeClass
	public static void start() throws Exception {
		FileUtils.deleteRecursive(DIR);
		DIR.mkdirs();
		LDPSendReceive.main(new String[0]);
		await(AbstractButton.class, b -> "Send LDP".equals(b.getText()));
		await(AbstractButton.class, b -> "Receive LDP".equals(b.getText()));
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void sendRefusesAFileThatIsNoArchive() throws Exception {
		File bad = new File(DIR, "bad.ldp");
		// The file has the .ldp name but plain text content, so it is rejected as an archive.
		write(bad, "no zip");
		click("Send LDP");
		choose(bad);
		assertEquals("File bad.ldp is not a valid project archive.", answer(JOptionPane.OK_OPTION, null));
	}

	@Test
	public void sendPutsTheProjectOnTheDevice() throws Exception {
		device();
		File src = new File(DIR, "Plant1");
		String[] files = { "APL/a.xml", "SYS/APL/b.xml", "MPL/ProgramList.xml", "MasterList.xml" };
		for (String f : files)
			write(new File(src, f), "<" + f + "/>");
		File ldp = new File(DIR, "Plant1.ldp");
		// Packs the four files under src into Plant1.ldp, which Send then unpacks again.
		assertTrue(LDPUtils.createLDP(ldp, src));

		click("Send LDP");
		choose(ldp);
		selectDevice("127.0.0.1");
		// The label shows the project name read from the device; waiting for it lets that request
		// finish before Send is clicked.
		await(JLabel.class, l -> l.getText().equals("Remote project name: Plant1"));
		click("Send");
		// Waits until the file MasterList.xml on the device has its full length.
		waitUntil(() -> new File(DEVICE, "MasterList.xml").length() == "<MasterList.xml/>".length());
		click("Close");
		// After Close, the unpacked copy under WORK is removed.
		waitUntil(() -> !new File(WORK, "Plant1").exists());
		for (String f : files)
			assertEquals("<" + f + "/>", read(new File(DEVICE, f)));
		// The folder of the chosen archive is stored under LAST_LDP_SEND_PATH.
		assertEquals(DIR.getPath(), PREFS.get("LAST_LDP_SEND_PATH", null));
	}

	@Test
	public void receiveSavesTheDeviceProject() throws Exception {
		device();
		write(new File(DEVICE, "MasterList.xml"), "master");
		write(new File(DEVICE, "APL/a.xml"), "apl");
		write(new File(DEVICE, "MPL/ProgramList.xml"), "programs");
		File out = new File(DIR, "received.ldp");
		// The output file already exists, so saving must first ask whether to overwrite it.
		write(out, "old");

		click("Receive LDP");
		selectDevice("127.0.0.1");
		click("Receive");
		// The save dialog proposes the remote project name with .ldp added.
		assertEquals("Plant1.ldp", chooser().getSelectedFile().getName());
		choose(out);
		assertEquals("File received.ldp exists. Overwrite?", answer(JOptionPane.YES_OPTION, null));
		assertEquals("Project exported to received.ldp", answer(JOptionPane.OK_OPTION, null));
		waitUntil(() -> !new File(WORK, "__tmp__").exists());
		assertEquals(DIR.getPath(), PREFS.get("LAST_LDP_RECEIVE_PATH", null));
		try (ZipFile zip = new ZipFile(out)) {
			// Four entries: the three device files plus /project.xml, which holds the content of
			// MPL/ProgramList.xml; every entry name starts with a slash.
			assertEquals(4, zip.size());
			for (String[] e : new String[][] { { "/MasterList.xml", "master" }, { "/APL/a.xml", "apl" },
					{ "/MPL/ProgramList.xml", "programs" }, { "/project.xml", "programs" } }) {
				// 64 bytes hold each of these short texts, so one read per entry is enough.
				byte[] b = new byte[64];
				int n = zip.getInputStream(zip.getEntry(e[0])).read(b);
				assertEquals(e[1], new String(b, 0, n, "UTF-8"));
			}
		}
	}

	@Test
	public void cancelInTheSaveDialogEndsWithoutSaving() throws Exception {
		device();
		write(new File(DEVICE, "MasterList.xml"), "master");
		click("Receive LDP");
		selectDevice("127.0.0.1");
		click("Receive");
		later(chooser()::cancelSelection);
		waitUntil(() -> !new File(WORK, "__tmp__").exists());
		// The extra half second gives a late dialog time to show; the check then fails on any
		// showing window that is not a JFrame.
		Thread.sleep(500);
		assertNull(onEdt(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && !(w instanceof javax.swing.JFrame))
					return w;
			return null;
		}));
	}
}
