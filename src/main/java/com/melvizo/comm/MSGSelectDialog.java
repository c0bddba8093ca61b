/*
 * Shows a dialog listing devices in a table that a DiscoverMSG instance fills, and returns the one
 * the user picks. OK copies the selected row into msgData, selectedMSG, IP and commParams. Cancel,
 * Escape or closing the window clears IP, selectedMSG and commParams. The refresh and link buttons
 * re-run discovery or probe one device, using the locally chosen connection type. setCommunicator
 * must be called before setVisible(true), and setCommParams before OK, link or a direct or serial
 * refresh, because those paths dereference comm and commParams without checks.
 */
package com.melvizo.comm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MSGSelectDialog implements ActionListener {
	private JPanel centerPanel = new JPanel();
	private JTable msgTable = new JTable();
	private JScrollPane tableScroll = new JScrollPane(msgTable);
	private JToolBar toolBar = new JToolBar();
	private JButton refreshButton = new JButton(new ImageIcon(
			getClass().getClassLoader().getResource("com/melvizo/images/Refresh24.gif")));
	private JButton linkButton = new JButton(new ImageIcon(
			getClass().getClassLoader().getResource("com/melvizo/images/WebComponent24.gif")));
	private JPanel buttonPanel = new JPanel();
	private JButton okButton = new JButton(MSGCommStrings.btn_OK);
	private JButton cancelButton = new JButton(MSGCommStrings.btn_Cancel);

	/**
	 * The discovery helper is built around msgTable, so its row indexes line up with the table's
	 * rows when getMSG(row) is called on OK.
	 */
	private DiscoverMSG discover = new DiscoverMSG(msgTable);
	private String IP = null;
	private String[] msgData = null;
	/**
	 * The connection type the user picked in this dialog. It is copied into commParams only when
	 * OK is pressed; refresh uses it meanwhile.
	 */
	private int connectionType = CommParams.LAN_CONN;
	private CommParams commParams;
	private Communicator comm;
	private MSG selectedMSG;
	private JDialog dlgSelector;

	public MSGSelectDialog(Frame frame, String title, boolean modal) {
		this.dlgSelector = new JDialog(frame, title, modal);
		initDialog();
	}
	public MSGSelectDialog(Dialog frame, String title, boolean modal) {
		this.dlgSelector = new JDialog(frame, title, modal);
		initDialog();
	}

	private class CloseAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			cancelAction();
		}
	}

	/**
	 * Nulling commParams makes getCommParams return null after a cancel, so callers can tell it
	 * apart from a confirmed choice.
	 */
	private void cancelAction() {
		IP = null;
		selectedMSG = null;
		commParams = null;
		setVisible(false);
	}

	/**
	 * With updateCommunicator true and a communicator already set, the communicator receives the
	 * same params before the local copy is updated.
	 */
	public void setCommParams(CommParams params, boolean updateCommunicator) {
		if (updateCommunicator && comm != null) {
			comm.setCommParams(params);
		}
		setCommParams(params);
		
	}
	/**
	 * params must not be null. For a direct connection the device at params.IP is probed at once,
	 * so comm must already be set.
	 */
	public void setCommParams(CommParams params) {
		commParams = params;
		connectionType = commParams.connectionType;
		IP = commParams.IP;
		discover.connectionType = commParams.connectionType;
		if (this.connectionType == CommParams.DIRECT_CONN) {
			updateDeviceInfo(commParams.IP);
		}
	}

	/**
	 * A 200 ms TCP connect to port 3534 only tests reachability. On success the socket is closed
	 * and comm.getInfo() supplies the device details; on timeout or any IO error the IP is listed
	 * without info.
	 */
	private void updateDeviceInfo(String ip) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(Communicator.getAddress(ip), 3534), 200);
		} catch (SocketTimeoutException ste) {
		} catch (IOException ioe) {
		}
		if (s.isConnected()) {
			try {
				s.close();
			} catch (IOException ioe) {
			}
			discover.setMSG(ip, comm.getInfo());
		} else {
			//not available
			discover.setMSG(ip);
		}
	}
	public CommParams getCommParams() {
		return commParams;
	}

	public void setCommunicator(Communicator dc) {
		comm = dc;
		comm.setParentComponent(dlgSelector);
	}

	/**
	 * After a row is confirmed, callers that opened the dialog as modal can read getIP, getMsg,
	 * getSelectedMsg and getCommParams once setVisible(true) returns.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src.equals(okButton)) {
			int row = msgTable.getSelectedRow();
			// With nothing selected, the dialog stays open after the error box.
			if (row == -1) {
				JOptionPane.showMessageDialog(dlgSelector,
						 MSGCommStrings.msg_You_must_select_device,
						 MSGCommStrings.ttl_Error,
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// msgData layout: index 0 is column 0 (the IP), indexes 1 to 4 are table columns 2 to
			// 5 (for example i = 1 reads column 2), column 1 is skipped, and index 5 holds the
			// Linux version.
			msgData = new String[6];
			msgData[0] = (String)msgTable.getValueAt(row, 0);
			for (int i = 1; i < 5; i++) {
				msgData[i] = (String)msgTable.getValueAt(row, (i + 1));
			}
			selectedMSG = discover.getMSG(row);
			IP = (String)msgTable.getValueAt(row, 0);
			commParams.IP = IP;
			// If the version lookup throws, the error is only printed and msgData[5] stays null.
			// The rest of the selection is still committed.
			try {
				commParams.linuxMSGVersion = discover.getMSG(row).linuxMSGVersion;
				msgData[5] = commParams.linuxMSGVersion;
			} catch (Exception ex) {
				System.out.println(getClass() + ", actionPerformed(), ex: " + ex.getMessage());
			}
			commParams.connectionType = connectionType;
			setVisible(false);
		} else if (src.equals(cancelButton)) {
			cancelAction();
		} else if (src.equals(refreshButton)) {
			refresh();
		} else if (src.equals(linkButton)) {
			// The type chosen here changes only the dialog's local type and the discovery type.
			// commParams keeps its old type until OK.
			ConnectionTypePanel connTypePanel = new ConnectionTypePanel();
			connTypePanel.enableSerial(commParams.serialEnabled);
			connTypePanel.setConnectionType(connectionType);
			int res = JOptionPane.showConfirmDialog(dlgSelector,
						connTypePanel, 
						MSGCommStrings.ttl_Connection_type,
						JOptionPane.OK_CANCEL_OPTION);
			if (res != JOptionPane.OK_OPTION) {
				return;
			}
			connectionType = connTypePanel.getConnectionType();
			discover.connectionType = connectionType;
			refresh();
		} else if (src.equals(dlgSelector)) {
			IP = null;
			selectedMSG = null;
			commParams = null;
			setVisible(false);
		} else {
			System.out.println("Src: " + src);
		}
	}

	private void refresh() {
		if (connectionType == CommParams.DIRECT_CONN) {
			// Cancelling the prompt sets IP to null and skips the probe.
			IP = JOptionPane.showInputDialog(dlgSelector, 
					MSGCommStrings.msg_Enter_IP_address, IP);
			if (IP != null) {
				// The typed IP and the chosen type sit in commParams only while comm.getInfo()
				// runs, then the old values are restored. commParams changes for good only on OK.
				int oldct = commParams.connectionType;
				commParams.connectionType = connectionType;
				String oldIP = commParams.IP;
				commParams.IP = IP;
				discover.setMSG(IP, comm.getInfo());
				commParams.IP = oldIP;
				commParams.connectionType = oldct;
				// Selecting the first row lets the selection listener enable OK right away.
				if (msgTable.getRowCount() > 0) {
					msgTable.getSelectionModel().setSelectionInterval(0,0);
				}
			}
		} else if (connectionType == CommParams.SERIAL_CONN) {
			int oldct = commParams.connectionType;
			comm.setConnectionType(CommParams.SERIAL_CONN);
			discover.setMSG("0.0.0.0", comm.getInfo());
			commParams.connectionType = oldct;
			comm.setConnectionType(oldct);
		} else {
			discover.discover();
		}
	}

	public void setFilter(int filter) {
		discover.setFilter(filter);
	}

	public String getIP() {
		return IP;
	}

	public String[] getMsg() {
		return msgData;
	}

	public MSG getSelectedMsg() {
		return selectedMSG;
	}

	private void initDialog() {
		centerPanel.setLayout(new BorderLayout());
		toolBar.setFloatable(false);
		refreshButton.setToolTipText(MSGCommStrings.ttp_Refresh);
		refreshButton.setActionCommand("Refresh");
		refreshButton.addActionListener(this);
		linkButton.addActionListener(this);
		linkButton.setToolTipText(MSGCommStrings.ttp_Link_Setup);
		linkButton.setActionCommand("Link");
		okButton.addActionListener(this);
		// OK starts disabled and the selection listener below turns it on only while a row is
		// selected.
		okButton.setEnabled(false);
		cancelButton.addActionListener(this);
		msgTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		msgTable.getTableHeader().setReorderingAllowed(false);
		msgTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// getColumn throws if fewer than six columns exist at this point.
		msgTable.getColumnModel().getColumn(0).setPreferredWidth(115);
		msgTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		msgTable.getColumnModel().getColumn(2).setPreferredWidth(80);
		msgTable.getColumnModel().getColumn(3).setPreferredWidth(80);
		msgTable.getColumnModel().getColumn(4).setPreferredWidth(110);
		msgTable.getColumnModel().getColumn(5).setPreferredWidth(200);
		msgTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click on a selected row goes through the same OK branch by faking an
				// event whose source is okButton.
				if (e.getClickCount() == 2) {
					int row = msgTable.getSelectedRow();
					if (row != -1) {
						actionPerformed(new ActionEvent(okButton,
								ActionEvent.ACTION_PERFORMED,
								okButton.getActionCommand()));
					}
				}
			}
		});
		msgTable.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent me) {
				// The hovered row is found from the pointer's y position, assuming equal row
				// heights. For example, y = 40 with a row height of 16 gives row 2. Column 5's
				// text becomes the tooltip, and there is none below the last row.
				int row = me.getY() / msgTable.getRowHeight();
				if (row < msgTable.getRowCount()) {
					msgTable.setToolTipText((String)msgTable.getValueAt(row, 5));
				} else {
					msgTable.setToolTipText(null);
				}
			}
		});
		msgTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (msgTable.getSelectedRow() != -1) {
					okButton.setEnabled(true);
				} else {
					okButton.setEnabled(false);
				}
			}
		});

		dlgSelector.getContentPane().add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(tableScroll, BorderLayout.CENTER);
		dlgSelector.getContentPane().add(toolBar, BorderLayout.NORTH);
		toolBar.add(refreshButton);
		toolBar.add(linkButton);
		dlgSelector.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		// Escape is bound on the root pane, so it works whichever child has focus, and it runs
		// cancelAction.
		dlgSelector.getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "close");
		dlgSelector.getRootPane().getActionMap().put("close", new CloseAction());
		dlgSelector.pack();
		// setSize after pack overrides the packed size with a fixed 500×300.
		dlgSelector.setSize(500,300);
		dlgSelector.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				IP = null;
				selectedMSG = null;
				commParams = null;
				setVisible(false);
			}
		});
	}

	/**
	 * Each time the dialog is shown, the communicator's parent is set to this dialog and a fresh
	 * discovery starts; each hide closes discovery. When modal, dlgSelector.setVisible(true)
	 * blocks until one of the hide paths runs.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			comm.setParentComponent(dlgSelector);
			discover.discover();
		} else {
			discover.close();
		}
		dlgSelector.setVisible(visible);
	}

	public void setLocationRelativeTo(Component c) {
		dlgSelector.setLocationRelativeTo(c);
	}

}
