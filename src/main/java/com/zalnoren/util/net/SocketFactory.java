package com.zalnoren.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Dictionary;

/**
 * Interface used to create an instances of {@link java.net.Socket} classes.
 *
 */
public interface SocketFactory {

	/** Creates a new instance of Socket class.
	 * @param host - IP of host address.
	 * @param port - Destination port of connection.
	 * @throws IOException
	 * 
	 * @see java.net.Socket#Socket(InetAddress host, int port)
	 */
	public Socket openSocket(InetAddress host, int port) throws IOException;

	/** Same as correspondent openSocket method, except all
	 * parameters are accepted as key-paires. @see openSocket.
	 * @throws IOException
	 */
	public Socket openSocket(InetAddress host, int port, Dictionary paramPairs) throws IOException;

	/** Creates a new instance of Socket class.
	 * @param host - IP of host address.
	 * @param port - Destination port of connection.
	 * @param localHost - Local host IP address.
	 * @param localPort - Local host port of connection.
	 * @throws IOException
	 * 
	 * @see java.net.Socket#Socket(InetAddress host, int port, InetAddress localHost, int localPort)
	 */
	public Socket openSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException;

	/** Same as correspondent openSocket method, except all
	 * parameters are accepted as key-paires. @see openSocket.
	 * @throws IOException
	 */
	public Socket openSocket(InetAddress host, int port, InetAddress localHost, int localPort, Dictionary paramPairs) throws IOException;

	/** Creates a new instance of Socket class.
	 * @param hostname - name of host address.
	 * @param port - Destination port of connection.
	 * @throws IOException
	 * 
	 * @see java.net.Socket#Socket(String hostname, int port)
	 */
	public Socket openSocket(String hostname, int port) throws IOException;

	/** Same as correspondent openSocket method, except all
	 * parameters are accepted as key-paires. @see openSocket.
	 * @throws IOException
	 */
	public Socket openSocket(String hostname, int port, Dictionary paramPairs) throws IOException;

	/** Creates a new instance of Socket class.
	 * @param hostname - name of host address.
	 * @param port - Destination port of connection.
	 * @param localHost - Local host IP address.
	 * @param localPort - Local host port of connection.
	 * @throws IOException
	 *
	 * @see java.net.Socket#Socket(String hostname, int port, InetAddress localHost, int localPort)
	 */
	public Socket openSocket(String hostname, int port, InetAddress localHost, int localPort) throws IOException;

	/** Same as correspondent openSocket method, except all
	 * parameters are accepted as key-paires. @see openSocket.
	 * @throws IOException
	 */
	public Socket openSocket(String hostname, int port, InetAddress localHost, int localPort, Dictionary paramPairs) throws IOException;

	/** Creates a new instance of Socket class connected with the specified proxy server.
	 * @param host - IP of host address.
	 * @param port - Destination port of connection.
	 * @param proxyHost - IP address of proxy server.
	 * @param proxyPort - Port of proxy server for connection.
	 * @throws IOException
	 * 
	 * @see java.net.Socket
	 */
	public Socket openProxySocket(InetAddress host, int port, InetAddress proxyHost, int proxyPort) throws IOException;

	/** Same as correspondent openProxySocket method, except all
	 * parameters are accepted as key-paires. @see openProxySocket.
	 * @throws IOException
	 */
	public Socket openProxySocket(InetAddress host, int port, InetAddress proxyHost, int proxyPort, Dictionary paramPairs) throws IOException;

	/** Creates a new instance of Socket class with the specified local address and connected with the specified proxy server.
	 * @param host - IP of host address.
	 * @param port - Destination port of connection.
	 * @param localHost - Local host IP address.
	 * @param localPort - Local host port of connection.
	 * @param proxyHost - IP address of proxy server.
	 * @param proxyPort - Port of proxy server for connection.
	 * @throws IOException
	 */
	public Socket openProxySocket(InetAddress host, int port, InetAddress localHost, int localPort, InetAddress proxyHost, int proxyPort) throws IOException;

	/** Same as correspondent openProxySocket method, except all
	 * parameters are accepted as key-paires. @see openProxySocket.
	 * @throws IOException
	 */
	public Socket openProxySocket(InetAddress host, int port, InetAddress localHost, int localPort, InetAddress proxyHost, int proxyPort, Dictionary paramPairs) throws IOException;

	/** Creates a new instance of Socket class connected with the specified proxy server.
	 * @param hostname - name of host address.
	 * @param port - Destination port of connection.
	 * @param proxyHost - IP address of proxy server.
	 * @param proxyPort - Port of proxy server for connection.
	 * @throws IOException
	 */
	public Socket openProxySocket(String hostname, int port, InetAddress proxyHost, int proxyPort) throws IOException;

	/** Same as correspondent openProxySocket method, except all
	 * parameters are accepted as key-paires. @see openProxySocket.
	 * @throws IOException
	 */
	public Socket openProxySocket(String hostname, int port, InetAddress proxyHost, int proxyPort, Dictionary paramPairs) throws IOException;

	/** Creates a new instance of Socket class connected with the specified proxy server.
	 * @param hostname - name of host address.
	 * @param port - Destination port of connection.
	 * @param localHost - Local host IP address.
	 * @param localPort - Local host port of connection.
	 * @param proxyHost - IP address of proxy server.
	 * @param proxyPort - Port of proxy server for connection.
	 * @throws IOException
	 */
	public Socket openProxySocket(String hostname, int port, InetAddress localHost, int localPort, InetAddress proxyHost, int proxyPort) throws IOException;

	/** Same as correspondent openProxySocket method, except all
	 * parameters are accepted as key-paires. @see openProxySocket.
	 * @throws IOException
	 */
	public Socket openProxySocket(String hostname, int port, InetAddress localHost, int localPort, InetAddress proxyHost, int proxyPort, Dictionary paramPairs) throws IOException;
}
