/*
 * Sends one text message to a host and port over a TLS or plain socket and returns the reply lines
 * joined into one string. send picks the path from the static useTls flag. The TLS path builds a
 * key store, key and trust manager factories and an SSL context from values returned by
 * HiddenString.decode, then opens an SSL socket; the plain path opens an ordinary Socket. Both
 * paths pass the connected socket to exchange, which writes the message and reads until the reply
 * ends. Each library call goes through a private wrapper that links a method handle once via
 * bootstrap, caches it in a Linkage cell under a fixed index, and invokes it.
 */
package es.zensavia.transport.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members: callers use send, and every other member is private support for it.
 */
public class SocketTransport {

    private static final Logger LOG = LoggerFactory.getLogger(SocketTransport.class);

    /**
     * Read once at the start of each send call to choose the TLS or plain branch; nothing in this
     * class writes it after initialisation.
     */
    public static boolean useTls = true;

    /**
     * Returns the joined reply text. Checked exceptions from either branch leave through rethrow
     * unchanged, so a caller can receive an IOException even though none is declared here.
     */
    public static String send(String host, int port, String message) {
        try {
            String response;
            if (useTls) {
                try {
                    // The same passphrase array is used both to load the key store and to
                    // initialise the key manager factory, so the two uses must agree.
                    char[] passphrase = (char[]) toCharArray(HiddenString.decode(""));
                    // The decoded text is treated as Base64, and the resulting bytes are the key
                    // store content that load reads through the stream below.
                    byte[] certificado = Base64.decodeBase64(HiddenString.decode(""));
                    ByteArrayInputStream in = new ByteArrayInputStream(certificado);
                    // This one KeyStore instance is the key source for kmf and also the trust
                    // source for tmf.
                    KeyStore ks = getKeyStore(HiddenString.decode("")); // NOSONAR
                    // Must run before either factory init, because both take ks as input.
                    load(ks, in, passphrase);
                    KeyManagerFactory kmf = getKeyManagerFactory(HiddenString.decode("")); // NOSONAR
                    init(kmf, ks, passphrase);
                    TrustManagerFactory tmf = getTrustManagerFactory(HiddenString.decode("")); // NOSONAR
                    init(tmf, ks);
                    SSLContext sslContext = getSSLContext(HiddenString.decode(""));  // NOSONAR
                    // The key managers and trust managers come from the two factories initialised
                    // above, so this call must follow both init calls.
                    initSSLContext(sslContext, (KeyManager[]) getKeyManagers(kmf),
                            (TrustManager[]) getTrustManagers(tmf), null);
                    SSLSocketFactory factory = getSocketFactory(sslContext);
                    // The cast to SSLSocket only narrows the local type; exchange accepts any
                    // Socket.
                    SSLSocket socket = (SSLSocket) createSocket(factory);
                    // The socket is connected here with an explicit timeout of 30000, and the same
                    // value is then given to the SO-timeout call site.
                    connect(socket, new InetSocketAddress(host, port), 30000);   // NOSONAR
                    setSoTimeout(socket, 30000);
                    response = exchange(socket, message);
                } catch (KeyStoreException | NoSuchAlgorithmException
                        | CertificateException | UnrecoverableKeyException
                        | KeyManagementException e) {
                    // Logs the host, the port boxed through integerOf and the full message as
                    // parameters of the first decoded format string, then logs the exception
                    // separately. It then wraps the exception in an IOException, so the caller
                    // sees one checked type for all five security failures.
                    LOG.error(HiddenString.decode(""), new Object[]{host, integerOf(port),
                            message});
                    LOG.error(HiddenString.decode(""), e);
                    throw new IOException(e);
                }
            } else {
                // sendPlain opens and closes its own socket.
                response = sendPlain(host, port, message);
            }
            return response;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Writes the message to the socket's output, reads lines from its input until the read call
     * returns null, and returns them joined. The streams are closed in reverse order of opening,
     * input first and then output. If the body fails, the failure is rethrown with any close
     * failure attached as suppressed; a normal end closes through the separate after-use helpers.
     */
    private static String exchange(Socket socket, String message) {
        try {
            OutputStream os = getOutputStream(socket);
            Throwable outputFailure = null;
            String response;
            try {
                try {
                    InputStream is = getInputStream(socket);
                    Throwable inputFailure = null;
                    try {
                        try {
                            // The PrintStream is created with autoflush on and an encoding name
                            // taken from the decoded string, while the reply is always read as
                            // UTF-8 whatever that name is.
                            PrintStream clientOut = new PrintStream(os, true,
                                    HiddenString.decode(""));
                            printString(clientOut, message);
                            // Flushing forces the buffered message bytes out before the loop below
                            // blocks waiting for the reply.
                            flushStream(clientOut);
                            BufferedReader clientIn = new BufferedReader(new InputStreamReader(is,
                                    StandardCharsets.UTF_8));
                            StringBuilder cadena = new StringBuilder();
                            String line;
                            // The loop ends only when the read call site returns null, so the
                            // reply counts as complete only once the peer ends its side of the
                            // stream. If the peer stays silent with the connection open, each read
                            // waits until the socket's read timeout.
                            while ((line = readLine(clientIn)) != null) {
                                // The separator goes in only when the builder already holds text,
                                // so lines "a" and "b" become "a", the separator, then "b", with
                                // no trailing separator. An empty first line leaves the length at
                                // 0, so lines "" and "b" give just "b".
                                if (builderLength(cadena) > 0) {
                                    appendSeparator(cadena, lineSeparator());
                                }
                                appendLine(cadena, line);
                            }
                            // response is assigned only here. Any failure before this point leaves
                            // through the catch blocks, so the code after the inner try always has
                            // a value.
                            response = builderToString(cadena);
                        } catch (Throwable failure) {
                            // Recording the failure before rethrowing lets the handler below
                            // attach a close failure to it as suppressed instead of losing it.
                            inputFailure = failure;
                            throw failure;
                        }
                    } catch (Throwable failure) {
                        // Closes the input in the manner of try-with-resources: if the close
                        // itself throws, that exception is added to the body's failure, so the
                        // body's failure is the one that propagates.
                        if (is != null) {
                            if (inputFailure != null) {
                                try {
                                    closeInputStreamSuppressed(is);
                                } catch (Throwable closeFailure) {
                                    addSuppressedInput(inputFailure, closeFailure);
                                }
                            } else {
                                closeInputStream(is);
                            }
                        }
                        throw failure;
                    }
                    // On the normal path the input is closed only after the reply string is built.
                    if (is != null) {
                        closeInputStreamAfterUse(is);
                    }
                } catch (Throwable failure) {
                    // Any failure from the input section, including a close failure, is recorded
                    // so that the output stream gets the same suppressed-close handling.
                    outputFailure = failure;
                    throw failure;
                }
            } catch (Throwable failure) {
                if (os != null) {
                    if (outputFailure != null) {
                        try {
                            closeOutputStreamSuppressed(os);
                        } catch (Throwable closeFailure) {
                            addSuppressedOutput(outputFailure, closeFailure);
                        }
                    } else {
                        closeOutputStream(os);
                    }
                }
                throw failure;
            }
            // Output is closed last, after the input, which reverses the order the two were
            // opened.
            if (os != null) {
                closeOutputStreamAfterUse(os);
            }
            return response;
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions from the wrappers pass out without a throws clause.
            throw rethrow(thrown);
        }
    }

    /**
     * Opens a new Socket, connects it with a timeout of 30000, gives the same value to the
     * read-timeout call site, and hands the socket to exchange. The socket is closed whether the
     * exchange succeeds or fails, and a close failure is attached to the original failure as
     * suppressed.
     */
    private static String sendPlain(String host, int port, String message) {
        try {
            Socket socket = new Socket();
            Throwable socketFailure = null;
            String response;
            try {
                try {
                    connectPlain(socket, new InetSocketAddress(host, port), 30000);
                    setSoTimeoutPlain(socket, 30000);
                    response = exchange(socket, message);
                } catch (Throwable failure) {
                    socketFailure = failure;
                    throw failure;
                }
            } catch (Throwable failure) {
                if (socketFailure != null) {
                    try {
                        closeSocketSuppressed(socket);
                    } catch (Throwable closeFailure) {
                        addSuppressedSocket(socketFailure, closeFailure);
                    }
                } else {
                    closeSocket(socket);
                }
                throw failure;
            }
            // Runs only after exchange has returned, by which point exchange has already closed
            // both streams.
            closeSocketAfterUse(socket);
            return response;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /*
     * Bootstrap for the call sites below: decodes the encrypted call-site descriptor
     * (owner class, method name, method descriptor) and links the described method.
     */
    private static Object bootstrap(Object lookup, Object keyText, Object type, Object siteText) {
        // done is set to 2 at the top of the first pass, so the loop body runs exactly once. A
        // normal pass returns a ConstantCallSite; any Exception triggers continue, which fails the
        // done == 0 test and falls through to BootstrapMethodError.
        int done = 0;
        while (done == 0) {
            MethodHandle target;
            try {
                done = 2;
                int hashA = 0;
                int hashB = 0;
                int hashC = 0;
                int hashD = 0;
                int[] key = new int[4];
                int keyTried = 0;
                char[] keyChars;
                // The key may arrive as a char[] or a String. The first pass tries the char[]
                // cast; if that throws, keyTried is already non-zero, so the retry converts the
                // String instead.
                while (true) {
                    if (keyTried != 0) {
                        keyChars = ((String) keyText).toCharArray();
                        break;
                    }
                    try {
                        keyTried = 2;
                        keyChars = (char[]) keyText;
                    } catch (Exception e) {
                        continue;
                    }
                    break;
                }
                // Four ints are packed from the first eight key chars, two chars per int with the
                // odd-index char in the high half. For example, 0x0061 at index 0 and 0x0062 at
                // index 1 give key[0] = 0x00620061. A key shorter than eight chars throws here and
                // ends in BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                int siteTried = 0;
                char[] descriptor;
                // Uses the same char[]-then-String retry as the key, and works on a char array in
                // place.
                while (true) {
                    if (siteTried != 0) {
                        descriptor = ((String) siteText).toCharArray();
                        break;
                    }
                    try {
                        siteTried += 2;
                        descriptor = (char[]) siteText;
                    } catch (Exception e) {
                        continue;
                    }
                    break;
                }
                // Transforms the descriptor in place by XOR with a generated stream. Before each
                // block of eight chars (indexes 0, 8, 16, ...) the four running values are
                // advanced through 48 rounds that mix in key[round % 4] + round. The running
                // values carry over from block to block, so each block gets new stream values.
                int length = descriptor.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            hashB += hashA + (hashA << 6 ^ hashA >> 8)
                                    + (key[round % 4] + round);
                            hashA += hashB + (hashB << 6 ^ hashB >> 8)
                                    + (key[round % 4] + round);
                            hashD += hashC + (hashC << 6 ^ hashC >> 8)
                                    + (key[round % 4] + round);
                            hashC += hashD + (hashD << 6 ^ hashD >> 8)
                                    + (key[round % 4] + round);
                        }
                    }
                    // Within a block, positions 0 and 4 use the high 16 bits of hashA, positions 1
                    // and 5 the low bits of hashB, positions 2 and 6 the high bits of hashC, and
                    // positions 3 and 7 the low bits of hashD. The hashes do not change inside a
                    // block, so positions 0 and 4 are XORed with the same value. The char cast
                    // keeps only the low 16 bits.
                    switch (index % 8) {
                        case 0:
                            descriptor[index] = (char) (hashA >> 16 ^ descriptor[index]);
                            break;
                        case 1:
                            descriptor[index] = (char) (hashB ^ descriptor[index]);
                            break;
                        case 2:
                            descriptor[index] = (char) (hashC >> 16 ^ descriptor[index]);
                            break;
                        case 3:
                            descriptor[index] = (char) (hashD ^ descriptor[index]);
                            break;
                        case 4:
                            descriptor[index] = (char) (hashA >> 16 ^ descriptor[index]);
                            break;
                        case 5:
                            descriptor[index] = (char) (hashB ^ descriptor[index]);
                            break;
                        case 6:
                            descriptor[index] = (char) (hashC >> 16 ^ descriptor[index]);
                            break;
                        case 7:
                            descriptor[index] = (char) (hashD ^ descriptor[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The resulting text has a fixed layout. Char 0 selects a static or virtual
                // lookup. Char 1 is the class-name length n, and chars 2 to n+1 hold the class
                // name. Char n+2 is the method-name length m, the next m chars hold the name, and
                // all remaining chars form the method descriptor string. For n = 3 and m = 4, the
                // name starts at index 6 and the descriptor at index 10.
                Class<?> clazz = Class.forName(new String(descriptor, 2, descriptor[1]));
                MethodHandle found;
                // Any value other than 184 resolves a virtual method, whose handle takes the
                // receiver as its first parameter.
                switch (descriptor[0]) {
                    // 184 is the invokestatic opcode
                    case 184:
                        // The method type is parsed with this class's loader, so every class named
                        // in the descriptor must be visible to it.
                        found = ((MethodHandles.Lookup) lookup).findStatic(
                                clazz,
                                new String(descriptor, descriptor[1] + 3, descriptor[descriptor[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(
                                descriptor,
                                descriptor[1] + descriptor[descriptor[1] + 2] + 3,
                                descriptor.length - (descriptor[1] + descriptor[descriptor[1] + 2] + 3)),
                                SocketTransport.class.getClassLoader()));
                        break;
                    default:
                        found = ((MethodHandles.Lookup) lookup).findVirtual(
                                clazz,
                                new String(descriptor, descriptor[1] + 3, descriptor[descriptor[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(
                                descriptor,
                                descriptor[1] + descriptor[descriptor[1] + 2] + 3,
                                descriptor.length - (descriptor[1] + descriptor[descriptor[1] + 2] + 3)),
                                SocketTransport.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type, for example turning a
                // receiver typed by its own class into the Object parameter the wrapper passes. An
                // adaptation that is not possible throws and ends in BootstrapMethodError.
                target = found.asType((MethodType) type);
            } catch (Exception e) {
                continue;
            }
            // The target of a constant call site never changes. Because the wrapper also caches
            // the site, each cell runs the bootstrap at most once after a successful link.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Throws any Throwable without requiring a throws clause, because the cast to the type
     * variable is unchecked. The RuntimeException return type lets callers write throw rethrow(t),
     * so the compiler knows control ends there; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0. Every wrapper below follows this pattern: on first use it links a call site through
     * bootstrapHandle with its own MethodType, stores the site in its Linkage cell, and then calls
     * the target with invokeExact. A LinkageError during linking is stored too, so each later call
     * rethrows that error instead of linking again. Here the target takes and returns Object, and
     * send casts the result to char[].
     */
    private static Object toCharArray(Object text) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(),
                        ""),
                        null);
            } catch (LinkageError e) {
                // Caching the error makes a failed link permanent for this cell for as long as the
                // class is loaded.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the call's static types to match the site type exactly, which
            // is why the argument is declared Object and the result is returned as Object.
            return ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable t) {
            // Any failure from the target, checked or not, passes out unchanged through
            // Linkage.pass.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap itself. Every other wrapper calls this while linking,
     * so a lookup failure here is turned into a LinkageError once and then thrown by each later
     * link attempt.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Resolves by the name "bootstrap" with four Object parameters and an Object
                // result, so bootstrap's signature must stay exactly that.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SocketTransport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // ReflectiveOperationException is checked, so Linkage.failure converts it to a
                // matching LinkageError before it is cached.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's declared signature exactly, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shared by cells 0, 10 and 11.
     */
    private static MethodType objectToObject() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2, with site type (Object, Object, char[]) returning void. send calls it with the new
     * KeyStore, the stream of decoded bytes and the passphrase. Checked exceptions from the target
     * pass through unchanged.
     */
    private static void load(Object keyStore, Object in, char[] passphrase)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectCharsToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(keyStore, in, passphrase);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by cells 2 and 4: load and the three-argument init.
     */
    private static MethodType objectObjectCharsToVoid() {
        Class<?>[] parameters = {Object.class, Object.class, char[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3. The target takes one Object and returns a KeyStore; in send it receives decoded
     * text, and its result is the store that load then fills.
     */
    private static KeyStore getKeyStore(Object type) throws KeyStoreException {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToKeyStore(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The cast matches the site's KeyStore return type. With invokeExact, any other cast
            // would fail with WrongMethodTypeException at call time.
            return (KeyStore) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToKeyStore() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(KeyStore.class, parameters);
    }

    /**
     * Cell 4. It is overloaded with the two-argument init at cell 6: send calls this form with
     * kmf, ks and the passphrase, and the two-argument form with tmf and ks.
     */
    private static void init(Object factory, Object keyStore, char[] passphrase)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectCharsToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(factory, keyStore, passphrase);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 5. The target returns a KeyManagerFactory for the decoded argument.
     */
    private static KeyManagerFactory getKeyManagerFactory(Object algorithm) throws NoSuchAlgorithmException {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToKeyManagerFactory(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (KeyManagerFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToKeyManagerFactory() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(KeyManagerFactory.class, parameters);
    }

    /**
     * Cell 6, with site type (Object, Object) returning void; send uses it to initialise the trust
     * manager factory from the key store.
     */
    private static void init(Object factory, Object keyStore) throws KeyStoreException {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(factory, keyStore);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by cells 6, 19, 28, 32 and 38.
     */
    private static MethodType objectObjectToVoid() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 7. The target returns a TrustManagerFactory for the decoded argument.
     */
    private static TrustManagerFactory getTrustManagerFactory(Object algorithm) throws NoSuchAlgorithmException {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToTrustManagerFactory(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (TrustManagerFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToTrustManagerFactory() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(TrustManagerFactory.class, parameters);
    }

    /**
     * Cell 8. The two array parameters keep their exact array types in the site type, so send must
     * cast the Object results of getKeyManagers and getTrustManagers to KeyManager[] and
     * TrustManager[] before calling.
     */
    private static void initSSLContext(Object context, KeyManager[] keyManagers,
            TrustManager[] trustManagers, Object random) throws KeyManagementException {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextInitType(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(context, keyManagers, trustManagers, random);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType contextInitType() {
        Class<?>[] parameters = {Object.class, KeyManager[].class, TrustManager[].class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 9. The target returns the SSLContext that send then initialises.
     */
    private static SSLContext getSSLContext(Object protocol) throws NoSuchAlgorithmException {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToSSLContext(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        try {
            return (SSLContext) ((CallSite) linked.get()).getTarget().invokeExact(protocol);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToSSLContext() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(SSLContext.class, parameters);
    }

    /**
     * Cell 10. The result is typed Object, and send casts it to KeyManager[].
     */
    private static Object getKeyManagers(Object factory) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(factory);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 11, like cell 10 but applied to the trust manager factory; send casts the result to
     * TrustManager[].
     */
    private static Object getTrustManagers(Object factory) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(factory);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 12, with site type (Object, Object, int) returning void. The TLS path uses this cell,
     * while the plain path uses the identically typed cell 35 through connectPlain, so the two
     * paths are linked separately.
     */
    private static void connect(Object socket, Object address, int timeout) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(12, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(socket, address, timeout);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by cells 12 and 35.
     */
    private static MethodType objectObjectIntToVoid() {
        Class<?>[] parameters = {Object.class, Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 13. It takes the SSL socket factory and returns a Socket, which send casts to
     * SSLSocket.
     */
    private static Socket createSocket(Object factory) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToSocket(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(13, null, e);
            }
        }
        try {
            return (Socket) ((CallSite) linked.get()).getTarget().invokeExact(factory);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToSocket() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Socket.class, parameters);
    }

    /**
     * Cell 14. It takes the SSL context and returns an SSLSocketFactory.
     */
    private static SSLSocketFactory getSocketFactory(Object context) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToSocketFactory(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(14, null, e);
            }
        }
        try {
            return (SSLSocketFactory) ((CallSite) linked.get()).getTarget().invokeExact(context);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToSocketFactory() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(SSLSocketFactory.class, parameters);
    }

    /**
     * Cell 15, the TLS counterpart of setSoTimeoutPlain at cell 36.
     */
    private static void setSoTimeout(Object socket, int timeout) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(15, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(socket, timeout);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectIntToVoid() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 16. The int parameter is primitive in the site type, so the port is passed unboxed and
     * an Integer comes back for the log arguments.
     */
    private static Integer integerOf(int value) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(16, null, e);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType intToInteger() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Cell 17. exchange calls it before getInputStream, so the output is opened first and closed
     * last.
     */
    private static OutputStream getOutputStream(Object socket) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToOutputStream(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(17, null, e);
            }
        }
        try {
            return (OutputStream) ((CallSite) linked.get()).getTarget().invokeExact(socket);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToOutputStream() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(OutputStream.class, parameters);
    }

    /**
     * Cell 18, used by exchange for the reply side of the socket.
     */
    private static InputStream getInputStream(Object socket) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInputStream(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(18, null, e);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(socket);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToInputStream() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    /**
     * Cell 19. exchange passes the PrintStream and the message to it.
     */
    private static void printString(Object stream, Object text) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(19, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream, text);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 20, with a single Object argument and no result.
     */
    private static void flushStream(Object stream) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(20, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToVoid() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 21. A null result is the signal that ends exchange's read loop.
     */
    private static String readLine(Object reader) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(reader);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToString() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 22. The int return lets exchange test whether the builder is still empty.
     */
    private static int builderLength(Object builder) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(22, null, e);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToInt() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 23. appendLine at cell 25 has the same (Object, Object) to StringBuilder type but its
     * own cell; exchange ignores the returned builder.
     */
    private static StringBuilder appendSeparator(Object builder, Object separator) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBuilder(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(23, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, separator);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectObjectToBuilder() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 24. The site takes no arguments, so invokeExact is called with none; exchange calls it
     * once for each separator it inserts.
     */
    private static String lineSeparator() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noneToString(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType noneToString() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    private static StringBuilder appendLine(Object builder, Object line) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBuilder(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(25, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, line);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 26. It produces the final response string from the builder.
     */
    private static String builderToString(Object builder) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cells 27 to 34 serve exchange's close handling. On the input side, 27 closes and 28 adds the
     * suppressed failure after a body failure, 29 closes when no failure was recorded, and 30
     * closes on the normal path; the output side mirrors this with 31 to 34.
     */
    private static void closeInputStreamSuppressed(Object stream) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(27, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 28. The first argument receives the body's failure and the second the close failure.
     */
    private static void addSuppressedInput(Object failure, Object suppressed) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(28, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(failure, suppressed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void closeInputStream(Object stream) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(29, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 30, the input close on the normal path, after the reply string exists.
     */
    private static void closeInputStreamAfterUse(Object stream) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(30, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void closeOutputStreamSuppressed(Object stream) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(31, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void addSuppressedOutput(Object failure, Object suppressed) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(32, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(failure, suppressed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void closeOutputStream(Object stream) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(33, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 34, the last step of a successful exchange.
     */
    private static void closeOutputStreamAfterUse(Object stream) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(34, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 35, the connect step of the plain path.
     */
    private static void connectPlain(Object socket, Object address, int timeout) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(35, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(socket, address, timeout);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void setSoTimeoutPlain(Object socket, int timeout) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(36, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(socket, timeout);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cells 37 to 40 mirror the stream closing for sendPlain's socket: 37 with 38 after a failure,
     * 39 when no failure was recorded, and 40 on success.
     */
    private static void closeSocketSuppressed(Object socket) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(37, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(socket);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void addSuppressedSocket(Object failure, Object suppressed) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(38, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(failure, suppressed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void closeSocket(Object socket) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(39, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(socket);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void closeSocketAfterUse(Object socket) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(40, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(socket);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Per-slot cache holding either a linked call site or the LinkageError from linking it. Each
     * wrapper owns one fixed index from 0 to 40, and once an entry is set it never changes.
     */
    private static final class Linkage {

        /**
         * Size 41 covers indexes 0 to 40. A new wrapper needs a new index and a larger array,
         * because get on index 41 throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells
                = new AtomicReferenceArray<>(41);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only if the slot is still empty. When two threads link
         * the same cell at once, the first stored entry wins and both callers return it; the other
         * thread's site or error is discarded.
         */
        static Linkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        /**
         * A stored error is thrown on every call, so a failed cell never yields a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * callerArgs are the lookup, name, type and extra text, in the order of bootstrap's
         * parameters. The result must be a CallSite whose target type equals callerArgs[2], the
         * type the wrapper will pass to invokeExact. Errors propagate as they are; any other
         * Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... callerArgs) {
            try {
                Object result = bootstrap.invokeWithArguments(callerArgs);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(callerArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Produces a value instead of a call site. It checks that the bootstrap takes at least two
         * parameters with a Lookup first, invokes it, and passes the result through an identity
         * handle for the class in callerArgs[2], which converts or casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... callerArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) callerArgs[2])
                        .invoke(bootstrap.invokeWithArguments(callerArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError subtype, returning
         * an existing LinkageError cause as it is. Later instanceof tests would override earlier
         * ones, but the three exception types are unrelated, so at most one applies; any other
         * failure becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(
                    e.getMessage());
            if (e instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the original failure reachable as the cause: its own cause when present,
            // otherwise the exception itself.
            mapped.initCause(e.getCause() == null ? e : e.getCause());
            return mapped;
        }

        /**
         * Uses the same unchecked-cast technique as rethrow; every wrapper uses it to pass target
         * failures through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
