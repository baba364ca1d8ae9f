package com.zalnoren.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Dictionary;

/**
 * Plain Socket Factory implementation which creates instances
 * of {@link java.net.ServerSocket} and {@link java.net.Socket} classes.
 *
 */
public class PlainSocketFactory implements ServerSocketFactory, SocketFactory {
	/**
	 * Creates Socket using the given parameters
	 * @param hostAddress address 	Destination address.
	 * @param port 					Destination port.
	 * @return						Client Socket.
	 * @throws IOException
	 */ 
	public Socket openSocket(InetAddress hostAddress, int port) 
	throws IOException {
	    return new Socket(hostAddress, port);
	}
	
	/** Same as correspondent openSocket method, except all
	 * parameters are accepted as key-values pairs. @see openSocket.
	 * @throws IOException
	 */
	public Socket openSocket(InetAddress hostAddress, int port, Dictionary paramPairs) 
	throws IOException {
		return new Socket(hostAddress, port);
	}
	
	/**
	 * @param hostAddress 	Destination address
	 * @param port 				Destination port
	 * @param minAddress 		Source (minimal) address
	 * @param minPort 			Source (minimal) port
	 * @return					Client socket
	 * @throws IOException
	 */
	public Socket openSocket(InetAddress hostAddress, int port, InetAddress minAddress, int minPort) 
	throws IOException {
		return new Socket(hostAddress, port, minAddress, minPort);
	}

	/** Same as correspondent openSocket method, except all
	 * parameters are accepted as key-paires. @see openSocket.
	 * @throws IOException
	 */
	public Socket openSocket(InetAddress hostAddress, int port, InetAddress minAddress, int minPort, Dictionary paramPairs) 
	throws IOException {
		return new Socket(hostAddress, port, minAddress, minPort);
	}

	/**
	 * @param hostAddress 	Destination address
	 * @param port 				Destination port
	 * @return					Client socket
	 * @throws IOException
	 */
	public Socket openSocket(String hostAddress, int port) 
	throws IOException{
       return new Socket(hostAddress, port);
	}
	
	/** Same as correspondent openSocket method, except all
	 * parameters are accepted as key-paires. @see openSocket.
	 * @throws IOException
	 */
	public Socket openSocket(String hostAddress, int port, Dictionary paramPairs) 
	throws IOException {
		return new Socket(hostAddress, port);
	}
	
	/** Creates client socket by host name and port
	 * @param hostAddress 	Destination address
	 * @param port 				Destination port
	 * @param minAddress 		Source (minimal) address
	 * @param minPort 			Source (minimal) port
	 *  @return Returns newly opened socket
	 * @throws IOException
	 */
	public Socket openSocket(String hostAddress, int port, InetAddress minAddress, int minPort) 
	throws IOException{
		return new Socket(hostAddress, port, minAddress, minPort);
	}
	
	/** Same as correspondent openSocket method, except all
	 * parameters are accepted as key-paires. @see openSocket.
	 * @throws IOException
	 */
	public Socket openSocket(String hostAddress, int port, InetAddress minAddress, int minPort, Dictionary paramPairs) 
	throws IOException{
		return new Socket(hostAddress, port, minAddress, minPort);
	}

	/**
	 * Method for opening (Server like) socket by port.
	 * @param port Local port number. 
	 * @return Newly opened server socket.
	 * @throws IOException
	 */
	public ServerSocket openServerSocket(int port) 
	throws IOException {
		return new ServerSocket(port);
	}
	
	/** Same as correspondent openServerSocket method, except all
	 * parameters are accepted as key-paires. @see openServerSocket.
	 * @throws IOException
	 */
	public ServerSocket openServerSocket(int port, Dictionary paramPairs) throws IOException {
		return new ServerSocket(port);
	}
	
	/**
	 * Method for opening (Server like) socket by port.
	 * @param port Local port number
	 * @param threads Maximum queue length of incoming connections
	 * @return Newly opened server socket
	 * @throws IOException
	 */
	public ServerSocket openServerSocket(int port, int threads) 
	throws IOException{
		return new ServerSocket(port, threads);
	}
	
	/** Same as correspondent openServerSocket method, except all
	 * parameters are accepted as key-paires. @see openServerSocket.
	 * @throws IOException
	 */
	public ServerSocket openServerSocket(int port, int threads, Dictionary paramPairs) 
	throws IOException{
		return new ServerSocket(port, threads);
	}
	
