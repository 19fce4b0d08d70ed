/*
 * Makes fresh MD5 and SHA-1 digests. It turns the checked NoSuchAlgorithmException into an
 * unchecked ProviderException, which lets field initializers such as ConnectionState's call it.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

final class DigestFactory {
  static MessageDigest newMD5() {
    return newDigest("MD5");
  }
  
  static MessageDigest newSHA() {
    return newDigest("SHA-1");
  }
  
  private static MessageDigest newDigest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e);
    }
  }
}
