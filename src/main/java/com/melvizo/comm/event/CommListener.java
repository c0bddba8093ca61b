package com.melvizo.comm.event;

import java.util.EventListener;

/**
 * Listener type registered with Communicator.addCommListener.
 */
public interface CommListener extends EventListener {
}
