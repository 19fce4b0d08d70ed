/*
 * The listener only stores the last connection state and hello version it is given. Both start
 * null and are read directly.
 */
package com.ibm.jsse2;

/** The connection's context; its listener keeps what the handshake engine hands it. */
final class ProtocolSpec {
  final Listener listener = new Listener();
  
  static final class Listener {
    ConnectionState connectionState;
    
    ProtocolVersion helloVersion;
    
    void setConnectionState(ConnectionState connectionState) {
      this.connectionState = connectionState;
    }
    
    void setHelloVersion(ProtocolVersion helloVersion) {
      this.helloVersion = helloVersion;
    }
  }
}
