package com.melvizo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.melvizo.comm.MSGDeviceStandIn;
import com.melvizo.comm.ProgressDialog;
import com.melvizo.util.FileUtils;

/**
 * Drives the windows as a user would, and runs the device stand-in once per test run.
 */
public final class Ui {
	public static final String INFO = "7\n1000\nACME\nLMSG\n1.0\nmsg-standin";
	public static final File DEVICE = new File("target/device").getAbsoluteFile();
	private static MSGDeviceStandIn device;

	/** Starts the stand-in on port 3534 with LAN discovery, once, and empties its folder. */
	public static synchronized MSGDeviceStandIn device() throws Exception {
		if (device == null) {
			device = new MSGDeviceStandIn(DEVICE, "Plant1", INFO);
			device.startDiscovery();
			final ServerSocket server = new ServerSocket(3534, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(() -> device.serveTcp(server));
			t.setDaemon(true);
			t.start();
		}
		FileUtils.deleteRecursive(DEVICE);
		DEVICE.mkdirs();
		return device;
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Polls the showing windows for up to 20 s for a component of the type that matches. */
	public static <T> T await(Class<T> type, Predicate<T> match) throws Exception {
		for (int i = 0; i < 200; i++) {
			T found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					T t = w.isShowing() ? find(w, type, match) : null;
					if (t != null)
						return t;
				}
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " appeared");
	}

	private static <T> T find(Component c, Class<T> type, Predicate<T> match) {
		if (type.isInstance(c) && c.isShowing() && match.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type, match);
				if (t != null)
					return t;
			}
		return null;
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(100);
		if (!condition.call())
			throw new AssertionError("condition not met in time");
	}

	/** Clicks the button once no transfer's progress dialog blocks it, as a user can. */
	public static void click(String text) throws Exception {
		waitUntil(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ProgressDialog && w.isShowing())
					return false;
			return true;
		}));
		AbstractButton b = await(AbstractButton.class, x -> text.equals(x.getText()) && x.isEnabled());
		later(b::doClick);
	}

	/** Answers the showing option pane with the value (and input, if not null); returns its message. */
	public static String answer(Object value, Object input) throws Exception {
		JOptionPane p = await(JOptionPane.class, x -> true);
		String message = onEdt(() -> String.valueOf(p.getMessage()));
		later(() -> {
			if (input != null)
				p.setInputValue(input);
			p.setValue(value);
		});
		waitUntil(() -> !p.isShowing());
		return message;
	}

	public static JFileChooser chooser() throws Exception {
		return await(JFileChooser.class, x -> true);
	}

	public static void choose(File f) throws Exception {
		JFileChooser fc = chooser();
		later(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/** Waits for the device row found by discovery and selects it, which lists its programs. */
	public static JTable selectDevice(String ip) throws Exception {
		JTable t = await(JTable.class, x -> x.getRowCount() > 0 && ip.equals(x.getValueAt(0, 0)));
		onEdt(() -> {
			t.setRowSelectionInterval(0, 0);
			return null;
		});
		return t;
	}
}
