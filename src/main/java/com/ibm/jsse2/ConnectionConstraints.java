/*
 * Decides whether an algorithm name passes the disabled-algorithms security property, by exact,
 * case-blind matches against its underscore-separated parts. The constructor keeps nothing.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.security.AlgorithmParameters;
import java.security.Security;
import java.util.Set;

/**
 * Refuses a cipher suite whose name, split at '_', holds an algorithm that the security
 * property jdk.tls.disabledAlgorithms disables outright (an entry with a condition, such as
 * "DH keySize < 1024", equals no part of a name). The property is read at each check.
 */
final class ConnectionConstraints implements AlgorithmConstraints {
  /** The transport and flag that the engine hands in are not needed for this check. */
  ConnectionConstraints(TransportLink transport, boolean withDefaults) {
  }
  
  public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
    String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
    if (disabled == null)
      return true; 
    String[] parts = algorithm.split("_");
    for (String entry : disabled.split(",")) {
      for (String part : parts) {
        // Entries are trimmed, so spaces after commas don't matter. For example, with "DES"
        // disabled, TLS_RSA_WITH_DES_CBC_SHA is refused, but TLS_RSA_WITH_3DES_EDE_CBC_SHA passes,
        // because 3DES is a different part.
        if (part.equalsIgnoreCase(entry.trim()))
          return false; 
      } 
    } 
    return true;
  }
}
