/*
 * Parses newline-separated peer info into fields: four required lines, then an optional version
 * and hostname. lastNum, the final IP octet, orders rows in the discovery table.
 */
package com.melvizo.comm;

import java.util.StringTokenizer;

public class MSG {

	public String name;

	public String IP;

	public String id;

	public String order;

	public String customer;

	public String projects;

	public String linuxMSGVersion;

	public String hostname;

	int lastNum;

	public MSG(String name, String msgIP) {		
		// StringTokenizer skips empty tokens, so the space keeps an empty first line counted.
		if (name.startsWith("\n")) {
			name = " " + name;
		}
		
		if (msgIP == null) {
			IP = "192.168.11.128";
		} else {
			IP = msgIP;
		}
		
		// replace empty lines
		while (name.indexOf("\n\n") != -1) {
			name = name.replaceAll("\n\n", "\n \n");
		}
		
		
		this.name = name;

		StringTokenizer st = new StringTokenizer(name, "\n");

		// With fewer than four lines, the fields stay null and lastNum stays 0.
		if (st.countTokens() < 4) {
			return;
		}
		id = st.nextToken();
		order = st.nextToken();
		customer = st.nextToken();
		projects = st.nextToken();

		
		if (st.hasMoreTokens()) {
			linuxMSGVersion = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			hostname = st.nextToken();
		}
		
		try {
			lastNum = Integer.parseInt(IP.substring(IP.lastIndexOf('.') + 1));
		} catch (NumberFormatException e) {
		}

	}

	public String toString() {
		return name;
	}
}
