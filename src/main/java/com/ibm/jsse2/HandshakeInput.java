/*
 * A plain immutable pair; ExampleEngine.open passes the same version for both.
 */
package com.ibm.jsse2;

/** The versions a handshake is started with: the protocol's, and the one its hello records carry. */
final class HandshakeInput {
  final ProtocolVersion protocolVersion;
  
  final ProtocolVersion helloVersion;
  
  HandshakeInput(ProtocolVersion protocolVersion, ProtocolVersion helloVersion) {
    this.protocolVersion = protocolVersion;
    this.helloVersion = helloVersion;
  }
}
