/*
 * Replacement for the javax.comm serial API, which Maven Central does not serve: only the members
 * this project calls, handing the work on to jSerialComm.
 */
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
