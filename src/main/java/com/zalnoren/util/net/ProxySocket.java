package com.zalnoren.util.net;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

public class ProxySocket extends Socket {
	
	private static final boolean UNIX_NEW_LINE = UtilActivator.getBoolean("mbs.putil.unix_new_line");
	
	/**
	 * @param hostIP
	 * @param port
	 * @param proxyHost
	 * @param proxyPort
	 * @throws IOException
	 */
	public ProxySocket(String hostIP, int port, InetAddress proxyHost, int proxyPort) 
	throws IOException {
		// Connects to the proxy; init then tunnels to the target.
		super(proxyHost, proxyPort);
		init(hostIP, port);
	}
	
	/**
	 * @param hostIP
	 * @param port
	 * @param localIP
	 * @param localPort
	 * @param proxyHost
	 * @param proxyPort
	 * @throws IOException
	 */
	public ProxySocket(String hostIP, int port, InetAddress localIP, int localPort, InetAddress proxyHost, int proxyPort) 
	throws IOException {
		super(proxyHost, proxyPort, localIP, localPort);
		init(hostIP, port);
	}
	
	/*
	 * Sends the CONNECT request and skips the proxy response headers
	 * up to the first empty line. The socket is closed when the proxy
	 * fails or refuses the tunnel.
	 */
	private void init(String hostIP, int port) 
	throws IOException {
		try {
			getOutputStream().write(getBytes(hostIP, port));

			InputStream in = getInputStream();
			StringBuffer head = new StringBuffer();

			// Counts consecutive line feeds, ignoring carriage returns; any other byte resets the
			// count, so the loop stops at the blank line ending the headers ("\r\n\r\n" or
			// "\n\n"). Reading one byte at a time leaves tunnelled data unread.
			for (int i = 0; i < 2;) {
				int ch = in.read();
				switch (ch) {
					case '\n': i++; break;
					case '\r': break;
					case -1: throw new IOException("The proxy closed the connection");
					default: i=0;
				}
				head.append((char) ch);
			}
			// "HTTP/1.0 200 Connection established": a 2xx status opens the tunnel
			if (!head.toString().startsWith("2", head.indexOf(" ") + 1)) {
				// The header always holds a line feed here; trim drops the trailing carriage
				// return.
				throw new IOException(NLS.fmt("The proxy refused the connection: {0}",
					head.substring(0, head.indexOf("\n")).trim()));
			}
		} catch (IOException e) {
			// Closes the proxy connection on any failure before rethrowing.
			close();
			throw e;
		}
	}
	
	/*
	 * @param hostIP
	 * @param port
	 * @return
	 */
	private byte[] getBytes(String hostIP, int port) {
		StringBuffer sb = new StringBuffer("CONNECT ");
		sb.append(hostIP);
		sb.append(':');
		sb.append(port);

		// Selects bare "\n" line endings instead of "\r\n".
		if (UNIX_NEW_LINE) {
			sb.append(" HTTP/1.0\nUser-Agent: Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)\n")
				.append("Host: ").append(hostIP).append("\nContent-Length: 0\n")
				.append("Proxy-Connection: Keep-Alive\nPragma: no-cache\n\n");
		} else {
			sb.append(" HTTP/1.0\r\nUser-Agent: Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)\r\n")
				.append("Host: ").append(hostIP).append("\r\nContent-Length: 0\r\n")
				.append("Proxy-Connection: Keep-Alive\r\nPragma: no-cache\r\n\r\n");
		}		

		return sb.toString().getBytes();
	}
}
