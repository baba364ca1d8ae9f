/*
 * Exercises PlainSocketFactory against small servers on the loopback address: an upper-casing echo
 * server started before each test, and HTTP CONNECT proxies that relay, hang up or answer 403.
 * serve accepts connections on a daemon thread and handles each one on its own thread, closing the
 * socket when the handler returns; closing the server socket ends the accept loop. talk sends one
 * line and reads one reply. requests collects each request head a proxy receives, so the tests can
 * inspect what the factory sent.
 */
package com.zalnoren.util.net;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketsTest {
  final PlainSocketFactory factory = new PlainSocketFactory();
  final InetAddress loopback = InetAddress.getLoopbackAddress();
  /**
   * Filled from proxy handler threads and read by the test thread; Vector's methods are
   * synchronized.
   */
  final Vector requests = new Vector();
  ServerSocket echo;

  /** Echoes each line, upper-cased, on the loopback address. */
  @Before
  public void startEcho() throws IOException {
    // Port 0 lets the system choose a free port, read back later with getLocalPort; the backlog is
    // 5.
    echo = factory.openServerSocket(0, 5, loopback);
    serve(echo, new Handler() {
      public void handle(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintStream out = new PrintStream(s.getOutputStream(), true);
        String line;
        while ((line = in.readLine()) != null) {
          out.println(line.toUpperCase());
        }
      }
    });
  }

  @After
  public void stopEcho() throws IOException {
    echo.close();
  }

  interface Handler {
    void handle(Socket s) throws IOException;
  }

  static void serve(final ServerSocket server, final Handler handler) {
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            // accept throws once the server socket is closed, which ends this loop and its thread.
            final Socket s = server.accept();
            new Thread() {
              public void run() {
                try {
                  handler.handle(s);
                  s.close();
                } catch (IOException e) {
                }
              }
            }.start();
          }
        } catch (IOException closed) {
        }
      }
    };
    // The thread is a daemon, so an accept loop left open cannot keep the JVM running.
    t.setDaemon(true);
    t.start();
  }

  static String talk(Socket s, String line) throws IOException {
    new PrintStream(s.getOutputStream(), true).println(line);
    return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
  }

  /** A small HTTP CONNECT proxy on the loopback address. */
  ServerSocket proxy(final boolean answer) throws IOException {
    ServerSocket proxy = new ServerSocket(0, 5, loopback);
    serve(proxy, new Handler() {
      public void handle(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        StringBuffer head = new StringBuffer();
        // Reads byte by byte, so nothing past the blank line that ends the head is consumed.
        while (!head.toString().endsWith("\r\n\r\n")) {
          int c = in.read();
          if (c == -1) {
            return;
          }
          head.append((char) c);
        }
        requests.add(head.toString());
        // Returning here lets serve close the client socket, which the factory then reports as the
        // proxy closing the connection.
        if (!answer) {
          return;
        }
        String target = head.substring("CONNECT ".length(), head.indexOf(" HTTP/"));
        int colon = target.lastIndexOf(':');
        final Socket server = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
        // Bytes are relayed both ways on two threads, and the handler waits for the back direction
        // to finish before serve closes the client socket.
        Thread back = new Thread() {
          public void run() {
            pipe(server, client);
          }
        };
        back.start();
        pipe(client, server);
        try {
          back.join();
        } catch (InterruptedException e) {
        }
      }
    });
    return proxy;
  }

  static void pipe(Socket from, Socket to) {
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      int c;
      while ((c = in.read()) != -1) {
        out.write(c);
        out.flush();
      }
      // Half-closing the destination passes end of stream on, so the reader on that side sees -1
      // instead of waiting.
      to.shutdownOutput();
    } catch (IOException e) {
    }
  }

  @Test
  public void socketsTalkOnTheLoopback() throws Exception {
    Socket s = factory.openSocket(loopback, echo.getLocalPort());
    assertEquals("HELLO", talk(s, "hello"));
    s.close();
    s = factory.openSocket("127.0.0.1", echo.getLocalPort(), loopback, 0);
    assertEquals("AGAIN", talk(s, "again"));
    s.close();
  }

  @Test
  public void proxySocketGoesThroughConnect() throws Exception {
    ServerSocket proxy = proxy(true);
    // The arguments are the target host and port, followed by the proxy host and port.
    Socket s = factory.openProxySocket(loopback, echo.getLocalPort(), loopback, proxy.getLocalPort());
    assertEquals("THROUGH", talk(s, "through"));
    s.close();
    String request = (String) requests.get(0);
    // The factory sends a CONNECT line with host and port, then a Host header naming only the
    // host.
    assertTrue(request, request.startsWith("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.0\r\n"));
    assertTrue(request, request.contains("\r\nHost: 127.0.0.1\r\n"));
    proxy.close();
  }

  @Test
  public void refusedAndClosedConnectionsFail() throws Exception {
    // Binding and then closing gives a port that nothing listens on, so connecting to it is
    // refused.
    ServerSocket closed = new ServerSocket(0, 1, loopback);
    int port = closed.getLocalPort();
    closed.close();
    try {
      factory.openSocket(loopback, port);
      fail();
    } catch (ConnectException e) {
    }
    try {
      factory.openProxySocket(loopback, echo.getLocalPort(), loopback, port);
      fail();
    } catch (ConnectException e) {
    }
    ServerSocket mute = proxy(false);
    try {
      factory.openProxySocket(loopback, echo.getLocalPort(), loopback, mute.getLocalPort());
      fail();
    } catch (IOException e) {
      assertEquals("The proxy closed the connection", e.getMessage());
    }
    mute.close();
    ServerSocket refusing = new ServerSocket(0, 5, loopback);
    serve(refusing, new Handler() {
      public void handle(Socket s) throws IOException {
        s.getOutputStream().write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes());
        // After the 403, the handler keeps reading until the client closes, so the socket stays
        // open while the factory reads the reply.
        while (s.getInputStream().read() != -1) {
        }
      }
    });
    try {
      factory.openProxySocket(loopback, echo.getLocalPort(), loopback, refusing.getLocalPort());
      fail();
    } catch (IOException e) {
      // The exception message carries the proxy's status line.
      assertEquals("The proxy refused the connection: HTTP/1.0 403 Forbidden", e.getMessage());
    }
    refusing.close();
  }
}
