/*
 * Tests MSGSelectDialog and DiscoverMSG against the device that Ui.device() announces on the local
 * network. OK must hand back the chosen row and fill the caller's CommParams, Cancel must clear
 * every result, and discovery replies must change the table only on the event thread.
 */
package com.melvizo.comm;

import static com.melvizo.Ui.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MSGSelectDialogTest {

	@Test
	public void okHandsBackTheChosenDeviceAndCancelNull() throws Exception {
		device();
		// The dialog is modal, so it is built on the event thread and shown with later, because
		// setVisible(true) blocks until it closes.
		MSGSelectDialog d = onEdt(() -> new MSGSelectDialog((Frame) null, "Select MSG", true));
		d.setCommunicator(new Communicator());
		CommParams params = new CommParams();
		d.setCommParams(params, true);
		d.setFilter(DiscoverMSG.LMSG);
		later(() -> d.setVisible(true));
		selectDevice("127.0.0.1");
		click("OK");
		// OK closes the dialog on the event thread, so the result is polled for.
		waitUntil(() -> d.getMsg() != null);
		assertEquals("127.0.0.1", d.getIP());
		// The row is the IP followed by the first five lines of Ui.INFO; the sixth line, the
		// hostname, is read from getSelectedMsg instead.
		assertArrayEquals(new String[] { "127.0.0.1", "7", "1000", "ACME", "LMSG", "1.0" }, d.getMsg());
		assertEquals("msg-standin", d.getSelectedMsg().hostname);
		assertSame(params, d.getCommParams());
		assertEquals("127.0.0.1", params.IP);

		// A second showing followed by Cancel must clear the results the first OK left.
		later(() -> d.setVisible(true));
		click("Cancel");
		waitUntil(() -> d.getIP() == null);
		assertNull(d.getSelectedMsg());
		assertNull(d.getCommParams());
	}

	@Test
	public void lanRepliesFillTheTableOnTheEventThread() throws Exception {
		device();
		JTable table = onEdt(JTable::new);
		DiscoverMSG discover = new DiscoverMSG(table);
		List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
		// Records, for each model change, whether it ran on the event thread; a single false fails
		// the test.
		table.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		later(discover::discover);
		waitUntil(() -> onEdt(table::getRowCount) > 0);
		// Discovery is closed before the check so that no further replies change the list.
		discover.close();
		assertFalse(onEventThread.contains(false));
	}
}
