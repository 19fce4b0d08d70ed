/*
 * Expands a secret, a label and two seeds into as many bytes as out holds. It runs the MD5 and
 * SHA-1 expansions into two arrays and xors them. hmac is built by hand on the given digest, so
 * each digest must arrive empty: any state in it is fed into the first hash, and it is left reset
 * afterwards.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The TLS 1.0 PRF (RFC 2246, 5): P_MD5 over the first half of the secret, xor P_SHA-1 over
 * the second half, each an HMAC on the digest handed in. A null secret is an empty one.
 */
final class PrfFunction {
  static final byte[] LABEL_MASTER_SECRET = "master secret".getBytes(StandardCharsets.US_ASCII);
  
  static final byte[] LABEL_KEY_EXPANSION = "key expansion".getBytes(StandardCharsets.US_ASCII);
  
  static final byte[] LABEL_CLIENT_WRITE_KEY = "client write key".getBytes(StandardCharsets.US_ASCII);
  
  static final byte[] LABEL_SERVER_WRITE_KEY = "server write key".getBytes(StandardCharsets.US_ASCII);
  
  static final byte[] LABEL_IV_BLOCK = "IV block".getBytes(StandardCharsets.US_ASCII);
  
  private static final int HMAC_BLOCK = 64;
  
  static void expand(MessageDigest md5, MessageDigest sha1, byte[] secret, byte[] label, byte[] seed1, byte[] seed2, byte[] out) {
    if (secret == null)
      secret = new byte[0]; 
    // The halves overlap by one byte when the length is odd: 48 gives bytes 0-23 and 24-47, while
    // 5 gives 0-2 and 2-4.
    int half = (secret.length + 1) / 2;
    byte[] seed = new byte[label.length + seed1.length + seed2.length];
    System.arraycopy(label, 0, seed, 0, label.length);
    System.arraycopy(seed1, 0, seed, label.length, seed1.length);
    System.arraycopy(seed2, 0, seed, label.length + seed1.length, seed2.length);
    byte[] shaOut = new byte[out.length];
    hash(md5, Arrays.copyOfRange(secret, 0, half), seed, out);
    hash(sha1, Arrays.copyOfRange(secret, secret.length - half, secret.length), seed, shaOut);
    for (int i = 0; i < out.length; i++)
      out[i] ^= shaOut[i]; 
  }
  
  /** P_hash: HMAC(secret, A(i) + seed) for A(0) = seed, A(i) = HMAC(secret, A(i-1)). */
  private static void hash(MessageDigest digest, byte[] secret, byte[] seed, byte[] out) {
    byte[] a = seed;
    // Each round gives one digest length. So 48 bytes take three MD5 rounds of 16, and three SHA-1
    // rounds of 20 with the last cut to 8.
    for (int offset = 0; offset < out.length; ) {
      a = hmac(digest, secret, a);
      byte[] chunk = hmac(digest, secret, a, seed);
      int length = Math.min(chunk.length, out.length - offset);
      System.arraycopy(chunk, 0, out, offset, length);
      offset += length;
    } 
  }
  
  private static byte[] hmac(MessageDigest digest, byte[] key, byte[]... data) {
    // Keys longer than the 64-byte block are hashed first; shorter ones are zero-padded in the
    // loop below.
    if (key.length > HMAC_BLOCK)
      key = digest.digest(key); 
    byte[] inner = new byte[HMAC_BLOCK];
    byte[] outer = new byte[HMAC_BLOCK];
    for (int i = 0; i < HMAC_BLOCK; i++) {
      byte k = (i < key.length) ? key[i] : 0;
      inner[i] = (byte)(k ^ 0x36);
      outer[i] = (byte)(k ^ 0x5c);
    } 
    digest.update(inner);
    for (byte[] part : data)
      digest.update(part); 
    byte[] innerHash = digest.digest();
    digest.update(outer);
    // digest() resets the digest, so it can be reused for the outer hash and for the next call.
    return digest.digest(innerHash);
  }
}
