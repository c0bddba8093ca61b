package com.melvizo.comm;

import java.awt.Component;

/**
 * Reports communication errors to the user.
 */
public interface MessageHandler {
	void handleError(Component parent, String message);
}
