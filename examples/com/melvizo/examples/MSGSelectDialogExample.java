package com.melvizo.examples;

import java.util.Arrays;

import com.melvizo.comm.CommParams;
import com.melvizo.comm.Communicator;
import com.melvizo.comm.DiscoverMSG;
import com.melvizo.comm.MSGSelectDialog;

/**
 * Example: lets the user choose an MSG controller and prints what the dialog hands back. An
 * optional argument names a serial port, which enables the Serial choice in Link Setup.
 */
public class MSGSelectDialogExample {
	public static void main(String[] args) {
		Communicator comm = new Communicator();
		MSGSelectDialog dialog = new MSGSelectDialog((java.awt.Frame) null, "Select MSG", true);
		dialog.setCommunicator(comm);
		CommParams params = new CommParams();
		if (args.length > 0) {
			params.serialEnabled = true;
			params.serialPort = args[0];
		}
		dialog.setCommParams(params, true);
		dialog.setFilter(DiscoverMSG.LMSG);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		if (dialog.getIP() == null) {
			System.out.println("Nothing was chosen.");
		} else {
			System.out.println("IP: " + dialog.getIP());
			System.out.println("Row: " + Arrays.toString(dialog.getMsg()));
			System.out.println("MSG: " + dialog.getSelectedMsg().id + ", connection type "
					+ dialog.getCommParams().connectionType);
		}
		System.exit(0);
	}
}
