package com.zalnoren.util.net;

import java.net.Socket;

public abstract class SecureSocket extends Socket {

	/** @returns Certificates of peer.
	 */
    abstract public byte[][] getCorrespondentCertChain();
}
