/*
 * Replacement for the javax.comm serial API, which Maven Central does not serve: only the members
 * this project calls, handing the work on to jSerialComm.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent event);
}
