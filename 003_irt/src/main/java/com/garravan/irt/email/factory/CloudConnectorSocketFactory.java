/*
 * A javax.net SocketFactory in which every socket comes from
 * SmtpClientsFactory.createAuthorizedSocks5ProxySocket. The host-and-port overloads connect the
 * socket before returning it. The no-argument overload returns it unconnected, for the caller to
 * connect. Overloads that take a local address and port ignore them. InetAddress overloads pass on
 * the address's textual IP.
 */
package com.garravan.irt.email.factory;

import com.garravan.integration.common.factory.SmtpClientsFactory;
import com.garravan.integration.common.socket.ConnectivitySocks5ProxySocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class CloudConnectorSocketFactory extends SocketFactory {

    private final SmtpClientsFactory proxyFactory;

    public CloudConnectorSocketFactory(SmtpClientsFactory proxyFactory) {
        // A null factory is rejected when the object is built, so the createSocket methods can use
        // proxyFactory without checking it.
        if (proxyFactory == null) {
            throw new IllegalStateException("CloudConnectorSocketFactory proxyFactory not initialized");
        }
        this.proxyFactory = proxyFactory;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        ConnectivitySocks5ProxySocket connectivitySocks5ProxySocket = proxyFactory.createAuthorizedSocks5ProxySocket();
        connectivitySocks5ProxySocket.connect(new InetSocketAddress(host, port));
        return connectivitySocks5ProxySocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return proxyFactory.createAuthorizedSocks5ProxySocket();
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        // localAddress and localPort are ignored, so no local binding is applied to the socket.
        return createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // getHostAddress gives the numeric IP text, so the connection is made to that address
        // rather than to a hostname.
        return createSocket(host.getHostAddress(), port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(host.getHostAddress(), port);
    }
}
