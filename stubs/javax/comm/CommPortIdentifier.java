/*
 * Replacement for the javax.comm serial API, which Maven Central does not serve: only the members
 * this project calls, handing the work on to jSerialComm.
 */
package javax.comm;

import java.io.File;

public class CommPortIdentifier {

	private final com.fazecast.jSerialComm.SerialPort port;

	private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	/**
	 * A port exists when the system lists it or when its device path is there.
	 */
	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			if (name.equals(p.getSystemPortName()) || name.equals(p.getSystemPortPath())) {
				return new CommPortIdentifier(p);
			}
		}
		if (!new File(name).exists()) {
			throw new NoSuchPortException(name);
		}
		try {
			return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(name));
		} catch (RuntimeException e) {
			throw new NoSuchPortException(name);
		}
	}

	/**
	 * Opens the port; the owner name is not kept and the timeout is not waited for.
	 */
	public SerialPort open(String owner, int timeout) throws PortInUseException {
		if (!port.openPort()) {
			throw new PortInUseException(port.getSystemPortPath());
		}
		return new SerialPort(port);
	}
}
