package com.melvizo.comm;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Default message handler: shows the message in an error dialog over the parent.
 */
public class DialogMessageHandler implements MessageHandler {
	public void handleError(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, MSGCommStrings.ttl_Error,
				JOptionPane.ERROR_MESSAGE);
	}
}
