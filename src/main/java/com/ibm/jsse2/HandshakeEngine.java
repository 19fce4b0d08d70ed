/*
 * Runs the handshake steps shared by client and server subclasses, from framing incoming messages
 * to deriving the per-direction MAC secrets, cipher keys and IVs. processIncoming splits buffered
 * bytes into handshake messages, each with a 4-byte header of a 1-byte type and a 3-byte length,
 * and hands each one to the subclass's processMessage. Once a premaster secret is known,
 * processFinishedMessage derives the master secret and key block into private fields. The
 * deriveRead and deriveWrite methods then hand each secret out once and clear it. A static
 * initializer reads three system properties into class-wide mode fields that every instance
 * shares.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * Subclasses supply the message building and parsing (createHandshakeMessage, processMessage,
 * processHandshakeMessage) and the data paths (wrapData, unwrapData). This class keeps the state,
 * framing, key derivation and renegotiation checks they rely on.
 */
abstract class HandshakeEngine implements HandshakeContext {
  /**
   * These are the values of protocolMode. The static initializer picks one from the first
   * property, and an unmatched value falls back to MODE_NONE.
   */
  static final int MODE_NONE = 0;
  
  /**
   * Fixed text table built at class init and read by index for debug lines and exception messages,
   * such as index 68 and 69 for unrecognised property values.
   */
  private static final String[] messages;
  
  static final int MODE_LOW = 1;
  
  static final int MODE_MEDIUM = 2;
  
  static final int MODE_HIGH = 3;
  
  /**
   * These are the values of keyMode, chosen from the second property in the same way as
   * protocolMode.
   */
  static final int KEYMODE_NONE = 0;
  
  static final int KEYMODE_LOW = 1;
  
  static final int KEYMODE_MEDIUM = 2;
  
  static final int KEYMODE_HIGH = 3;
  
  /**
   * May be null. Every debug print below tests it before calling Debug.isOn.
   */
  static final Debug debugLog;
  
  /**
   * Static and set once during class initialization, so one value applies to every engine in the
   * JVM.
   */
  static int protocolMode;
  
  static int keyMode;
  
  /**
   * True only when the third property matches its one accepted value, compared without regard to
   * case.
   */
  static boolean strictChecks;
  
  /**
   * Set by processIncoming when the buffer ends partway through a message. isIncomplete reports it
   * so the caller knows to supply more bytes.
   */
  boolean incompleteRecord;
  
  /**
   * When true, isFinishedState also requires lastHandshakeState to reach 20.
   */
  boolean resumed;
  
  boolean handshakeFlag;
  
  boolean renegotiable;
  
  HandshakeOutput outputBuffer;
  
  /**
   * Set only at the end of deriveKeyBlock's derivation, so isHandshakeComplete turns true once
   * keys exist, not when a Finished message is checked.
   */
  private boolean finished;
  
  /**
   * Starts at -1, meaning nothing has been sent. sendHandshakeMessage stores the sent message's
   * type here, which stops it from sending again.
   */
  int handshakeState;
  
  /**
   * Starts at -1 and is only read by isFinishedState for resumed handshakes.
   */
  int lastHandshakeState;
  
  ProtocolVersion version;
  
  final boolean client;
  
  InputBuffer inputBuffer;
  
  ProtocolSpec protocolSpec;
  
  CipherSuiteList suiteCollection;
  
  CipherSuiteList enabledSuites;
  
  CipherSuite cipherSuite;
  
  CipherSuite.KeyExchangeType keyExchange;
  
  ConnectionState connectionState;
  
  TranscriptHash transcriptHash;
  
  /**
   * The order in which these are fed to the digests differs. The master secret uses local then
   * remote, while the key block uses remote then local.
   */
  HandshakeRandom localRandom, remoteRandom;
  
  /**
   * Both digests are reused by every derivation. Each digest() call resets them, so every update
   * sequence must end in digest() before the next derivation starts.
   */
  private MessageDigest md5Digest;
  
  private MessageDigest sha1Digest;
  
  /**
   * The six key-block fields below are filled by deriveKeyBlock and cleared to null by whichever
   * deriveRead or deriveWrite method consumes them. A second call for the same direction therefore
   * passes null onward.
   */
  private byte[] clientKey;
  
  private byte[] serverKey;
  
  private byte[] clientIv;
  
  private byte[] serverIv;
  
  private byte[] clientMac;
  
  private byte[] serverMac;
  
  /**
   * Replaced in the constructor with a ConnectionConstraints built from the transport.
   * getAvailableSuites consults it.
   */
  AlgorithmConstraints constraints = null;
  
  TransportLink transport;
  
  HandshakeInput input;
  
  /**
   * Deferred tasks keyed by name in insertion order. nextPendingTask walks this order, and
   * checkTaskCompleted looks tasks up by key.
   */
  LinkedHashMap pendingTasks = new LinkedHashMap();
  