	/**
	 * Method for opening (Server like) socket by port.
	 * @param port Local port number
	 * @param threads
	 * @param ip Concrete IP address of localhost interface
	 * @return Newly opened server socket
	 * @throws IOException
	 */
	public ServerSocket openServerSocket(int port, int threads, InetAddress ip) 
	throws IOException{
		return new ServerSocket(port, threads, ip);
	}
	
	/** Same as correspondent openServerSocket method, except all
	 * parameters are accepted as key-paires. @see openServerSocket.
	 * @throws IOException
	 */
	public ServerSocket openServerSocket(int port, int threads, InetAddress ip, Dictionary paramPairs) 
	throws IOException{
		return new ServerSocket(port, threads, ip);
	}

	/**
	 * @param hostAddress			Destination address
	 * @param port					Destination port
	 * @param proxyHost			Proxy host Address
	 * @param proxyPort 		Proxy host Port
	 * @throws IOException
	 */
	public Socket openProxySocket(InetAddress hostAddress, int port, InetAddress proxyHost, int proxyPort) 
	throws IOException {
		return new ProxySocket(hostAddress.getHostAddress(), port, proxyHost, proxyPort);
	}
	
	/** Same as correspondent openProxySocket method, except all
	 * parameters are accepted as key-paires. @see openProxySocket.
	 * @throws IOException
	 */
	public Socket openProxySocket(InetAddress hostAddress, int port, InetAddress proxyHost, int proxyPort, Dictionary paramPairs) 
	throws IOException {
		return new ProxySocket(hostAddress.getHostAddress(), port, proxyHost, proxyPort);
	}

	/**
	 * @param hostAddress			Destination address
	 * @param port					Destination port
	 * @param localAddress			Source (minimal) address
	 * @param localPort 		Source (minimal) port
	 * @param proxyHost			Proxy host Address
	 * @param proxyPort 		Proxy host Port
	 * @return 							Returns newly opened socket
	 * @throws IOException
	 */
	public Socket openProxySocket(InetAddress hostAddress, int port, InetAddress localAddress, int localPort, InetAddress proxyHost, int proxyPort) 
	throws IOException {
		return new ProxySocket(hostAddress.getHostAddress(), port, localAddress, localPort, proxyHost, proxyPort);
	}
	
	/** Same as correspondent openProxySocket method, except all
	 * parameters are accepted as key-paires. @see openProxySocket.
	 * @throws IOException
	 */
	public Socket openProxySocket(InetAddress hostAddress, int port, InetAddress localAddress, int localPort, InetAddress proxyHost, int proxyPort, Dictionary paramPairs) 
	throws IOException {
		return new ProxySocket(hostAddress.getHostAddress(), port, localAddress, localPort, proxyHost, proxyPort);
	}

	/**
	 * @param hostAddress			Destination address.
	 * @param port					Destination port
	 * @param proxyHost			Proxy host Address
	 * @param proxyPort 		Proxy host Port
	 * @return 							Client socket. 
	 * @throws IOException
	 */
	public Socket openProxySocket(String hostAddress, int port, InetAddress proxyHost, int proxyPort) 
	throws IOException{
  	return new ProxySocket(hostAddress, port, proxyHost, proxyPort);
	}
	
	/** Same as correspondent openProxySocket method, except all
	 * parameters are accepted as key-paires. @see openProxySocket.
	 * @throws IOException
	 */
	public Socket openProxySocket(String hostAddress, int port, InetAddress proxyHost, int proxyPort, Dictionary paramPairs) 
	throws IOException{
  	return new ProxySocket(hostAddress, port, proxyHost, proxyPort);
	}

	/**
	 * @param hostAddress				Destination address
	 * @param port						Destination Port
	 * @param localAddress	Source (minimal) address
	 * @param localPort 		Source (minimal) port
	 * @param proxyHost			Proxy host Address
	 * @param proxyPort 		Proxy host Port
	 * @return 							Client socket
	 * @throws IOException
	 */
	public Socket openProxySocket(String hostAddress, int port, InetAddress localAddress, int localPort, InetAddress proxyHost, int proxyPort) 
	throws IOException{
		return new ProxySocket(hostAddress, port, localAddress, localPort, proxyHost, proxyPort);
	}
	
	/** Same as correspondent openProxySocket method, except all
	 * parameters are accepted as key-paires. @see openProxySocket.
	 * @throws IOException
	 */
	public Socket openProxySocket(String hostAddress, int port, InetAddress localAddress, int localPort, InetAddress proxyHost, int proxyPort, Dictionary paramPairs) 
	throws IOException{
		return new ProxySocket(hostAddress, port, localAddress, localPort, proxyHost, proxyPort);
	}
}
