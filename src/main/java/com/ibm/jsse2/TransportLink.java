/*
 * Frames every outgoing record and applies the current write protection to it. changeWriteCiphers
 * pulls a write cipher and a MAC from the engine. From then on, every record, handshake or alert,
 * is MACed and then encrypted by write. The alert path marks the link closed, closes the stream
 * and always ends in an SSLException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;

/**
 * The connection toward the peer: writes TLS records (type, version, length, fragment) to
 * its stream. After changeWriteCiphers() a fragment is MACed, padded and encrypted with the
 * engine's write keys. Its own records, the alerts, are TLS 1.0 until setProtocolVersion.
 */
final class TransportLink {
  /** The engine this connection serves; whoever makes the engine sets it. */
  HandshakeEngine engine;
  
  /** The Finished data of the last handshake, empty before any. */
  byte[] clientVerifyData = new byte[0];
  
  byte[] serverVerifyData = new byte[0];
  
  private final OutputStream out;
  
  private final ProtocolSpec context;
  
  private final Object writeLock = new Object();
  
  private ProtocolVersion version = ProtocolVersion.TLS10;
  
  /**
   * Null until changeWriteCiphers; while it is null, fragments go out as plain bytes.
   */
  private SessionKeys writeCipher;
  
  private ProtocolKey writeMac;
  
  private boolean open = true;
  
  TransportLink(OutputStream out, ProtocolSpec context) {
    this.out = out;
    this.context = context;
  }
  
  ProtocolSpec getContext() {
    return this.context;
  }
  
  Object getWriteLock() {
    return this.writeLock;
  }
  
  boolean isOpen() {
    return this.open;
  }
  
  byte[] getClientVerifyData() {
    return this.clientVerifyData;
  }
  
  byte[] getServerVerifyData() {
    return this.serverVerifyData;
  }
  
  void setProtocolVersion(ProtocolVersion version) {
    this.version = version;
  }
  
  void changeWriteCiphers() throws SSLException {
    try {
      // engine must already be set. A NoSuchAlgorithmException from either call becomes an
      // SSLException.
      this.writeCipher = this.engine.deriveWriteKeys();
      this.writeMac = this.engine.deriveWriteMac();
    } catch (NoSuchAlgorithmException e) {
      throw new SSLException(e);
    } 
  }
  
  void writeRecord(OutputRecord record) throws IOException {
    // Does not reset the record; HandshakeOutput.flush does that after this returns.
    write(record.contentType, record.version, record.toByteArray());
  }
  
  private void write(byte contentType, ProtocolVersion version, byte[] fragment) throws IOException {
    // The MAC covers the plaintext fragment and is appended before encryption. A 16-byte Finished
    // therefore becomes 36 bytes, then 48 after padding.
    if (this.writeMac != null) {
      byte[] mac = this.writeMac.compute(contentType, fragment);
      byte[] protectedFragment = new byte[fragment.length + mac.length];
      System.arraycopy(fragment, 0, protectedFragment, 0, fragment.length);
      System.arraycopy(mac, 0, protectedFragment, fragment.length, mac.length);
      fragment = protectedFragment;
    } 
    if (this.writeCipher != null)
      fragment = this.writeCipher.update(fragment); 
    // The length field is taken after MAC and encryption, 00 30 for that Finished, and there is
    // one flush per record.
    this.out.write(new byte[] { contentType, (byte)(version.value >> 8), (byte)version.value,
        (byte)(fragment.length >> 8), (byte)fragment.length });
    this.out.write(fragment);
    this.out.flush();
  }
  
  /** Writes a fatal alert, closes the connection and throws. */
  void handleAlert(byte description, String message, Throwable cause) throws IOException {
    // Writes level 2 and then the description. It goes through write, so after changeWriteCiphers
    // the alert is protected too.
    write((byte)21, this.version, new byte[] { 2, description });
    this.open = false;
    this.out.close();
    throw new SSLException(message, cause);
  }
  
  void fatal(byte description, String message) throws IOException {
    handleAlert(description, message, null);
  }
}
