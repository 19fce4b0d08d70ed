/*
 * Protects or unprotects one direction's record bytes and handles padding itself. Cipher.update,
 * not doFinal, keeps the CBC chain running from one record to the next.
 */
package com.ibm.jsse2;

import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * A record cipher for one direction: pads block cipher input before it encrypts, and takes
 * the padding off after it decrypts. The null cipher (no Cipher) passes data through.
 */
final class SessionKeys {
  final Cipher cipher;
  
  final boolean encrypt;
  
  SessionKeys(Cipher cipher, boolean encrypt) {
    this.cipher = cipher;
    this.encrypt = encrypt;
  }
  
  byte[] update(byte[] data) {
    if (this.cipher == null)
      return data; 
    int blockSize = this.cipher.getBlockSize();
    if (blockSize == 0)
      return this.cipher.update(data); 
    if (this.encrypt) {
      // The pad is 1 to blockSize bytes, each holding the pad length minus 1. For example, 36
      // bytes in 16-byte blocks get 12 bytes of 11, making 48.
      int padding = blockSize - (data.length % blockSize);
      byte[] padded = Arrays.copyOf(data, data.length + padding);
      Arrays.fill(padded, data.length, padded.length, (byte)(padding - 1));
      return this.cipher.update(padded);
    } 
    byte[] plain = this.cipher.update(data);
    // The last byte tells how many more bytes to drop, so 11 removes 12.
    return Arrays.copyOf(plain, plain.length - (plain[plain.length - 1] & 0xff) - 1);
  }
}
