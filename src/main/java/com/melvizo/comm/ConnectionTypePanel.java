package com.melvizo.comm;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Four mutually exclusive choices. LAN starts selected, and server stays disabled until
 * enableServer(true).
 */
public class ConnectionTypePanel extends JPanel {

	private JRadioButton lanRadio = new JRadioButton(
			MSGCommStrings.lbl_Local_network, true);

	private JRadioButton directRadio = new JRadioButton(
			MSGCommStrings.lbl_Direct_connection_IP);

	private JRadioButton serverRadio = new JRadioButton(
			MSGCommStrings.lbl_Internet_server);

	private JRadioButton serialRadio = new JRadioButton(
			MSGCommStrings.lbl_Serial);

	private ButtonGroup group = new ButtonGroup();

	public ConnectionTypePanel() {
		super();
		init();
	}

	private void init() {
		GridLayout layout = new GridLayout(4, 1);

		setLayout(layout);

		group.add(lanRadio);
		group.add(directRadio);
		group.add(serverRadio);
		group.add(serialRadio);

		add(lanRadio);
		add(directRadio);
		add(serverRadio);
		add(serialRadio);

		serverRadio.setEnabled(false);
	}

	/**
	 * Enable or disable the connection type server.
	 * @param enable true, to enable server connections, false otherwise.
	 */
	public void enableServer(boolean enable) {
		serverRadio.setEnabled(enable);
		// A disabled choice must not stay selected, so the selection falls back to LAN.
		if (!enable && serverRadio.isSelected()) {
			lanRadio.setSelected(true);
		}
	}
	
	/**
	 * Enable or disable the connection type serial.
	 * @param enable true, to enable serial connections, false otherwise.
	 */
	public void enableSerial(boolean enable) {
		serialRadio.setEnabled(enable);
		if (!enable && serialRadio.isSelected()) {
			lanRadio.setSelected(true);
		}
	}
	
	/**
	 * @return Returns selected connection type: 0 = local network, 1 = direct IP,
	 * 2 = internet server, 3 = serial.
	 */
	public int getConnectionType() {
		// The group starts with LAN selected, so one button is always selected, and anything not
		// matched here is serial.
		if (lanRadio.isSelected()) {
			return CommParams.LAN_CONN;
		} else if (directRadio.isSelected()) {
			return CommParams.DIRECT_CONN;
		} else if (serverRadio.isSelected()) {
			return CommParams.SERVER_CONN;
		} else {
			return CommParams.SERIAL_CONN;
		}
	}
	
	/**
	 * Sets a connection type. If a connection via server or serial is selected, but
	 * one of this connection types is not enabled, a local network connection type
	 * is selected instead.
	 * @param type
	 */
	public void setConnectionType(int type) {
		switch (type) {
		case CommParams.LAN_CONN:
			lanRadio.setSelected(true);
			break;
		case CommParams.DIRECT_CONN:
			directRadio.setSelected(true);
			break;
		case CommParams.SERVER_CONN:
			serverRadio.setSelected(true);
			break;
		case CommParams.SERIAL_CONN:
			serialRadio.setSelected(true);
			break;

		// Values outside 0..3 select LAN.
		default:
			lanRadio.setSelected(true);
			break;
		}

		// Selecting a disabled serial or server choice is undone here and LAN is selected instead.
		if (!serialRadio.isEnabled() && serialRadio.isSelected()) {
			lanRadio.setSelected(true);
		} else if (!serverRadio.isEnabled() && serverRadio.isSelected()) {
			lanRadio.setSelected(true);
		}
	}
}
