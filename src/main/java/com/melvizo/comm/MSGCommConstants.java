package com.melvizo.comm;

/**
 * Frame delimiters of the MSG protocol.
 */
public class MSGCommConstants {
	public static final int STX = 0x02;
	public static final int ETX = 0x03;
}