  /**
   * Wraps key-block derivation so it can run later through the pendingTasks queue. Its state field
   * follows the codes read by checkTaskCompleted: 0 is pending and 1 is done.
   */
  class HandshakeTask extends DeferredTask implements Runnable {
    private byte[] masterSecret;
    
    static final String NAME;
    
    HandshakeTask(byte[] masterSecret) {
      this.masterSecret = masterSecret;
    }
    
    public void run() {
      // Acts only while the task is pending, so running it again after success does not derive the
      // key block twice.
      if (this.state == 0) {
        HandshakeEngine.this.deriveKeyBlock(this.masterSecret);
        this.state = 1;
      } 
    }
    
    // Decodes the obfuscated constant.
    static {
      char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        // The key repeats every five characters. For example, the character at index 7 uses the
        // key for 7 % 5 = 2, which is 34.
        switch (i % 5) {
          case 0:
            key = 25;
            break;
          case 1:
            key = 54;
            break;
          case 2:
            key = 34;
            break;
          case 3:
            key = 84;
            break;
          default:
            key = 55;
            break;
        }
        chars[i] = (char)(chars[i] ^ key);
      } 
      NAME = (new String(chars)).intern();
    }
  }
  
  /**
   * False both when no transport is attached and when the transport reports itself closed.
   */
  final boolean isConnectionOpen() {
    return this.transport != null && this.transport.isOpen();
  }
  
  /**
   * A client decrypts with the server's key and IV, and a server with the client's. The final
   * argument is false here and true in deriveWriteKeys to mark the direction. Call this after
   * deriveKeyBlock. The fields are nulled afterwards, so the material goes out once.
   */
  SessionKeys deriveReadKeys() throws NoSuchAlgorithmException {
    SessionKeys sessionKeys;
    CipherSuite.KeyBlockGenerator keyBlockGenerator = this.cipherSuite.cipher;
    if (this.client) {
      sessionKeys = keyBlockGenerator.newCipher(this.version, this.serverKey, this.serverIv, false);
      this.serverKey = null;
      this.serverIv = null;
    } else {
      sessionKeys = keyBlockGenerator.newCipher(this.version, this.clientKey, this.clientIv, false);
      this.clientKey = null;
      this.clientIv = null;
    } 
    return sessionKeys;
  }
  
  /**
   * Picks the peer's MAC secret, the mirror of deriveWriteMac, and then drops the field so it
   * cannot be reused.
   */
  ProtocolKey deriveReadMac() throws NoSuchAlgorithmException {
    ProtocolKey protocolKey;
    CipherSuite.SecretDeriver secretDeriver = this.cipherSuite.mac;
    if (this.client) {
      protocolKey = secretDeriver.newMac(this.version, this.serverMac);
      this.serverMac = null;
    } else {
      protocolKey = secretDeriver.newMac(this.version, this.clientMac);
      this.clientMac = null;
    } 
    return protocolKey;
  }
  
  /**
   * Value 20 is the Finished handshake type. A full handshake only needs handshakeState at 20. A
   * resumed one also needs lastHandshakeState at 20.
   */
  boolean isFinishedState() {
    if (!this.resumed)
      return this.handshakeState == 20; 
    return this.handshakeState == 20 && this.lastHandshakeState == 20;
  }
  
  TranscriptHash getTranscriptHash() {
    return this.transcriptHash;
  }
  
  boolean isHandshakeStarted() {
    // True once sendHandshakeMessage has stored a message type, because the constructor starts the
    // state at -1.
    return (this.handshakeState >= 0);
  }
  
  boolean isHandshakeComplete() {
    return this.finished;
  }
  
  /**
   * Always throws. The cause is attached with initCause because this SSLException constructor
   * takes only a message.
   */
  static void throwSSLException(String message, Throwable cause) throws SSLException {
    SSLException exception = new SSLException(message);
    exception.initCause(cause);
    throw exception;
  }
  
  boolean isIncomplete() {
    return this.incompleteRecord;
  }
  
  /**
   * Changes only strings of exactly one character, XORing that character with 0x1f. Longer and
   * empty strings pass through unchanged before xorString applies its own keys.
   */
  private static char[] xorChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 0x1f; 
    return chars;
  }
  
  /**
   * XORs each character in place with a key that cycles every five positions: 7, 2, 86, 15, 31.
   * For a one-character input from xorChars, the net change is 0x1f ^ 7 = 0x18. The result is
   * interned.
   */
  private static String xorString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 7;
          break;
        case 1:
          key = 2;
          break;
        case 2:
          key = 86;
          break;
        case 3:
          key = 15;
          break;
        default:
          key = 31;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    } 
    return (new String(chars)).intern();
  }
  
  static {
    messages = new String[] { 
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), 
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), 
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), 
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), 
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), 
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), 
        xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")) };
    // Debug.getInstance may return null, which turns off all the debug output below.
    debugLog = Debug.getInstance(xorString(xorChars("")));
    // The properties are read inside doPrivileged so the lookup works under a security manager.
    // Each getProperty call supplies a default, so none of the three results is null when compared
    // below.
    String[] properties = (String[]) AccessController.doPrivileged(new PrivilegedAction() {
          private static final String[] PROPERTY_STRINGS = {
              decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
          
          // Decodes an obfuscated constant.
          private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
              int key;
              switch (i % 5) {
                case 0:
                  key = 75;
                  break;
                case 1:
                  key = 123;
                  break;
                case 2:
                  key = 40;
                  break;
                case 3:
                  key = 15;
                  break;
                default:
                  key = 75;
                  break;
              }
              chars[i] = (char)(chars[i] ^ key);
            } 
            return (new String(chars)).intern();
          }
          
          public Object run() {
            // Returns the three settings in a fixed order: protocol mode, key mode, then the
            // strict-checks flag. Each one pairs a property name with its default from the table.
            return new String[] { System.getProperties().getProperty(PROPERTY_STRINGS[5], PROPERTY_STRINGS[3]), System.getProperties().getProperty(PROPERTY_STRINGS[4], PROPERTY_STRINGS[2]), System.getProperties().getProperty(PROPERTY_STRINGS[0], PROPERTY_STRINGS[1]) };
          }
        });
    // The first branch that matches wins, and the comparison ignores case. Two outcomes give
    // MODE_NONE: one named value, and any unrecognised value, which is also logged with the raw
    // text.
    if (properties[0].equalsIgnoreCase(xorString(xorChars("")))) {
      protocolMode = MODE_LOW;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } else if (properties[0].equalsIgnoreCase(xorString(xorChars("")))) {
      protocolMode = MODE_MEDIUM;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } else if (properties[0].equalsIgnoreCase(xorString(xorChars("")))) {
      protocolMode = MODE_NONE;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } else if (properties[0].equalsIgnoreCase(xorString(xorChars("")))) {
      protocolMode = MODE_HIGH;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } else {
      protocolMode = MODE_NONE;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(messages[68] + properties[0]); 
    } 
    // Same matching scheme for keyMode. An unrecognised value falls back to KEYMODE_NONE and is
    // logged after messages[69].
    if (properties[1].equalsIgnoreCase(xorString(xorChars("")))) {
      keyMode = KEYMODE_NONE;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } else if (properties[1].equalsIgnoreCase(xorString(xorChars("")))) {
      keyMode = KEYMODE_LOW;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } else if (properties[1].equalsIgnoreCase(xorString(xorChars("")))) {
      keyMode = KEYMODE_MEDIUM;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } else if (properties[1].equalsIgnoreCase(xorString(xorChars("")))) {
      keyMode = KEYMODE_HIGH;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } else {
      keyMode = KEYMODE_NONE;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(messages[69] + properties[1]); 
    } 
    if (properties[2].equalsIgnoreCase(xorString(xorChars("")))) {
      strictChecks = true;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } else {
      strictChecks = false;
      if (debugLog != null && Debug.isOn(xorString(xorChars(""))))
        System.out.println(xorString(xorChars(""))); 
    } 
  }
  
  /**
   * Order matters here. connectionState must exist before setInput, which builds both buffers on
   * it. The transport must be non-null, because the constraints and the listener both use it.
   * Starting with NULL_SUITE means cipherSuite and keyExchange are set before any negotiation.
   * Setting handshakeState to -1 lets the first sendHandshakeMessage call go through.
   */
  HandshakeEngine(TransportLink transport, ProtocolSpec protocolSpec, HandshakeInput input, boolean stateMode, boolean client) {
    this.protocolSpec = protocolSpec;
    this.lastHandshakeState = -1;
    this.renegotiable = true;
    this.finished = false;
    this.transport = transport;
    this.client = client;
    setCipherSuite(CipherSuite.NULL_SUITE);
    this.md5Digest = DigestFactory.newMD5();
    this.sha1Digest = DigestFactory.newSHA();
    this.connectionState = new ConnectionState(stateMode);
    setInput(input);
    this.constraints = new ConnectionConstraints(this.transport, true);
    this.transport.getContext().listener.setConnectionState(this.connectionState);
    this.handshakeState = -1;
  }
  
  /**
   * Pushes the negotiated version to the transport and to the current output record. A later
   * setInput would rebuild the output buffer from the input's version instead.
   */
  void setConnection(ProtocolVersion version) {
    this.version = version;
    this.transport.setProtocolVersion(version);
    this.outputBuffer.record.setVersion(version);
  }
  
  /**
   * Replaces both buffers, so any bytes held in the old ones are dropped. The working version and
   * the hello version both come from the new input.
   */
  void setInput(HandshakeInput input) {
    this.version = (this.input = input).protocolVersion;
    ProtocolVersion helloVersion = input.helloVersion;
    this.outputBuffer = new HandshakeOutput(this.version, helloVersion, this.connectionState, this.transport);
    this.inputBuffer = new InputBuffer(this.connectionState);
    this.transport.getContext().listener.setHelloVersion(helloVersion);
  }
  
  void setCipherSuite(CipherSuite cipherSuite) {
    this.cipherSuite = cipherSuite;
    this.keyExchange = cipherSuite.keyExchange;
  }
  
  /**
   * The suite must be in the configured collection and also report itself available.
   */
  boolean isSuiteAvailable(CipherSuite cipherSuite) {
    return this.suiteCollection.contains(cipherSuite) && cipherSuite.isAvailable();
  }
  
  boolean isSuiteUsable(CipherSuite cipherSuite, ProtocolVersion version) {
    return isSuiteAvailable(cipherSuite) && cipherSuite.supports(version);
  }
  
  void setRenegotiable(boolean renegotiable) {
    this.renegotiable = renegotiable;
  }
  
  /**
   * Mirror of deriveReadKeys: a client encrypts with its own key and IV, a server with the
   * server's. The consumed fields are nulled.
   */
  SessionKeys deriveWriteKeys() throws NoSuchAlgorithmException {
    SessionKeys sessionKeys;
    CipherSuite.KeyBlockGenerator keyBlockGenerator = this.cipherSuite.cipher;
    if (this.client) {
      sessionKeys = keyBlockGenerator.newCipher(this.version, this.clientKey, this.clientIv, true);
      this.clientKey = null;
      this.clientIv = null;
    } else {
      sessionKeys = keyBlockGenerator.newCipher(this.version, this.serverKey, this.serverIv, true);
      this.serverKey = null;
      this.serverIv = null;
    } 
    return sessionKeys;
  }
  
  /**
   * Own-side MAC secret for outgoing records, cleared after use like the other key-block fields.
   */
  ProtocolKey deriveWriteMac() throws NoSuchAlgorithmException {
    ProtocolKey protocolKey;
    CipherSuite.SecretDeriver secretDeriver = this.cipherSuite.mac;
    if (this.client) {
      protocolKey = secretDeriver.newMac(this.version, this.clientMac);
      this.clientMac = null;
    } else {
      protocolKey = secretDeriver.newMac(this.version, this.serverMac);
      this.serverMac = null;
    } 
    return protocolKey;
  }
  
  /**
   * Loops while bytes remain, handling every complete message in the buffer. A partial message
   * leaves the buffer rewound to its header and sets incompleteRecord. For example, a header with
   * length 42 followed by only 30 body bytes triggers the rewind and return.
   */
  void processIncoming(InputSource source) throws IOException {
    this.incompleteRecord = false;
    this.inputBuffer.addInput(source);
    while (this.inputBuffer.available() > 0) {
      // Marking before the 4-byte header lets reset() rewind to the message start on a short read,
      // or for type 0.
      this.inputBuffer.mark(4);
      byte type = (byte)this.inputBuffer.readInt8();
      int length = this.inputBuffer.readInt24();
      if (this.inputBuffer.available() < length) {
        this.inputBuffer.reset();
        this.incompleteRecord = true;
        return;
      } 
      // A type-0 message is handed over with its header rewound and is then skipped by discarding
      // exactly 4 + length bytes. Every other type is parsed from its body, and completeMessage
      // closes it.
      if (type == 0) {
        this.inputBuffer.reset();
        processMessage(type, length);
        this.inputBuffer.discard(4 + length);
      } else {
        this.inputBuffer.mark(length);
        processMessage(type, length);
        this.inputBuffer.completeMessage();
      } 
    } 
  }
  
  /**
   * Sends at most one opening message per engine. After the first send, handshakeState holds a
   * type of 0 or more and later calls return at once.
   */
  void sendHandshakeMessage() throws IOException {
    if (this.handshakeState >= 0)
      return; 
    HandshakeMessage handshakeMessage = createHandshakeMessage();
    if (debugLog != null && 
      Debug.isOn(messages[30]))
      handshakeMessage.print(System.out); 
    handshakeMessage.write(this.outputBuffer);
    this.outputBuffer.flush();
    this.handshakeState = handshakeMessage.messageType();
  }
  
  abstract HandshakeMessage createHandshakeMessage() throws SSLException;
  
  abstract void processMessage(byte type, int length) throws IOException;
  
  abstract void processHandshakeMessage(byte type) throws SSLProtocolException, IOException;
  
  /**
   * Flushing first sends queued handshake messages under the old cipher. The write lock keeps the
   * change-cipher-spec record (content type 20, single byte 1), the cipher switch and the Finished
   * message from interleaving with other writers. Finished is written after changeWriteCiphers, so
   * it goes out under the new keys.
   */
  void sendChangeCipherSpec(HandshakeMessage.HandshakeMessageWriter finishedMessage) throws IOException {
    this.outputBuffer.flush();
    synchronized (this.transport.getWriteLock()) {
      OutputRecord record = new OutputRecord((byte)20);
      record.setVersion(this.version);
      record.write(1);
      this.transport.writeRecord(record);
      this.transport.changeWriteCiphers();
      if (debugLog != null && 
        Debug.isOn(messages[29]))
        finishedMessage.print(System.out); 
      finishedMessage.write(this.outputBuffer);
      this.outputBuffer.flush();
    } 
  }
  
  /**
   * Needs both randoms and the negotiated suite and version to be set. The transcript hash gets
   * the master secret before the key block is expanded from it.
   */
  void processFinishedMessage(byte[] preMasterSecret) {
    byte[] masterSecret = computeMasterSecret(preMasterSecret);
    this.transcriptHash.setMasterSecret(masterSecret);
    deriveKeyBlock(masterSecret);
  }
  
  /**
   * Produces a 48-byte master secret. The debug dump runs first, so it shows the premaster secret
   * only when that debug option is on.
   */
  private byte[] computeMasterSecret(byte[] preMasterSecret) {
    byte[] masterSecret = new byte[48];
    if (debugLog != null && Debug.isOn(messages[65])) {
      try {
        HexDumpEncoder encoder = new HexDumpEncoder();
        System.out.println(messages[62]);
        System.out.println(messages[67]);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        encoder.encodeBuffer(preMasterSecret, stream);
        System.out.println(stream.toString(messages[64]));
      } catch (IOException ignored) {}
    } 
    // Versions below TLS 1.0 use the digest rounds, except for two suite names in the table, which
    // go through the PRF branch like TLS.
    if (this.version.value < ProtocolVersion.TLS10.value && !this.cipherSuite.toString().equals(messages[66])
        && !this.cipherSuite.toString().equals(messages[63])) {
      // Versions before TLS 1.0 build the secret from nested MD5 and SHA-1 rounds
      for (int round = 0; round < 3; round++) {
        // Round r feeds the pad byte 65 + r, repeated r + 1 times: 'A' once, then 'B' twice, then
        // 'C' three times. Each round writes 16 MD5 bytes at offset 16 * r, so three rounds fill
        // exactly 48 bytes.
        byte pad = (byte)(65 + round);
        for (int i = 0; i <= round; i++)
          this.sha1Digest.update(pad); 
        this.sha1Digest.update(preMasterSecret);
        this.sha1Digest.update(this.localRandom.bytes);
        this.sha1Digest.update(this.remoteRandom.bytes);
        this.md5Digest.update(preMasterSecret);
        this.md5Digest.update(this.sha1Digest.digest());
        System.arraycopy(this.md5Digest.digest(), 0, masterSecret, 16 * round, 16);
      } 
    } else {
      computeKeyedHash(preMasterSecret, PrfFunction.LABEL_MASTER_SECRET, masterSecret);
    } 
    return masterSecret;
  }
  
  /**
   * Feeds the randoms as local then remote. computeKeyedHashReversed differs only in swapping that
   * order.
   */
  private void computeKeyedHash(byte[] secret, byte[] label, byte[] output) {
    PrfFunction.expand(this.md5Digest, this.sha1Digest, secret, label, this.localRandom.bytes, this.remoteRandom.bytes, output);
  }
  
  private void computeKeyedHashReversed(byte[] secret, byte[] label, byte[] output) {
    PrfFunction.expand(this.md5Digest, this.sha1Digest, secret, label, this.remoteRandom.bytes, this.localRandom.bytes, output);
  }
  
  /**
   * Layout of the key block: client MAC, server MAC, client key, server key, then the client and
   * server IVs for suites that are not exportable. For example, MAC 20, key 16 and IV 16 give (20
   * + 16 + 16) * 2 = 104 bytes.
   */
  void deriveKeyBlock(byte[] masterSecret) {
    int macSize = this.cipherSuite.mac.size;
    boolean exportable = this.cipherSuite.exportable;
    CipherSuite.KeyBlockGenerator keyBlockGenerator = this.cipherSuite.cipher;
    int keySize = keyBlockGenerator.keySize;
    int ivSize = keyBlockGenerator.ivSize;
    int blockLength = (macSize + keySize + (exportable ? 0 : ivSize)) * 2;
    byte[] keyBlock = new byte[blockLength];
    if (this.version.value < ProtocolVersion.TLS10.value && !this.cipherSuite.toString().equals(messages[23])
        && !this.cipherSuite.toString().equals(messages[15])) {
      // Versions before TLS 1.0 expand the key block from nested MD5 and SHA-1 rounds
      int round = 0;
      // Each pass adds 16 bytes. For 104 bytes, remaining runs 104, 88, 72, 56, 40, 24, 8, giving
      // seven rounds. The last round copies only 8 bytes and uses pad 'G' seven times.
      for (int remaining = blockLength; remaining > 0; remaining -= 16) {
        byte pad = (byte)(65 + round);
        for (int i = 0; i <= round; i++)
          this.sha1Digest.update(pad); 
        this.sha1Digest.update(masterSecret);
        this.sha1Digest.update(this.remoteRandom.bytes);
        this.sha1Digest.update(this.localRandom.bytes);
        this.md5Digest.update(masterSecret);
        this.md5Digest.update(this.sha1Digest.digest());
        System.arraycopy(this.md5Digest.digest(), 0, keyBlock, round * 16, Math.min(remaining, 16));
        round++;
      } 
    } else {
      computeKeyedHashReversed(masterSecret, PrfFunction.LABEL_KEY_EXPANSION, keyBlock);
    } 
    this.clientMac = new byte[macSize];
    this.serverMac = new byte[macSize];
    System.arraycopy(keyBlock, 0, this.clientMac, 0, macSize);
    System.arraycopy(keyBlock, macSize, this.serverMac, 0, macSize);
    this.clientKey = new byte[keySize];
    this.serverKey = new byte[keySize];
    System.arraycopy(keyBlock, 2 * macSize, this.clientKey, 0, keySize);
    System.arraycopy(keyBlock, 2 * macSize + keySize, this.serverKey, 0, keySize);
    // With no IV the fields stay null, so the key methods pass a null IV to newCipher.
    if (ivSize == 0) {
      this.clientIv = null;
      this.serverIv = null;
    } else {
      this.clientIv = new byte[ivSize];
      this.serverIv = new byte[ivSize];
      // Export suites leave both IV arrays zero-filled here. The export branch below fills them.
      if (!exportable) {
        System.arraycopy(keyBlock, 2 * (macSize + keySize), this.clientIv, 0, ivSize);
        System.arraycopy(keyBlock, 2 * (macSize + keySize) + ivSize, this.serverIv, 0, ivSize);
      } 
    } 
    // Export suites expand the short key-block keys to expandedKeySize bytes and derive the IVs
    // from the randoms alone.
    if (exportable) {
      // Export suites derive the final write keys and IVs from the randoms
      int expandedKeySize = keyBlockGenerator.expandedKeySize;
      if (this.version.value < ProtocolVersion.TLS10.value && !this.cipherSuite.toString().equals(messages[20])
          && !this.cipherSuite.toString().equals(messages[8])) {
        // Each value copies from a 16-byte MD5 output, so expandedKeySize and ivSize above 16
        // would make arraycopy throw. The client key hashes local then remote; the server key, and
        // later the server IV, use remote then local.
        this.md5Digest.update(this.clientKey);
        this.md5Digest.update(this.localRandom.bytes);
        this.md5Digest.update(this.remoteRandom.bytes);
        this.clientKey = new byte[expandedKeySize];
        System.arraycopy(this.md5Digest.digest(), 0, this.clientKey, 0, expandedKeySize);
        this.md5Digest.update(this.serverKey);
        this.md5Digest.update(this.remoteRandom.bytes);
        this.md5Digest.update(this.localRandom.bytes);
        this.serverKey = new byte[expandedKeySize];
        System.arraycopy(this.md5Digest.digest(), 0, this.serverKey, 0, expandedKeySize);
        if (ivSize != 0) {
          this.md5Digest.update(this.localRandom.bytes);
          this.md5Digest.update(this.remoteRandom.bytes);
          System.arraycopy(this.md5Digest.digest(), 0, this.clientIv, 0, ivSize);
          this.md5Digest.update(this.remoteRandom.bytes);
          this.md5Digest.update(this.localRandom.bytes);
          System.arraycopy(this.md5Digest.digest(), 0, this.serverIv, 0, ivSize);
        } 
      } else {
        // The TLS form runs the PRF over each short key with its own label. The IVs come from one
        // 2 * ivSize block, whose first half is the client IV and second half the server IV.
        byte[] expandedClientKey = new byte[expandedKeySize];
        computeKeyedHash(this.clientKey, PrfFunction.LABEL_CLIENT_WRITE_KEY, expandedClientKey);
        this.clientKey = expandedClientKey;
        byte[] expandedServerKey = new byte[expandedKeySize];
        computeKeyedHash(this.serverKey, PrfFunction.LABEL_SERVER_WRITE_KEY, expandedServerKey);
        this.serverKey = expandedServerKey;
        if (ivSize != 0) {
          byte[] ivBlock = new byte[2 * ivSize];
          computeKeyedHash(null, PrfFunction.LABEL_IV_BLOCK, ivBlock);
          System.arraycopy(ivBlock, 0, this.clientIv, 0, ivSize);
          System.arraycopy(ivBlock, ivSize, this.serverIv, 0, ivSize);
        } 
      } 
    } 
    // Marks the handshake complete before the optional debug dump. Everything below only prints.
    this.finished = true;
    if (debugLog == null || !Debug.isOn(messages[13]))
      return; 
    try {
      HexDumpEncoder encoder = new HexDumpEncoder();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      System.out.println(messages[25]);
      System.out.println(messages[21]);
      encoder.encodeBuffer(this.localRandom.bytes, stream);
      System.out.println(stream.toString(messages[11]));
      stream.reset();
      System.out.println(messages[17]);
      encoder.encodeBuffer(this.remoteRandom.bytes, stream);
      System.out.println(stream.toString(messages[5]));
      stream.reset();
      System.out.println(messages[12]);
      encoder.encodeBuffer(masterSecret, stream);
      System.out.println(stream.toString(messages[26]));
      stream.reset();
      System.out.println(messages[9]);
      encoder.encodeBuffer(this.clientMac, stream);
      System.out.println(stream.toString(messages[24]));
      stream.reset();
      System.out.println(messages[6]);
      encoder.encodeBuffer(this.serverMac, stream);
      System.out.println(stream.toString(messages[19]));
      stream.reset();
      System.out.println(messages[4]);
      encoder.encodeBuffer(this.clientKey, stream);
      System.out.println(stream.toString(messages[14]));
      stream.reset();
      System.out.println(messages[27]);
      encoder.encodeBuffer(this.serverKey, stream);
      System.out.println(stream.toString(messages[10]));
      stream.reset();
      // When the suite has IVs, both are printed and the method returns. Otherwise one fixed line
      // is printed instead.
      if (this.clientIv != null) {
        System.out.println(messages[22]);
        encoder.encodeBuffer(this.clientIv, stream);
        System.out.println(stream.toString(messages[7]));
        stream.reset();
        System.out.println(messages[18]);
        encoder.encodeBuffer(this.serverIv, stream);
        System.out.println(stream.toString(messages[3]));
        stream.reset();
        return;
      } 
      System.out.println(messages[16]);
    } catch (IOException ignored) {}
  }
  
  /**
   * A key with no task counts as done. State 0 means still pending, 1 means finished, and 2 means
   * failed. Any other state is treated as finished.
   */
  boolean checkTaskCompleted(String key) throws IOException {
    DeferredTask deferredTask = (DeferredTask)this.pendingTasks.get(key);
    if (deferredTask != null) {
      byte state = deferredTask.getState();
      switch (state) {
        case 0:
          return false;
        case 1:
          return true;
        case 2:
          break;
        default:
          return true;
      } 
      // For a failed task, the task's own exception is thrown if it has one. Otherwise an
      // IOException is built from the key and a fixed suffix.
      IOException exception = deferredTask.getException();
      if (exception == null)
        exception = new IOException(key + messages[50]); 
      throw exception;
    } 
    return true;
  }
  
  /**
   * Returns the first task in insertion order that is still in state 0, or null. Tasks are not
   * removed, so the same task comes back until running it changes its state.
   */
  Runnable nextPendingTask() {
    if (!this.pendingTasks.isEmpty()) {
      for (Iterator iterator = this.pendingTasks.values().iterator(); iterator.hasNext(); ) {
        DeferredTask deferredTask = (DeferredTask)iterator.next();
        if (deferredTask.getState() == 0)
          return (Runnable)deferredTask; 
      } 
      return null;
    } 
    return null;
  }
  
  /**
   * Checks the renegotiation_info extension against the verify data the transport recorded. Each
   * failure raises alert 40 through transport.fatal.
   */
  void checkHandshakeMessage(HandshakeMessage message) throws IOException {
    HandshakeExtension handshakeExtension;
    if (message instanceof HandshakeMessage.ClientHandshakeMessage) {
      handshakeExtension = ((HandshakeMessage.ClientHandshakeMessage)message).extensions.get(ExtensionType.RENEGOTIATION_INFO);
    } else {
      handshakeExtension = ((HandshakeMessage.ServerHandshakeMessage)message).extensions.get(ExtensionType.RENEGOTIATION_INFO);
    } 
    if (handshakeExtension == null) {
      if (debugLog != null && 
        Debug.isOn(messages[44]))
        System.out.println(messages[36]); 
      this.transport.fatal((byte)40, messages[39]);
    } 
    int length = handshakeExtension.dataLength;
    boolean valid = true;
    // Expected lengths: a client message carries only the client verify data, 12 bytes (36 under
    // SSL 3.0). A server message carries client plus server data, 24 bytes (72).
    if (message instanceof HandshakeMessage.ClientHandshakeMessage) {
      if (this.version.value == ProtocolVersion.SSL30.value) {
        if (length != 36)
          valid = false; 
      } else if (length != 12) {
        valid = false;
      } 
    } else if (this.version.value == ProtocolVersion.SSL30.value) {
      if (length != 72)
        valid = false; 
    } else if (length != 24) {
      valid = false;
    } 
    if (!valid) {
      if (debugLog != null && 
        Debug.isOn(messages[40]))
        System.out.println(messages[32] + length + messages[37] + this.version.name); 
      this.transport.fatal((byte)40, messages[41] + length + messages[38] + this.version.name);
    } 
    if (message instanceof HandshakeMessage.ClientHandshakeMessage) {
      byte[] receivedData = new byte[length];
      System.arraycopy(handshakeExtension.data, 0, receivedData, 0, length);
      byte[] clientVerifyData = this.transport.getClientVerifyData();
      if (!MessageDigest.isEqual(clientVerifyData, receivedData)) {
        if (debugLog != null && 
          Debug.isOn(messages[31]))
          System.out.println(messages[49]); 
        this.transport.fatal((byte)40, messages[45]);
      } 
    } else {
      // The server form is split in half. For a TLS length of 24, bytes 0 to 11 are compared with
      // the client verify data and bytes 12 to 23 with the server's.
      byte[] receivedClientData = new byte[length / 2];
      byte[] receivedServerData = new byte[length / 2];
      System.arraycopy(handshakeExtension.data, 0, receivedClientData, 0, length / 2);
      System.arraycopy(handshakeExtension.data, length / 2, receivedServerData, 0, length / 2);
      byte[] clientVerifyData = this.transport.getClientVerifyData();
      byte[] serverVerifyData = this.transport.getServerVerifyData();
      if (!MessageDigest.isEqual(clientVerifyData, receivedClientData)) {
        if (debugLog != null && 
          Debug.isOn(messages[35]))
          System.out.println(messages[43]); 
        this.transport.fatal((byte)40, messages[48]);
      } 
      if (!MessageDigest.isEqual(serverVerifyData, receivedServerData)) {
        if (debugLog != null && 
          Debug.isOn(messages[47]))
          System.out.println(messages[46]); 
        this.transport.fatal((byte)40, messages[33]);
      } 
    } 
    if (debugLog != null && Debug.isOn(messages[42]))
      System.out.println(messages[34]); 
  }
  
  abstract ProtoSSLEngineResult.Status wrapData() throws IOException;
  
  abstract ProtoSSLEngineResult.Status unwrapData() throws IOException;
  
  /**
   * Built on first call and then cached. Later changes to suiteCollection are not seen until
   * enabledSuites is cleared. A suite is kept only if it is available and the constraints permit
   * its name for key agreement.
   */
  CipherSuiteList getAvailableSuites() {
    if (this.enabledSuites == null) {
      ArrayList<CipherSuite> suites = new ArrayList<>();
      for (Iterator iterator = this.suiteCollection.iterator(); iterator.hasNext(); ) {
        CipherSuite suite = (CipherSuite)iterator.next();
        if (suite.isAvailable() && this.constraints
          .permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), suite.name, null)) {
          suites.add(suite);
          continue;
        } 
        if (debugLog != null && Debug.isOn(messages[1]))
          System.out.println(messages[0] + suite + messages[2]); 
      } 
      this.enabledSuites = new CipherSuiteList(suites);
    } 
    return this.enabledSuites;
  }
  
  /**
   * Throws an SSLHandshakeException when filtering leaves no suite, so a handshake never starts
   * with an empty list.
   */
  void requireSuites() throws IOException {
    if (this.enabledSuites == null)
      this.enabledSuites = getAvailableSuites(); 
    if (this.enabledSuites.size() == 0)
      throw new SSLHandshakeException(messages[28]); 
  }
  
  /**
   * Maps handshake state codes, including the initial -1, to text from the table. Any other code,
   * such as 1, gives an empty string.
   */
  String describeStatus(int state) {
    String description = "";
    switch (state) {
      case -1:
        description = messages[53];
        break;
      case 2:
        description = messages[56];
        break;
      case 3:
        description = messages[58];
        break;
      case 11:
        description = messages[61];
        break;
      case 12:
        description = messages[55];
        break;
      case 14:
        description = messages[52];
        break;
      case 15:
        description = messages[57];
        break;
      case 16:
        description = messages[60];
        break;
      case 18:
        description = messages[54];
        break;
      case 19:
        description = messages[51];
        break;
      case 20:
        description = messages[59];
        break;
      default:
        break;
    } 
    return description;
  }
  
  /**
   * Both shortcuts route to sendAlertFull, one with only a message and the other with only a
   * cause.
   */
  void sendAlert(byte description, String message) throws IOException {
    sendAlertFull(description, message, null);
  }
  
  void sendAlertCause(byte description, Throwable cause) throws IOException {
    sendAlertFull(description, null, cause);
  }
  
  /**
   * Does nothing when no transport is attached. Otherwise the transport decides how the alert is
   * sent or raised.
   */
  void sendAlertFull(byte description, String message, Throwable cause) throws IOException {
    if (this.transport != null)
      this.transport.handleAlert(description, message, cause); 
  }
}
