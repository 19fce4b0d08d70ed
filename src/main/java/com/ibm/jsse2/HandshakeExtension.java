/*
 * encodeHello writes dataLength as one byte, so the data must fit in 255 bytes; the array is kept,
 * not copied.
 */
package com.ibm.jsse2;

/** A hello extension whose body is one opaque vector, as renegotiation_info's verify data. */
final class HandshakeExtension {
  final byte[] data;
  
  final int dataLength;
  
  HandshakeExtension(byte[] data) {
    this.data = data;
    this.dataLength = data.length;
  }
}
