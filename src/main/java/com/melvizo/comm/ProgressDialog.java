package com.melvizo.comm;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * Modal dialog with a progress bar for the file being transferred: setCurrentSize gives the total,
 * setCurrentValue the part done so far.
 */
public class ProgressDialog extends JDialog {

	private JProgressBar progressBar = new JProgressBar();

	public ProgressDialog() {
		this((Frame) null);
	}

	public ProgressDialog(Frame owner) {
		super(owner, true);
		init();
	}

	public ProgressDialog(Dialog owner) {
		super(owner, true);
		init();
	}

	private void init() {
		setTitle("Transfer");
		progressBar.setStringPainted(true);
		progressBar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(progressBar);
		setSize(300, 90);
	}

	public void setCurrentSize(int size) {
		progressBar.setMaximum(size);
	}

	public void setCurrentValue(int value) {
		progressBar.setValue(value);
	}
}
