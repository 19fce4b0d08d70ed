/*
 * Keeps the given array itself, so later changes to it show through.
 */
package com.ibm.jsse2;

/** The 32 random bytes of a hello message. */
final class HandshakeRandom {
  final byte[] bytes;
  
  HandshakeRandom(byte[] bytes) {
    this.bytes = bytes;
  }
}
