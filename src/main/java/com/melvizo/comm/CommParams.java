/*
 * Holds network and serial connection settings with defaults, and copies them field by field so a
 * copy can be edited apart from the original.
 */
package com.melvizo.comm;

public class CommParams implements Cloneable
{
	/**
	 * Takes one of the four constants below and starts as LAN_CONN.
	 */
	public int		connectionType = LAN_CONN;
	public static final int LAN_CONN	= 0;
	public static final int DIRECT_CONN	= 1;
	public static final int SERVER_CONN = 2;
	public static final int SERIAL_CONN = 3;
	
	public int    	port = 3534;
    public String 	IP = "192.168.11.128";
    public String 	server = "controller-host.example";
    public boolean	serialEnabled = false;
    public String 	serialPort = "COM1";
    public String 	linuxMSGVersion = "";
	public int    serialSpeed = 19200;
	public int    dataBits = 8;
	public int    stopBit = 1;
	public int    parity = 0;
 
	/**
	 * Builds the copy with the constructor instead of super.clone(), so no
	 * CloneNotSupportedException arises. All eleven instance fields are assigned, and the String
	 * fields are shared.
	 */
	public Object clone()
	{
		CommParams cp = new CommParams();
		cp.port = port;
		cp.IP = IP;
		cp.server = server;
		cp.serialEnabled = serialEnabled;
		cp.serialPort = serialPort;
		cp.linuxMSGVersion = linuxMSGVersion;
		cp.serialSpeed = serialSpeed;
		cp.dataBits = dataBits;
		cp.stopBit = stopBit;
		cp.parity = parity;
		cp.connectionType = connectionType;
		return cp;
	}
    
}
