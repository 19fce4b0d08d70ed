/*
 * Wraps the array as given; addInput copies it into InputBuffer's own buffer.
 */
package com.ibm.jsse2;

/** The bytes of one received handshake record. */
final class InputSource {
  final byte[] data;
  
  InputSource(byte[] data) {
    this.data = data;
  }
}
