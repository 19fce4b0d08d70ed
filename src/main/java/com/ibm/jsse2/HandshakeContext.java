package com.ibm.jsse2;

/** What a handshake engine is to the connection it serves. */
interface HandshakeContext {
}
