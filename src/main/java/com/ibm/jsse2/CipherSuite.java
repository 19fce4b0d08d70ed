/*
 * Describes a cipher suite as a name, a key exchange, a bulk cipher and a record MAC, and builds
 * the record protection for one direction from key material. KeyBlockGenerator.newCipher turns a
 * key and an IV into a SessionKeys. SecretDeriver.newMac turns a MAC secret into a ProtocolKey.
 * The version handed to each picks SSL 3.0 or TLS behaviour. Availability is probed through the
 * JCE each time isAvailable is called, so it follows the providers installed at that moment.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherSuite {
  static final CipherSuite NULL_SUITE = new CipherSuite("SSL_NULL_WITH_NULL_NULL", KeyExchangeType.NULL,
      KeyBlockGenerator.NULL, SecretDeriver.NULL, false);
  
  final String name;
  
  final KeyExchangeType keyExchange;
  
  final KeyBlockGenerator cipher;
  
  final SecretDeriver mac;
  
  final boolean exportable;
  
  CipherSuite(String name, KeyExchangeType keyExchange, KeyBlockGenerator cipher, SecretDeriver mac, boolean exportable) {
    this.name = name;
    this.keyExchange = keyExchange;
    this.cipher = cipher;
    this.mac = mac;
    this.exportable = exportable;
  }
  
  /** Whether the installed providers have this suite's cipher and MAC; never for the null suite. */
  boolean isAvailable() {
    return this != NULL_SUITE && this.cipher.isAvailable() && this.mac.isAvailable();
  }
  
  /** Export suites end before TLS 1.1. */
  boolean supports(ProtocolVersion version) {
    // Non-export suites pass every version; an export suite passes TLS10 (0x0301) but not 0x0302
    // or above.
    return !this.exportable || version.value < 0x0302;
  }
  
  public String toString() {
    return this.name;
  }
  
  enum KeyExchangeType {
    NULL, RSA, RSA_EXPORT
  }
  
  /** A bulk cipher: the JCE transformation, its key algorithm and its key block sizes. */
  static final class KeyBlockGenerator {
    static final KeyBlockGenerator NULL = new KeyBlockGenerator(null, null, 0, 0, 0);
    
    static final KeyBlockGenerator DES_40 = new KeyBlockGenerator("DES/CBC/NoPadding", "DES", 5, 8, 8);
    
    static final KeyBlockGenerator IDEA = new KeyBlockGenerator("IDEA/CBC/NoPadding", "IDEA", 16, 8, 16);
    
    static final KeyBlockGenerator AES_128 = new KeyBlockGenerator("AES/CBC/NoPadding", "AES", 16, 16, 16);
    
    final String transformation;
    
    final String keyAlgorithm;
    
    final int keySize;
    
    final int ivSize;
    
    final int expandedKeySize;
    
    KeyBlockGenerator(String transformation, String keyAlgorithm, int keySize, int ivSize, int expandedKeySize) {
      this.transformation = transformation;
      this.keyAlgorithm = keyAlgorithm;
      this.keySize = keySize;
      this.ivSize = ivSize;
      this.expandedKeySize = expandedKeySize;
    }
    
    boolean isAvailable() {
      try {
        // Cipher.getInstance throws rather than returning null, so a missing transformation shows
        // up as the caught exception. The null cipher always counts as available.
        return this.transformation == null || Cipher.getInstance(this.transformation) != null;
      } catch (GeneralSecurityException e) {
        return false;
      } 
    }
    
    SessionKeys newCipher(ProtocolVersion version, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
      // The null cipher yields a SessionKeys with no Cipher, which passes data through.
      if (this.transformation == null)
        return new SessionKeys(null, encrypt); 
      try {
        Cipher cipher = Cipher.getInstance(this.transformation);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        SecretKeySpec secretKey = new SecretKeySpec(key, this.keyAlgorithm);
        // A null iv inits the cipher from the key alone; otherwise the IV must suit the
        // transformation, which is 16 bytes for AES CBC.
        if (iv == null) {
          cipher.init(mode, secretKey);
        } else {
          cipher.init(mode, secretKey, new IvParameterSpec(iv));
        } 
        return new SessionKeys(cipher, encrypt);
      } catch (GeneralSecurityException e) {
        // Any failure, such as a key of the wrong length, is rethrown as NoSuchAlgorithmException,
        // the only checked exception this method declares.
        throw new NoSuchAlgorithmException(e.getMessage(), e);
      } 
    }
  }
  
  /** A record MAC: SSL 3.0's below TLS 1.0, HMAC from it. */
  static final class SecretDeriver {
    static final SecretDeriver NULL = new SecretDeriver(null, null, 0);
    
    static final SecretDeriver SHA = new SecretDeriver("SslMacSHA1", "HmacSHA1", 20);
    
    final String sslAlgorithm;
    
    final String tlsAlgorithm;
    
    final int size;
    
    SecretDeriver(String sslAlgorithm, String tlsAlgorithm, int size) {
      this.sslAlgorithm = sslAlgorithm;
      this.tlsAlgorithm = tlsAlgorithm;
      this.size = size;
    }
    
    boolean isAvailable() {
      try {
        // Both the SSL 3.0 MAC and the TLS MAC must exist, since newMac may need either one. The
        // null MAC, which has no TLS name, is always available.
        return this.tlsAlgorithm == null || (Mac.getInstance(this.sslAlgorithm) != null && Mac.getInstance(this.tlsAlgorithm) != null);
      } catch (NoSuchAlgorithmException e) {
        return false;
      } 
    }
    
    /** The null MAC gives none. */
    ProtocolKey newMac(ProtocolVersion version, byte[] secret) throws NoSuchAlgorithmException {
      if (this.tlsAlgorithm == null)
        return null; 
      // For the SHA deriver, SSL30 (0x0300) is below TLS10 and gets SslMacSHA1; TLS10 and later
      // get HmacSHA1.
      String algorithm = (version.value < ProtocolVersion.TLS10.value) ? this.sslAlgorithm : this.tlsAlgorithm;
      try {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        return new ProtocolKey(mac, version);
      } catch (GeneralSecurityException e) {
        throw new NoSuchAlgorithmException(e.getMessage(), e);
      } 
    }
  }
}
