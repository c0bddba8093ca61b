/*
 * Finds peers and lists them in a JTable through its own table model. For LAN connections, a
 * background Receiver joins a multicast group on port 4446, sends "Report" five times, and turns
 * tagged replies into MSG rows, which are added on the event thread. For direct connections the
 * last remembered entry is shown, and for serial a single fixed row is shown. setConnectionType()
 * and setFilter() decide what discover() does, and close() leaves the group and ends the receiver.
 */
package com.melvizo.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DiscoverMSG {
	public static final int LMSG = 0;

	public static final int JDOORS = 1;

	private static final String FILTER_LMSG = "LMSG";

	private static final String FILTER_SPCM = "JDRS";

	private static final String DISCOVER_ADDR = "224.0.0.1";

	JTable table;

	MSGInfoTableModel model = new MSGInfoTableModel();

	int connectionType = CommParams.LAN_CONN;

	Receiver receiver;

	private String lastIP = null;

	/**
	 * Parses into four "0" lines, enough for MSG to fill its four required fields.
	 */
	private String lastInfo = "0\n0\n0\n0";
	
	/**
	 * Stays null until setFilter() picks a tag. While null, replies with either tag are accepted.
	 */
	private String filter;

	public DiscoverMSG(JTable table) {
		this.table = table;
		this.table.setModel(model);
	}

	public DiscoverMSG(JTable table, int columnCount) {
		this.table = table;
		model.columnCount = columnCount;
		this.table.setModel(model);
	}

	public void setMSG(String ip) {
		model.clear();
		model.addMSG(new MSG("0\n0\n0\n0", ip));
		lastIP = ip;
	}

	public void setMSG(String ip, String msg) {
		model.clear();
		// With a null msg the table is left empty and lastIP and lastInfo keep their earlier
		// values.
		if (msg == null) {
			return;
		}
		model.addMSG(new MSG(msg, ip));
		lastIP = ip;
		lastInfo = msg;
	}

	public void setConnectionType(int newType) {
		connectionType = newType;
	}

	public void setFilter(int newFilter) {
		switch (newFilter) {
		case LMSG:
			filter = FILTER_LMSG;
			break;
		case JDOORS:
			filter = FILTER_SPCM;
			break;
		default:
			filter = null;
			break;
		}

	}

	public void discover() {
		model.clear();

		if (connectionType == CommParams.LAN_CONN) {
			// Only one receiver thread is started. Later calls just resend the request over its
			// existing socket.
			if (receiver == null) {
				receiver = new Receiver();
				new Thread(receiver).start();
			} else {
				receiver.sendRequest();
			}
		} else if (connectionType == CommParams.DIRECT_CONN) {
			if (lastIP != null) {
				model.addMSG(new MSG(lastInfo, lastIP));
			}
		} else if (connectionType == CommParams.SERIAL_CONN) {
			model.addMSG(new MSG("0\n0\n0\n0", "0.0.0.0"));
		}
	}

	class Receiver implements Runnable {
		boolean running = true;

		MulticastSocket socket;

		InetAddress group;

		DatagramPacket reqPacket;

		byte[] requestBytes;

		String requestText = "Report";

		byte[] buf = new byte[1024];

		public Receiver() {
		}

		public void run() {
			DatagramPacket packet;
			try {
				// Port 4446 serves both for listening here and as the destination in
				// sendRequest().
				socket = new MulticastSocket(4446);
				group = InetAddress.getByName(DISCOVER_ADDR);
				socket.joinGroup(group);

				sendRequest();

				// The thread keeps running across mode changes. Replies are dropped while the mode
				// is not LAN, and close() closing the socket makes receive() throw, which ends
				// this loop through the catch.
				while (running) {
					packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);

					if (connectionType == CommParams.LAN_CONN) {
						String received = new String(packet.getData(), 0,
								packet.getLength());

						if (filter != null
								&& received.startsWith(filter)) {
							// substring(5) drops the four-character tag and the one character
							// after it.
							MSG msg = new MSG(received.substring(5),
									packet.getAddress().getHostAddress());
							// The table model is only changed on the event thread.
							SwingUtilities.invokeLater(() -> model.addMSG(msg));
						} else {
							if (filter == null) {
								if (received.startsWith(FILTER_LMSG)
										|| received.startsWith(FILTER_SPCM)) {
									MSG msg = new MSG(received.substring(5),
											packet.getAddress().getHostAddress());
									SwingUtilities.invokeLater(() -> model.addMSG(msg));
								}
							}
						}
					}
				}

				socket.leaveGroup(group);
				socket.close();

			} catch (Exception e) {
			}
		}

		public void sendRequest() {
			try {
				// The socket is created in run(), so a call made before the thread reaches that
				// point sends nothing.
				if (socket == null) {
					return;
				}
				InetAddress group = InetAddress.getByName(DISCOVER_ADDR);
				requestBytes = requestText.getBytes();
				reqPacket = new DatagramPacket(requestBytes,
						requestBytes.length, group, 4446);
				// The request goes out five times, 50 ms apart.
				for (int i = 0; i < 5; i++) {
					socket.send(reqPacket);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			} catch (Exception e) {
			}
		}
	}

	class MSGInfoTableModel extends AbstractTableModel {

		final String[] columnNames = { MSGCommStrings.lbl_IP,
				MSGCommStrings.lbl_Hostname, MSGCommStrings.lbl_MSG_ID,
				MSGCommStrings.lbl_Order_ID, MSGCommStrings.lbl_Customer_Name,
				MSGCommStrings.lbl_Application };

		int columnCount = columnNames.length;

		private List<MSG> msgs = new ArrayList<MSG>();

		public MSGInfoTableModel() {
		}

		/**
		 * Keeps rows ordered by the last IP octet. The scan stops at the first row with a larger
		 * lastNum and returns early if it meets the same IP before that point. For example, with
		 * rows 5 and 20, adding 12 inserts at index 1, and a second 20 goes after the existing 20.
		 */
		public void addMSG(MSG info) {
			int pos = 0;
			MSG msg;

			for (int i = 0; i < msgs.size(); i++) {
				msg = msgs.get(i);
				if (msg.IP.equals(info.IP)) {
					return;
				}
				if (info.lastNum < msg.lastNum) {
					break;
				}
				pos++;
			}

			if (pos < msgs.size()) {
				msgs.add(pos, info);
			} else {
				msgs.add(info);
			}

			fireTableDataChanged();
		}

		public void clear() {
			msgs.clear();
			fireTableDataChanged();
		}

		public int getColumnCount() {
			return columnCount;
		}

		public int getRowCount() {
			return msgs.size();
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		/**
		 * Columns past 5 read as an empty string.
		 */
		public Object getValueAt(int row, int col) {
			MSG msg = msgs.get(row);
			switch (col) {
			case 0:
				return msg.IP;
			case 1:
				return msg.hostname;
			case 2:
				return msg.id;
			case 3:
				return msg.order;
			case 4:
				return msg.customer;
			case 5:
				return msg.projects;
			}
			return "";
		}

		public Class<?> getColumnClass(int c) {
			return String.class;
		}

	}

	/**
	 * Indexes the model list directly, so i must be a model row index.
	 */
	public MSG getMSG(int i) {
		return model.msgs.get(i);
	}

	public void close() {
		try {
			if (receiver == null) {
				return;
			}
			if (receiver.socket == null) {
				return;
			}
			// Closing the socket also stops the receiver thread's blocked receive().
			receiver.socket.leaveGroup(receiver.group);
			receiver.socket.close();
			receiver = null;
		} catch (IOException e) {
		}
	}
}
