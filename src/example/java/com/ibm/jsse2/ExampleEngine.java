/*
 * Drives the library's handshake code for the example without real negotiation. open links a
 * TransportLink and the engine to each other, fixes the cipher suite and the two hello randoms,
 * and returns an engine that acts as client or server by its flag. The client side builds a bare
 * ClientHello carrying a renegotiation_info extension. processMessage keeps each incoming message
 * whole in received, and processHandshakeMessage refuses every type with SSLProtocolException.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.net.ssl.SSLProtocolException;

/** The example's handshaker, the library's caller: a client or a server by its flag. */
final class ExampleEngine extends HandshakeEngine {
  /** Each message read: its type, then its body. */
  final ArrayList<byte[]> received = new ArrayList<>();
  
  ExampleEngine(TransportLink transport, HandshakeInput input, boolean client) {
    super(transport, transport.getContext(), input, false, client);
  }
  
  /** An engine over its own connection toward the peer, with the suite and the hellos' randoms set. */
  static ExampleEngine open(OutputStream toPeer, boolean client, ProtocolVersion version, CipherSuite suite,
      byte[] clientRandom, byte[] serverRandom) {
    TransportLink transport = new TransportLink(toPeer, new ProtocolSpec());
    ExampleEngine engine = new ExampleEngine(transport, new HandshakeInput(version, version), client);
    // Must be set before changeWriteCiphers, which asks this engine for the write keys and MAC.
    transport.engine = engine;
    engine.setCipherSuite(suite);
    engine.localRandom = new HandshakeRandom(clientRandom);
    engine.remoteRandom = new HandshakeRandom(serverRandom);
    return engine;
  }
  
  HandshakeMessage createHandshakeMessage() {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Writes the version high byte then low: TLS10, 0x0301, gives 03 01.
    body.write(this.version.value >> 8);
    body.write(this.version.value);
    body.writeBytes(this.localRandom.bytes);
    // no session id; one suite, TLS_RSA_WITH_AES_128_CBC_SHA (0x002f); null compression
    body.writeBytes(new byte[] { 0, 0, 2, 0, 0x2f, 1, 0 });
    HandshakeMessage.ClientHandshakeMessage hello = new HandshakeMessage.ClientHandshakeMessage(body.toByteArray());
    // Before any handshake the client verify data is empty, so this extension encodes as 7 bytes
    // with a zero-length vector.
    hello.extensions.put(ExtensionType.RENEGOTIATION_INFO, new HandshakeExtension(this.transport.getClientVerifyData()));
    return hello;
  }
  
  void processMessage(byte type, int length) {
    byte[] message = new byte[1 + length];
    message[0] = type;
    this.inputBuffer.read(message, 1, length);
    this.received.add(message);
  }
  
  void processHandshakeMessage(byte type) throws SSLProtocolException {
    throw new SSLProtocolException("unexpected handshake message " + type);
  }
  
  ProtoSSLEngineResult.Status wrapData() throws IOException {
    this.outputBuffer.flush();
    return ProtoSSLEngineResult.Status.OK;
  }
  
  ProtoSSLEngineResult.Status unwrapData() {
    return isIncomplete() ? ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW : ProtoSSLEngineResult.Status.OK;
  }
}
