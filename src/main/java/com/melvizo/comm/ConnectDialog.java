package com.melvizo.comm;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Modal dialog with one Cancel option. Pressing Cancel sets canceled and hides the dialog;
 * reopening it through showDialog(true) clears canceled again.
 */
public class ConnectDialog extends JDialog {

	private JOptionPane optionPane;

	boolean doShow = true;
	boolean canceled = false;

	public ConnectDialog(Frame aFrame) {
		super(aFrame, true);

		init();
	}

	public ConnectDialog(Dialog d) {
		super(d, true);

		init();

	}

	private void init() {
		setTitle(MSGCommStrings.ttl_Connecting);

		// Get the screen size
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(d.width / 2 - 100, d.height / 2 - 50);
		// Initialize an array of the options
		Object[] options = { MSGCommStrings.btn_Cancel };

		optionPane = new JOptionPane(MSGCommStrings.msg_Connecting_to_MSG,
				JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.DEFAULT_OPTION, null, options);

		// Make this dialog display it
		setContentPane(optionPane);

		// Handle window closing correctly
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// Instead of directly closing the window,
				// we're going to change the JOptionPane's
				// value property
				optionPane.setValue(new Integer(
						JOptionPane.CLOSED_OPTION));
			}
		});

		// Register an event handler that reacts when
		// one of the option buttons was pressed
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();

				// Events fired while hidden are ignored, such as the value reset in showDialog
				// that runs before setVisible.
				if (isVisible() && (e.getSource().equals(optionPane))
						&& (prop.equals(JOptionPane.VALUE_PROPERTY) || prop
								.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
					Object value = optionPane.getValue();

					if (value.equals(JOptionPane.UNINITIALIZED_VALUE)) {
						// ignore reset
						return;
					}

					// Reset the JOptionPane's value.
					// If you don't do this, then if the user
					// presses the same button next time, no
					// property change event will be fired.
					optionPane
							.setValue(JOptionPane.UNINITIALIZED_VALUE);

					// Closing the window sets CLOSED_OPTION, which acts as Cancel.
					if (value.equals(options[0])
							|| value.equals(JOptionPane.CLOSED_OPTION)) {
						// user pressed Cancel or closed the window
						canceled = true;
						setVisible(false);
					}
				}
			}
		});

		pack();
		canceled = false;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * With false, every later showDialog call only hides the dialog and never shows or disposes
	 * it.
	 */
	public void showDial(boolean b) {
		doShow = b;
	}

	public void showDialog(boolean vis) {
		if (doShow) {
			if (vis) {
				// Reset the flag and the pane value before showing, so a Cancel from an earlier
				// showing does not carry over. The modal setVisible(true) blocks until the dialog
				// is hidden.
				canceled = false;
				optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
				setVisible(vis);
			} else {
				dispose();
			}
		} else {
			setVisible(false);
		}
	}

	public void setCanceled(boolean b) {
		canceled = b;
	}

}
