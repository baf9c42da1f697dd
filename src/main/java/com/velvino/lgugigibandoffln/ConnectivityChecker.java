package com.velvino.lgugigibandoffln;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// Tells whether the device has a network to download over. No address is contacted.
public class ConnectivityChecker {

	// True while a network interface other than loopback is up.
	public static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException ignored) {
		}
		return false;
	}
}
