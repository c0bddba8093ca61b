/*
 * Replacement for the javax.comm serial API, which Maven Central does not serve: only the members
 * this project calls, handing the work on to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {
	public static final int FLOWCONTROL_NONE = 0;

	private final com.fazecast.jSerialComm.SerialPort port;
	private SerialPortEventListener listener;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
	}

	/**
	 * The values are the ones jSerialComm takes: stop bits 1, parity 0 for none.
	 */
	public void setSerialPortParams(int speed, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		if (!port.setComPortParameters(speed, dataBits, stopBits, parity)) {
			throw new UnsupportedCommOperationException("parameters");
		}
	}

	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
		if (!port.setFlowControl(mode)) {
			throw new UnsupportedCommOperationException("flow control");
		}
	}

	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
		if (listener != null) {
			throw new TooManyListenersException();
		}
		listener = l;
	}

	/**
	 * While on, each arrival of bytes reaches the listener as a DATA_AVAILABLE event.
	 */
	public void notifyOnDataAvailable(boolean enable) {
		if (!enable) {
			port.removeDataListener();
			return;
		}
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent e) {
				if (listener != null) {
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
				}
			}
		});
	}

	/**
	 * Break events are not passed on.
	 */
	public void notifyOnBreakInterrupt(boolean enable) {
	}

	public void enableReceiveTimeout(int millis) throws UnsupportedCommOperationException {
		if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, millis, 0)) {
			throw new UnsupportedCommOperationException("receive timeout");
		}
	}

	public void close() {
		port.removeDataListener();
		port.closePort();
	}
}
