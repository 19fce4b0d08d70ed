/*
 * Adds no state; the status, the handshake status and the byte counts go straight to
 * SSLEngineResult.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLEngineResult;

/** The engine's result; its Status is SSLEngineResult.Status. */
class ProtoSSLEngineResult extends SSLEngineResult {
  ProtoSSLEngineResult(Status status, HandshakeStatus handshakeStatus, int consumed, int produced) {
    super(status, handshakeStatus, consumed, produced);
  }
}
