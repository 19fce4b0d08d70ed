/*
 * Feeds each transcript chunk to both MD5 and SHA-1 in one call, so the two digests always cover
 * the same bytes.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

/** The handshake transcript: running MD5 and SHA-1 digests of the messages sent and received. */
final class ConnectionState {
  final boolean stateMode;
  
  final MessageDigest md5 = DigestFactory.newMD5();
  
  final MessageDigest sha = DigestFactory.newSHA();
  
  ConnectionState(boolean stateMode) {
    this.stateMode = stateMode;
  }
  
  void update(byte[] data, int offset, int length) {
    this.md5.update(data, offset, length);
    this.sha.update(data, offset, length);
  }
}
