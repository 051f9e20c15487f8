package com.garravan.integration.common.socket;

public class ConnectivitySocks5ProxySocket extends java.net.Socket {
}
