/*
 * Models a handshake message as a type and a body, and frames it onto a HandshakeOutput. The two
 * hello subclasses add an ordered extension map that encodeBody appends to the body on every call.
 * The map can therefore change until the message is written.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** A handshake message: its type, a 24-bit length and its body. */
abstract class HandshakeMessage {
  final int type;
  
  final byte[] body;
  
  HandshakeMessage(int type, byte[] body) {
    this.type = type;
    this.body = body;
  }
  
  int messageType() {
    return this.type;
  }
  
  byte[] encodeBody() {
    return this.body;
  }
  
  void write(HandshakeOutput output) throws IOException {
    // Encodes the body once, so the length written matches the bytes that follow. For example, a
    // 48-byte ClientHello body gives the header 01 00 00 30.
    byte[] encoded = encodeBody();
    output.write(this.type);
    output.write(encoded.length >> 16);
    output.write(encoded.length >> 8);
    output.write(encoded.length);
    output.write(encoded);
  }
  
  void print(PrintStream stream) {
    stream.println("*** " + getClass().getSimpleName() + ", type " + this.type + ", " + encodeBody().length + " bytes");
  }
  
  /** The body, then the extensions block: each extension's type, length, and its one vector. */
  static byte[] encodeHello(byte[] body, Map<ExtensionType, HandshakeExtension> extensions) {
    // With no extensions the body goes out bare, without even a block length.
    if (extensions.isEmpty())
      return body; 
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(body);
    int length = 0;
    for (HandshakeExtension extension : extensions.values())
      length += 5 + extension.dataLength; 
    out.write(length >> 8);
    out.write(length);
    for (Map.Entry<ExtensionType, HandshakeExtension> entry : extensions.entrySet()) {
      HandshakeExtension extension = entry.getValue();
      out.write(entry.getKey().id >> 8);
      out.write(entry.getKey().id);
      // The extension body is the length byte plus the data, so an empty vector gives ff 01 00 01
      // 00.
      out.write((extension.dataLength + 1) >> 8);
      out.write(extension.dataLength + 1);
      out.write(extension.dataLength);
      out.write(extension.data, 0, extension.dataLength);
    } 
    return out.toByteArray();
  }
  
  static final class ClientHandshakeMessage extends HandshakeMessage {
    /**
     * Insertion-ordered, so extensions go out in the order they were put.
     */
    final LinkedHashMap<ExtensionType, HandshakeExtension> extensions = new LinkedHashMap<>();
    
    ClientHandshakeMessage(byte[] body) {
      super(1, body);
    }
    
    byte[] encodeBody() {
      return encodeHello(this.body, this.extensions);
    }
  }
  
  static final class ServerHandshakeMessage extends HandshakeMessage {
    final LinkedHashMap<ExtensionType, HandshakeExtension> extensions = new LinkedHashMap<>();
    
    ServerHandshakeMessage(byte[] body) {
      super(2, body);
    }
    
    byte[] encodeBody() {
      return encodeHello(this.body, this.extensions);
    }
  }
  
  /** A message of a given type and body, such as Finished (type 20). */
  static final class HandshakeMessageWriter extends HandshakeMessage {
    HandshakeMessageWriter(int type, byte[] body) {
      super(type, body);
    }
  }
}
