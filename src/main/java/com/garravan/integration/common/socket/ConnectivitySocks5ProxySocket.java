/*
 * A Socket subclass that runs a SOCKS5 handshake with the connectivity proxy inside connect. It
 * first opens a TCP connection to the proxy, not to the target. It then sends three requests in a
 * fixed order on the same streams: method negotiation, authentication with the token and location
 * id, and a CONNECT for the target host name. After connect returns, the socket's streams carry
 * data straight to the target. Any unexpected byte in a reply ends the handshake with an
 * IOException.
 */
package com.garravan.integration.common.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A socket that reaches an on-premise host through the SOCKS5 proxy of the SAP BTP connectivity
 * service. {@link #connect(SocketAddress, int)} opens the connection to the proxy, authenticates
 * with the connectivity method 0x80 (JWT access token plus Cloud Connector location id) and then
 * asks the proxy to connect to the requested host and port.
 */
public class ConnectivitySocks5ProxySocket extends Socket {

    private static final byte SOCKS5_VERSION = 0x05;
    /**
     * Cast needed because 0x80 does not fit in a signed byte literal; it compares equal to the
     * byte read back only after the same cast.
     */
    private static final byte CONNECTIVITY_AUTHENTICATION_METHOD = (byte) 0x80;
    private static final byte AUTHENTICATION_VERSION = 0x01;
    private static final byte COMMAND_CONNECT = 0x01;
    /**
     * The IPv4 and IPv6 types are used only to size the bound address in the proxy's reply;
     * requests always use the domain type.
     */
    private static final byte ADDRESS_TYPE_IPV4 = 0x01;
    private static final byte ADDRESS_TYPE_DOMAIN = 0x03;
    private static final byte ADDRESS_TYPE_IPV6 = 0x04;

    private final InetSocketAddress proxyAddress;
    private final String accessToken;
    private final String locationId;

    public ConnectivitySocks5ProxySocket(InetSocketAddress proxyAddress, String accessToken, String locationId) {
        this.proxyAddress = proxyAddress;
        this.accessToken = accessToken;
        // A null location id becomes empty, so authentication then sends a location length of 0.
        this.locationId = locationId == null ? "" : locationId;
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // Only InetSocketAddress targets are accepted, because the handshake needs the host string
        // and port.
        if (!(endpoint instanceof InetSocketAddress target)) {
            throw new IllegalArgumentException("Unsupported address type: " + endpoint);
        }
        // Connects to the proxy, not to the endpoint; the endpoint is reached only through the
        // CONNECT request below.
        super.connect(proxyAddress, timeout);
        OutputStream outputStream = getOutputStream();
        DataInputStream inputStream = new DataInputStream(getInputStream());
        // The three steps must run in this order on the same streams, since each one reads the
        // proxy's reply to the one before.
        negotiateAuthenticationMethod(outputStream, inputStream);
        authenticate(outputStream, inputStream);
        requestConnection(outputStream, inputStream, target);
    }

    private void negotiateAuthenticationMethod(OutputStream outputStream, DataInputStream inputStream) throws IOException {
        // Greeting: protocol version, count of offered methods (one), then the single connectivity
        // method.
        outputStream.write(new byte[]{SOCKS5_VERSION, 0x01, CONNECTIVITY_AUTHENTICATION_METHOD});
        outputStream.flush();
        // readByte throws EOFException if the proxy closes the connection before answering.
        byte version = inputStream.readByte();
        byte method = inputStream.readByte();
        if (version != SOCKS5_VERSION || method != CONNECTIVITY_AUTHENTICATION_METHOD) {
            throw new IOException(String.format(
                "SOCKS5 proxy doesn't accept the connectivity authentication method (version %d, method %d)", version, method
            ));
        }
    }

    private void authenticate(OutputStream outputStream, DataInputStream inputStream) throws IOException {
        byte[] token = accessToken.getBytes(StandardCharsets.UTF_8);
        byte[] location = locationId.getBytes(StandardCharsets.UTF_8);
        // Size example: a 1000-byte token and a 6-byte location give 1 + 4 + 1000 + 1 + 6 = 1012
        // bytes.
        ByteBuffer request = ByteBuffer.allocate(1 + 4 + token.length + 1 + location.length);
        request.put(AUTHENTICATION_VERSION);
        // ByteBuffer is big-endian by default, so the token length goes out as four bytes, most
        // significant first.
        request.putInt(token.length);
        request.put(token);
        // The location length is sent as a single byte.
        request.put((byte) location.length);
        request.put(location);
        outputStream.write(request.array());
        outputStream.flush();
        byte version = inputStream.readByte();
        byte status = inputStream.readByte();
        // Status 0 means success; any other status, or a wrong version byte, aborts the connect.
        if (version != AUTHENTICATION_VERSION || status != 0x00) {
            throw new IOException(String.format("SOCKS5 proxy authentication failed with status %d", status));
        }
    }

    private void requestConnection(OutputStream outputStream, DataInputStream inputStream, InetSocketAddress target) throws IOException {
        // The host string is sent as a domain name, so the target is never resolved locally and
        // the proxy resolves it.
        byte[] host = target.getHostString().getBytes(StandardCharsets.UTF_8);
        // Four header bytes (version, command, reserved, address type), one length byte, the host,
        // then two port bytes; "mail.local" on port 25 gives 4 + 1 + 10 + 2 = 17 bytes.
        ByteBuffer request = ByteBuffer.allocate(4 + 1 + host.length + 2);
        request.put(SOCKS5_VERSION);
        request.put(COMMAND_CONNECT);
        request.put((byte) 0x00);
        request.put(ADDRESS_TYPE_DOMAIN);
        request.put((byte) host.length);
        request.put(host);
        // The cast keeps the low 16 bits, so ports above 32767 still go out as the right two
        // unsigned bytes, for example 50000 as 0xC3 0x50.
        request.putShort((short) target.getPort());
        outputStream.write(request.array());
        outputStream.flush();

        byte version = inputStream.readByte();
        byte reply = inputStream.readByte();
        inputStream.readByte(); // reserved
        // The address type is read before the reply check so that all four header bytes are
        // consumed.
        byte addressType = inputStream.readByte();
        if (version != SOCKS5_VERSION || reply != 0x00) {
            throw new IOException(String.format(
                "SOCKS5 proxy couldn't connect to %s:%d (reply code %d)", target.getHostString(), target.getPort(), reply
            ));
        }
        // skip the bound address and port of the answer
        int addressLength = switch (addressType) {
            case ADDRESS_TYPE_IPV4 -> 4;
            case ADDRESS_TYPE_IPV6 -> 16;
            case ADDRESS_TYPE_DOMAIN -> inputStream.readUnsignedByte();
            default -> throw new IOException("Unknown address type in SOCKS5 reply: " + addressType);
        };
        // Adds 2 for the port that follows the address; an IPv4 reply skips 6 bytes, and a
        // 9-character domain skips 11 more bytes after its length byte.
        skipFully(inputStream, addressLength + 2);
    }

    private static void skipFully(InputStream inputStream, int count) throws IOException {
        // readFully blocks until count bytes are read, and throws EOFException if the stream ends
        // first.
        new DataInputStream(inputStream).readFully(new byte[count]);
    }
}
