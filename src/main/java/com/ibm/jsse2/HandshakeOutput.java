/*
 * Takes each handshake message byte once and sends it two ways: into the OutputRecord that becomes
 * the next record, and into the transcript digests. What is hashed is therefore exactly what is
 * sent.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where handshake messages are written: into the transcript and a handshake record, which
 * flush() sends through the transport. The record carries the hello version until the
 * engine sets the negotiated one.
 */
final class HandshakeOutput extends OutputStream {
  final OutputRecord record = new OutputRecord((byte)22);
  
  private final ConnectionState connectionState;
  
  private final TransportLink transport;
  
  HandshakeOutput(ProtocolVersion version, ProtocolVersion helloVersion, ConnectionState connectionState, TransportLink transport) {
    this.record.setVersion(helloVersion);
    this.connectionState = connectionState;
    this.transport = transport;
  }
  
  public void write(int b) {
    write(new byte[] { (byte)b }, 0, 1);
  }
  
  public void write(byte[] data, int offset, int length) {
    this.record.write(data, offset, length);
    this.connectionState.update(data, offset, length);
  }
  
  public void flush() throws IOException {
    if (this.record.size() == 0)
      return;
    this.transport.writeRecord(this.record);
    this.record.reset();
  }
}
