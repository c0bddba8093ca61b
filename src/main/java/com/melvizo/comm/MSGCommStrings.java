/*
 * Holds the texts the communication dialogs and messages show, as public static fields that are
 * not final, so any code can reassign them at run time. The tests find buttons, radio buttons and
 * option panes by these exact texts, so a changed text here must also change there.
 */
package com.melvizo.comm;

/**
 * User-visible texts of the communication dialogs and messages.
 */
public class MSGCommStrings {
	public static String btn_Cancel = "Cancel";
	public static String btn_OK = "OK";
	public static String lbl_Application = "Application";
	public static String lbl_Customer_Name = "Customer name";
	public static String lbl_Direct_connection_IP = "Direct connection (IP)";
	public static String lbl_Hostname = "Hostname";
	public static String lbl_IP = "IP";
	public static String lbl_Internet_server = "Internet server";
	public static String lbl_Local_network = "Local network";
	public static String lbl_MSG_ID = "MSG ID";
	public static String lbl_Order_ID = "Order ID";
	public static String lbl_Serial = "Serial";
	public static String msg_Connecting_to_MSG = "Connecting to MSG...";
	public static String msg_Enter_IP_address = "Enter IP address";
	/**
	 * SenderCommunicatorTest expects exactly this question when the progress dialog is closed
	 * during a transfer.
	 */
	public static String msg_Stop_transfer = "Stop transfer?";
	public static String msg_Unable_to_connect_to = "Unable to connect to";
	public static String msg_Unable_to_find_host = "Unable to find host";
	public static String msg_You_must_select_device = "You must select a device.";
	public static String ttl_Connecting = "Connecting";
	public static String ttl_Connection_type = "Connection type";
	public static String ttl_Error = "Error";
	public static String ttl_Stop = "Stop";
	/**
	 * SendDialogTest clicks a button by this text, so it is a button's text as well as a tip.
	 */
	public static String ttp_Link_Setup = "Link Setup";
	public static String ttp_Refresh = "Refresh";
}
