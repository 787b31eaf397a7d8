// Stand-in for the vendor serial-port library (FriendlyARM HardwareControler): named devices, no /dev nodes.
package com.friendlyarm.AndroidSDK;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import device.cardreader.CardReaderModule;

/**
 * Stand-in for the vendor serial-port library: an fd table over named devices instead of /dev
 * nodes. "tty2" is the card-reader module (device.cardreader.CardReaderModule). A write hands the
 * bytes to the device, which answers at once; its reply waits in the port until read, one whole
 * frame per read. The device and its cards live on when the port closes; only the port's unread
 * bytes go.
 */
public class HardwareControler {

	private static final Map<String, UnaryOperator<byte[]>> devices = new HashMap<>();
	private static final Map<Integer, Port> ports = new HashMap<>();
	private static int nextFd = 3;

	static {
		devices.put("tty2", CardReaderModule::exchange);
	}

	private static class Port {
		UnaryOperator<byte[]> device;
		ArrayDeque<byte[]> replies = new ArrayDeque<>();
	}

	/** The file descriptor, or -1 for a device name nothing answers to. */
	public static synchronized int openSerialPort(String devName, long baud, int dataBits, int stopBits) {
		UnaryOperator<byte[]> device = devices.get(devName);
		if (device == null) return -1;
		Port port = new Port();
		port.device = device;
		ports.put(nextFd, port);
		return nextFd++;
	}

	public static synchronized int write(int fd, byte[] data) {
		Port port = ports.get(fd);
		if (port == null) return -1;
		byte[] reply = port.device.apply(data);
		if (reply != null && reply.length > 0) port.replies.add(reply);
		return data.length;
	}

	/** 1 when reply bytes wait, 0 when none will come (the device has answered already), -1 for a bad fd. */
	public static synchronized int select(int fd, int sec, int usec) {
		Port port = ports.get(fd);
		if (port == null) return -1;
		return port.replies.isEmpty() ? 0 : 1;
	}

	public static synchronized int read(int fd, byte[] buf, int len) {
		Port port = ports.get(fd);
		if (port == null) return -1;
		byte[] reply = port.replies.poll();
		if (reply == null) return 0;
		int n = Math.min(len, reply.length);
		System.arraycopy(reply, 0, buf, 0, n);
		if (n < reply.length) {
			byte[] rest = new byte[reply.length - n];
			System.arraycopy(reply, n, rest, 0, rest.length);
			port.replies.addFirst(rest);
		}
		return n;
	}

	public static synchronized void close(int fd) {
		ports.remove(fd);
	}
}
