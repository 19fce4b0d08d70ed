/*
 * The content type is fixed for each instance, while the version can change;
 * TransportLink.writeRecord frames the type, the version and the written bytes.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/** A record being filled: its content type, its version, and the fragment written so far. */
final class OutputRecord extends ByteArrayOutputStream {
  final byte contentType;
  
  ProtocolVersion version;
  
  OutputRecord(byte contentType) {
    this.contentType = contentType;
  }
  
  void setVersion(ProtocolVersion version) {
    this.version = version;
  }
}
