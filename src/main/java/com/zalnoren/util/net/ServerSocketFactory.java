package com.zalnoren.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Dictionary;

public interface ServerSocketFactory {

	/**
	 * @see java.net.ServerSocket#ServerSocket(int port)
	 */
	public ServerSocket openServerSocket(int port) throws IOException;

	/**
	 * @see java.net.ServerSocket#ServerSocket(int port)
	 */
	public ServerSocket openServerSocket(int port, Dictionary paramPairs) throws IOException;

	/**
	 * @see java.net.ServerSocket#ServerSocket(int port, int backlog)
	 */
	public ServerSocket openServerSocket(int port, int backlog) throws IOException;
	
  /**
	 * @see java.net.ServerSocket#ServerSocket(int port, int backlog)
	 */
	public ServerSocket openServerSocket(int port, int backlog, Dictionary paramPairs) throws IOException;

	/**
	 * @see java.net.ServerSocket#ServerSocket(int port, int backlog, InetAddress ip)
	 */
	public ServerSocket openServerSocket(int port, int backlog, InetAddress ip) throws IOException;
	
  /**
	 * @see java.net.ServerSocket#ServerSocket(int port, int backlog, InetAddress ip)
	 */
	public ServerSocket openServerSocket(int port, int backlog, InetAddress ip, Dictionary paramPairs) throws IOException;

}
