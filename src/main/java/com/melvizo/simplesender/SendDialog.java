/*
 * Swing dialog that lets the user pick a device from a discovery table, optionally pick one of its
 * programs, and send or receive through a SenderCommunicator. DiscoverMSG fills jtblMsg. Selecting
 * a row asks the device for its program list and remote project name, and both later decide
 * whether sending or receiving may go ahead. The text of the single action button, set by
 * setReceive, decides whether a click sends or receives. Connection settings live in a CommParams
 * object that refresh, setVisible and listPrograms read to choose between direct, serial and LAN
 * behaviour.
 */
package com.melvizo.simplesender;

import com.melvizo.comm.CommParams;
import com.melvizo.comm.Communicator;
import com.melvizo.comm.ConnectionTypePanel;
import com.melvizo.comm.DiscoverMSG;
import com.melvizo.comm.MSG;
import com.melvizo.comm.MSGCommStrings;
import com.melvizo.comm.SenderCommunicator;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SendDialog extends JDialog implements ActionListener {
	JPanel jpnlHolder = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JToolBar jtbToolBar = new JToolBar();
	JButton jbtnRefresh = new JButton();
	/**
	 * The icon is loaded while fields initialise, before the constructor body runs.
	 */
	JButton jbtnConnection = new JButton("Link Setup", new ImageIcon(getClass().getClassLoader().getResource(
			"com/melvizo/images/WebComponent24.gif")));
	JPanel jpnlCenter = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JScrollPane jspTable = new JScrollPane();
	JTable jtblMsg = new JTable();
	JScrollPane jspList = new JScrollPane();
	DefaultListModel progsModel = new DefaultListModel();
	JList jlstPrograms = new JList(progsModel);
	JButton jbtnSend = new JButton();
	JButton jbtnClose = new JButton();
	/**
	 * Discovery results are written into jtblMsg, and the table row index is later used to fetch
	 * the matching MSG.
	 */
	DiscoverMSG discover = new DiscoverMSG(jtblMsg);
	SenderCommunicator comm = new SenderCommunicator();
	CommParams commParams = new CommParams();
	/**
	 * Set from the constructor argument; it decides whether the program list is laid out and which
	 * index is passed to the communicator.
	 */
	private boolean isProject = false;
	private String remotePrjName, localPrjName;
	private JLabel jlblRemotePrj = new JLabel("Remote project name:");
	private int projectType;
	/**
	 * Stays -1 until listPrograms sees a device. It becomes 1 when the device's projects mention
	 * "SPC-M" and 0 for "LMSG", and it is never reset, so a later device matching neither keeps
	 * the earlier value.
	 */
	private int remoteType = -1;

	/**
	 * Constructs a new Sender Dialog
	 * 
	 * @param frame - Parent frame
	 * @param title - Dialog Title
	 * @param modal - modal dialog ?
	 * @param prog - project mode flag; the program list is hidden when set
	 */
	public SendDialog(Frame frame, String title, boolean modal, boolean prog) {
		super(frame, title, modal);
		// Must be assigned before jbInit, which reads it to decide whether the program list is
		// added to the layout.
		isProject = prog;
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			// A layout failure is only printed, so the dialog is still built and its communicator
			// still gets its parent component.
			ex.printStackTrace();
		}
		comm.setParentComponent(this);
	}

	/**
	 * Returns the received state reported by the communicator.
	 */
	public boolean isReceived() {
		return comm.isReceived();
	}

	/**
	 * Set program work directory.
	 */
	public void setWorkDir(String dir) {
		comm.setBasePath(dir);
	}

	/**
	 * Only the button text changes here. actionPerformed matches that text, so "Receive" routes
	 * the same button to receiveProject.
	 */
	public void setReceive(boolean rcv, String path, String prog) {
		comm.setProgramName(path, prog);
		if (rcv) {
			jbtnSend.setText("Receive");
		} else {
			jbtnSend.setText("Send");
		}
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Dispatch is by action command, which for these buttons is their current text. The
		// connection button's command is its label "Link Setup", so it is recognised by its source
		// instead.
		if (cmd.equals("Close"))
			setVisible(false);
		else if (cmd.equals("Refresh")) {
			discover.discover();
		} else if (cmd.equals("Send")) {
			sendProgram();
		} else if (cmd.equals("Receive")) {
			receiveProject();
		} else if (e.getSource() == jbtnConnection)
			connType();
	}

	/**
	 * Display the connection type dialog.<br>
	 * Updates the frame according to the selection.
	 */
	private void connType() {

		ConnectionTypePanel connTypePanel = new ConnectionTypePanel();
		connTypePanel.enableSerial(commParams.serialEnabled);
		connTypePanel.setConnectionType(commParams.connectionType);
		int res = JOptionPane.showConfirmDialog(this, connTypePanel, MSGCommStrings.ttl_Connection_type,
				JOptionPane.OK_CANCEL_OPTION);
		if (res == JOptionPane.OK_OPTION) {
			commParams.connectionType = connTypePanel.getConnectionType();
			comm.setConnectionType(commParams.connectionType);
			discover.setConnectionType(commParams.connectionType);
			// The new connection type is applied to both the communicator and the discoverer
			// before refresh runs, so the refresh already uses it.
			refresh();
		}

	}

	private void refresh() {

		// The program list is emptied first so that entries from the previously selected device
		// never remain after a refresh.
		progsModel.removeAllElements();
		if (commParams.connectionType == CommParams.DIRECT_CONN) {
			String ip = JOptionPane.showInputDialog(this, "Enter IP Address", comm.getAddress());
			// A cancelled prompt returns null and leaves the current address untouched.
			if (ip != null) {
				commParams.IP = ip;
				comm.setAddress(ip);
				discover.setMSG(ip, comm.getInfo());
				if (jtblMsg.getRowCount() > 0) {
					// Selecting row 0 fires the table selection listener, which loads that
					// device's program list.
					jtblMsg.getSelectionModel().setSelectionInterval(0, 0);
					if (isProject) {
						jbtnSend.setEnabled(true);
					}
				}
			}
			// The direct connection has no discovery step; the entry built from the typed address
			// is the whole result.
			return;
		} else if (commParams.connectionType == CommParams.SERIAL_CONN) {
			discover.setMSG("0.0.0.0");

		}
		discover.discover();
	}

	/**
	 * Send user program.
	 */
	private void sendProgram() {
		// The name check applies only outside project mode, and only when both names are known and
		// the remote name is neither empty nor "default". For example, local "A" and remote "B"
		// show an error and nothing is sent.
		if (!isProject && localPrjName != null && remotePrjName != null && !remotePrjName.equals("")
				&& !remotePrjName.equals("default")) {
			if (!localPrjName.equals(remotePrjName)) {
				JOptionPane.showMessageDialog(this, "Remote project name not the same as project name.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		if (!isProject) {
			// Passes the selected list index, which is -1 when no program is selected.
			comm.downloadProgram(jlstPrograms.getSelectedIndex());
		} else {
			// Starts at YES_OPTION. A matching or unknown device type
			// therefore sends without asking, and only a cross-type send needs confirmation.
			int res = JOptionPane.YES_OPTION;
			// projectType 0 with remoteType 1, or projectType 1 with remoteType 0, asks for
			// confirmation; every other combination sends directly.
			if (remoteType == 1 && projectType == 0) {
				res = JOptionPane.showConfirmDialog(this, "Are you sure you want to send MSG project to SPC-M ?",
						"Send", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			} else if (remoteType == 0 && projectType == 1) {
				res = JOptionPane.showConfirmDialog(this, "Are you sure you want to send SPC project to MSG ?", "Send",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			}
			if (res == JOptionPane.YES_OPTION) {
				comm.downloadProgram(-1);
			}
		}

		if (comm.isError()) {
			JOptionPane.showMessageDialog(this, comm.getError(), "Error", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Receive user program.
	 */
	private void receiveProject() {
		// Uses the same name guard as sendProgram, so a mismatch stops the transfer before
		// anything is received.
		if (!isProject && localPrjName != null && remotePrjName != null && !remotePrjName.equals("")
				&& !remotePrjName.equals("default")) {
			if (!localPrjName.equals(remotePrjName)) {
				JOptionPane.showMessageDialog(this, "Remote project name not the same as project name.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		if (!isProject) {
			comm.upload(jlstPrograms.getSelectedIndex());
		} else {
			comm.upload(-1);
		}
		if (comm.isError()) {
			JOptionPane.showMessageDialog(this, comm.getError(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		// The dialog closes after every upload attempt, once any error message has been dismissed.
		setVisible(false);
	}

	/**
	 * Set project file list.
	 */
	public void setFileList(List<File> list, String prjName) {
		comm.setFileList(list);
		localPrjName = prjName;
	}

	public void setLocalPrjName(String prjName) {
		localPrjName = prjName;
	}

	public void setLocalProgNum(int progNum) {
		comm.setLocalProgNum(progNum);
	}

	public void setProjectType(int prjType) {
		comm.setProjectType(prjType);
		// Type 0 maps to the LMSG filter and every other type to JDOORS.
		discover.setFilter(prjType == 0 ? DiscoverMSG.LMSG : DiscoverMSG.JDOORS);
		projectType = prjType;
	}

	private void jbInit() throws Exception {
		jpnlHolder.setLayout(borderLayout1);
		jbtnRefresh.setText("Refresh");
		jbtnRefresh.setVerticalTextPosition(SwingConstants.BOTTOM);
		jbtnRefresh.setHorizontalTextPosition(SwingConstants.CENTER);
		jbtnRefresh.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/Refresh24.gif")));
		jbtnRefresh.addActionListener(this);
		jbtnConnection.setVerticalTextPosition(SwingConstants.BOTTOM);
		jbtnConnection.setHorizontalTextPosition(SwingConstants.CENTER);
		jbtnConnection.addActionListener(this);
		jtbToolBar.setFloatable(false);
		jpnlCenter.setLayout(gridBagLayout1);
		jbtnSend.setText("Send");
		jbtnSend.addActionListener(this);
		// Disabled until a program is selected, or in project mode until a device row is selected.
		jbtnSend.setEnabled(false);
		jbtnClose.setText("Close");
		jbtnClose.addActionListener(this);
		// Only the table gets a preferred size; the rest of the layout is sized by pack.
		jspTable.setPreferredSize(new Dimension(553, 203));
		getContentPane().add(jpnlHolder);
		jpnlHolder.add(jtbToolBar, BorderLayout.NORTH);
		jtbToolBar.add(jbtnRefresh);
		jtbToolBar.add(jbtnConnection);
		jpnlHolder.add(jpnlCenter, BorderLayout.CENTER);
		jpnlCenter.add(jspTable, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.5, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		jpnlCenter.add(jlblRemotePrj, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		jspTable.getViewport().add(jtblMsg, null);
		// In project mode the list is never added, but listPrograms still fills its model.
		if (!isProject) {
			jpnlCenter.add(jspList, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.5, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		}
		jspList.getViewport().add(jlstPrograms, null);
		jpnlCenter.add(jbtnSend, new GridBagConstraints(0, 3, 1, 1, 0.5, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		jpnlCenter.add(jbtnClose, new GridBagConstraints(1, 3, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		jtblMsg.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jtblMsg.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent lse) {
				// listPrograms runs first because clearing the list can fire the list listener and
				// disable the button; enabling afterwards keeps the project-mode button usable.
				listPrograms();
				if (isProject && jtblMsg.getSelectedRow() != -1) {
					jbtnSend.setEnabled(true);
				}

			}
		});

		jlstPrograms.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlstPrograms.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent lse) {
				// The button is enabled only when a program is selected in a non-empty list.
				if (jlstPrograms.getSelectedIndex() == -1 || progsModel.size() == 0)
					jbtnSend.setEnabled(false);
				else
					jbtnSend.setEnabled(true);
			}
		});
	}

	private void listPrograms() {
		progsModel.removeAllElements();
		jlstPrograms.repaint();
		// With no device row selected, the list is left empty.
		if (jtblMsg.getSelectedRow() == -1)
			return;
		MSG msg = discover.getMSG(jtblMsg.getSelectedRow());
		if (msg == null)
			return;
		if (commParams.connectionType == CommParams.LAN_CONN || commParams.connectionType == CommParams.DIRECT_CONN)
			comm.setAddress(msg.IP);
		if (msg.projects.indexOf("SPC-M") != -1) {
			remoteType = 1;
		} else if (msg.projects.indexOf("LMSG") != -1) {
			remoteType = 0;
		}
		// The wait cursor covers the query to the device and is restored at the end of every path
		// that reaches it.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		String[] programs = comm.listPrograms(true);
		if (programs != null) {
			// The remote project name is only refreshed when the program query succeeds; on
			// failure it keeps its previous value.
			remotePrjName = comm.getRemoteProjectName(true);
			if (remotePrjName != null) {
				jlblRemotePrj.setText("Remote project name: " + remotePrjName);
			} else {
				jlblRemotePrj.setText("Remote project name: ");
			}

		}
		if (programs != null) {
			for (int i = 0; i < programs.length; i++) {
				progsModel.addElement(programs[i]);
			}

			int index = comm.getRunningIndex();
			// The bounds check ignores negative or out-of-range running indexes, so only a valid
			// program is preselected.
			if (index >= 0 && index < programs.length) {
				jlstPrograms.setSelectedIndex(index);
				jlstPrograms.ensureIndexIsVisible(index);
			}

			repaint();
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public void setCommParams(CommParams params) {
		// The same object is also handed to the communicator, and the discoverer is set to its
		// connection type.
		commParams = params;
		comm.setCommParams(params);
		discover.setConnectionType(commParams.connectionType);
		if (commParams.connectionType == CommParams.DIRECT_CONN)
			discover.setMSG(commParams.IP);
	}

	@Override
	public void setVisible(boolean vis) {
		if (vis) {
			// Showing always resets the discovery filter to LMSG, replacing any filter set by
			// setProjectType.
			discover.setFilter(DiscoverMSG.LMSG);
			if (commParams.connectionType == CommParams.DIRECT_CONN) {
				// A direct connection probes the stored IP instead of running discovery.
				updateDeviceInfo(commParams.IP);
			} else {
				discover.discover();
			}
		} else {
			// Hiding the dialog also closes the discoverer before the window goes away.
			discover.close();
		}
		super.setVisible(vis);
	}

	/**
	 * Checks if the specified IP address is reachable. If so, requests the device info and sets it in the status
	 * table; otherwise only the address is set.
	 * 
	 * @param ip - address to check
	 */
	private void updateDeviceInfo(String ip) {
		Socket s = new Socket();
		try {
			// Probes port 3534 with a 200 ms timeout. Timeouts and other I/O errors are ignored,
			// so a failed connect just leaves the socket unconnected.
			s.connect(new InetSocketAddress(Communicator.getAddress(ip), 3534), 200);
		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
		}
		// Only a successful probe leads to a request for device info. The probe socket is closed
		// first, and an unreachable device is listed by address only.
		if (s.isConnected()) {
			try {
				s.close();
			} catch (IOException e) {
			}
			discover.setMSG(ip, comm.getInfo());
		} else
			discover.setMSG(ip);
	}

	public String getRemoteProjectName() {
		return remotePrjName;
	}

}
