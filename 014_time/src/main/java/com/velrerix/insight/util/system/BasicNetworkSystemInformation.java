package com.velrerix.insight.util.system;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.Map;

/**
 * This host's name, address and MAC - and, when a remote peer is given, the local
 * address used to reach it. Values that cannot be resolved are left out.
 */
public class BasicNetworkSystemInformation extends AbstractSystemInformation {
	/**
	 * Holder idiom: the instance is built on the first getInstance call, not when this class
	 * loads.
	 */
	private static final class LazyFieldHolder {
		private static final BasicNetworkSystemInformation INSTANCE = new BasicNetworkSystemInformation();
	}

	public static BasicNetworkSystemInformation getInstance() {
		return LazyFieldHolder.INSTANCE;
	}

	private final String peerHost;
	private final int peerPort;

	public BasicNetworkSystemInformation() {
		// No peer: only the local name, address and MAC are reported.
		this(null, -1);
	}

	public BasicNetworkSystemInformation(URI peer) {
		// URI.getPort gives -1 when the URI names no port, which counts as unknown.
		this(peer.getHost(), peer.getPort());
	}

	/**
	 * @param host The remote host this process connects to - {@code null} if none
	 * @param port Its port - non-positive if unknown
	 */
	public BasicNetworkSystemInformation(String host, int port) {
		super("network");
		peerHost = host;
		peerPort = port;
	}

	@Override
	public Map<String,String> getProperties(Map<String,String> existing) {
		try {
			InetAddress local = InetAddress.getLocalHost();
			existing.put("system.net.name", local.getHostName());
			existing.put("system.net.ip", local.getHostAddress());
			NetworkInterface ni = NetworkInterface.getByInetAddress(local);
			// Null when the address has no interface or the interface has no hardware address, as
			// for loopback.
			byte[] mac = (ni == null) ? null : ni.getHardwareAddress();
			if (mac != null) {
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// "%02x" prints each byte as two lowercase hex digits, negatives as unsigned:
					// {0x0a, (byte) 0xf3} gives "0a:f3".
					sb.append((sb.length() > 0) ? ":" : "").append(String.format("%02x", b));
				}
				existing.put("system.net.mac", sb.toString());
			}
		} catch (IOException e) {
			// no local address - leave them out
		}

		if (peerHost != null) {
			// a connected UDP socket sends nothing: it only picks the local address of the route;
			// any port gives the same route
			try (DatagramSocket socket = new DatagramSocket()) {
				// -1 is out of range for connect; the route does not depend on the port.
				socket.connect(InetAddress.getByName(peerHost), (peerPort > 0) ? peerPort : 1);
				existing.put("system.net.connecting.ip", socket.getLocalAddress().getHostAddress());
			} catch (IOException | UncheckedIOException e) {
				// unresolved peer - leave it out
			}
		}

		return existing;
	}
}
