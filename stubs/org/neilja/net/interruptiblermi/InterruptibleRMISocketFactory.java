/*
 * Stand-in (stubs/): a small working replacement for an outside library that no registry serves.
 * An RMI socket factory whose client sockets can be interrupted: they are built on socket
 * channels, so interrupting a thread that waits in a remote call closes its socket and ends the
 * call instead of leaving the thread blocked.
 */
package org.neilja.net.interruptiblermi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.rmi.server.RMISocketFactory;

/**
 * RMI socket factory with interruptible client sockets. It travels inside the stubs of the
 * objects exported with it, so it is serializable; all instances are equal, so RMI shares their
 * connections.
 */
public class InterruptibleRMISocketFactory extends RMISocketFactory implements Serializable {

    /**
     * Connects to host and port through a socket channel, which Thread.interrupt closes.
     */
    public Socket createSocket(String host, int port) throws IOException {
        return SocketChannel.open(new InetSocketAddress(host, port)).socket();
    }

    /**
     * Listens on the given port (0: any free port).
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
