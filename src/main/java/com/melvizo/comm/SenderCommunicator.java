package com.melvizo.comm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Transfers a project or single programs between local files and the device. Each transfer runs
 * off the event thread while the modal progress dialog is shown; closing that dialog stops it.
 */
public class SenderCommunicator extends Communicator {

	private List<File> fileList = new ArrayList<File>();
	private String basePath;
	private String programPath;
	private String programName;
	private int localProgNum = 0;
	private int projectType = 0;
	private String[] programs;
	private boolean received = false;
	private String error;

	public void setFileList(List<File> list) {
		fileList = list;
	}

	public void setBasePath(String path) {
		basePath = path;
	}

	/**
	 * Folder and file name for a received program; a null name keeps the remote name.
	 */
	public void setProgramName(String path, String prog) {
		programPath = path;
		programName = prog;
	}

	public void setLocalProgNum(int progNum) {
		localProgNum = progNum;
	}

	public void setProjectType(int prjType) {
		projectType = prjType;
	}

	public int getRunningIndex() {
		return runningIndex;
	}

	public boolean isReceived() {
		return received;
	}

	public boolean isError() {
		return error != null;
	}

	public String getError() {
		return error;
	}

	/**
	 * Returns the device's program names, or null on failure. The reply holds the error code, the
	 * index of the running program, then one name per line.
	 */
	public String[] listPrograms(boolean close) {
		if (!openConnection())
			return null;
		sendPacket.reset();
		sendPacket.command = LIST_PROGRAMS;
		String[] result = null;
		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			recPacket.resetInput();
			try {
				if (recPacket.readInt() == 0) {
					runningIndex = recPacket.readInt();
					StringTokenizer st = new StringTokenizer(recPacket.readString(8, recPacket.size() - 8), "\n");
					result = new String[st.countTokens()];
					for (int i = 0; i < result.length; i++)
						result[i] = st.nextToken();
				}
			} catch (IOException exc) {
			}
		}
		if (close)
			closeConnection();
		programs = result;
		return result;
	}

	/**
	 * -1 sends the whole file list under its paths relative to the base path; index >= 0 sends file
	 * localProgNum of the list as program index of the last listPrograms.
	 */
	public void downloadProgram(final int index) {
		transfer(new Runnable() {
			public void run() {
				if (index >= 0) {
					send(fileList.get(localProgNum), "PRG/" + programs[index]);
					return;
				}
				Set<String> dirs = new HashSet<String>();
				for (File f : fileList) {
					String rel = new File(basePath).toURI().relativize(f.toURI()).getPath();
					for (int i = rel.indexOf('/'); i > 0; i = rel.indexOf('/', i + 1)) {
						if (dirs.add(rel.substring(0, i)))
							dirCreate(getPath(rel.substring(0, i), false));
					}
					if (!send(f, rel))
						return;
				}
			}
		});
	}

	/**
	 * -1 receives the files at the remote root and the remote files of each folder found under the
	 * base path; index >= 0 receives program index into the folder and name of setProgramName.
	 */
	public void upload(final int index) {
		received = false;
		transfer(new Runnable() {
			public void run() {
				if (index >= 0) {
					String name = programName == null ? programs[index] : programName;
					received = receive(new File(programPath, name), "PRG/" + programs[index]);
					return;
				}
				List<String> dirs = new ArrayList<String>();
				dirs.add("");
				File[] local = new File(basePath).listFiles();
				for (int i = 0; local != null && i < local.length; i++) {
					if (local[i].isDirectory())
						dirs.add(local[i].getName() + "/");
				}
				for (String dir : dirs) {
					// listFiles opens the connection again, so a stopped transfer must end here
					if (userCancel) {
						failed(null);
						return;
					}
					for (String name : listFiles(dir)) {
						if (!receive(new File(basePath, dir + name), dir + name))
							return;
					}
				}
				// a listing that failed reads as empty, so the device must still answer
				received = sendPing() || failed("Connection to the device lost.");
			}
		});
	}

	private boolean send(File f, String rel) {
		if (!sendFile(f, getPath(rel, false)))
			return failed("Unable to send file " + rel);
		return true;
	}

	private boolean receive(File f, String rel) {
		if (userCancel || !receiveFile(f, getPath(rel, false)))
			return failed("Unable to receive file " + rel);
		return true;
	}

	private boolean failed(String message) {
		error = userCancel ? "Transfer stopped by user." : message;
		return false;
	}

	/**
	 * Runs the job on a worker thread while the modal progress dialog is shown on the event thread;
	 * the worker hides it through the event queue, so it cannot be hidden before it is shown.
	 */
	private void transfer(final Runnable job) {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						transfer(job);
					}
				});
			} catch (Exception exc) {
				error = exc.toString();
			}
			return;
		}
		error = null;
		userCancel = false;
		new Thread() {
			public void run() {
				try {
					// a connection that fails to open is reported by openConnection itself
					if (openConnection() && !userCancel) {
						checkRootPath();
						job.run();
					}
					if (userCancel)
						failed(null);
				} finally {
					closeConnection();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							pd.setVisible(false);
						}
					});
				}
			}
		}.start();
		pd.setLocationRelativeTo(parentComponent);
		pd.setVisible(true);
	}
}
