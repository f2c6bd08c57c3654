/*
 * Keeps property keys and values in encrypted, Base64-encoded text form inside the inherited
 * table, so callers use plain strings while the table holds only ciphertext. The constructor
 * derives a DES secret key from the caller's bytes and sets up one cipher per direction. The
 * overridden accessors encrypt the caller's key before each lookup and decrypt values or names on
 * the way out, wrapping crypto failures in IllegalStateException. Every library step is reached
 * through a private static helper that links a call site on first use through the resolve
 * bootstrap, caches it in a fixed Linkage slot, and invokes its target.
 */
package es.zensavia.transport.util.a;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidKeyException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Properties codificadas.
 */
public final class EncryptedProperties extends Properties {
    
    /**
     * Built during class initialisation through slot 0, so linking happens before any instance
     * exists, and the encoder is shared by all instances.
     */
    private static Base64.Encoder encoder = encoder();
    /**
     * Built during class initialisation through slot 2 and shared by all instances, like the
     * encoder.
     */
    private static Base64.Decoder decoder = decoder();

	// Cifrador.
	private Cipher encryptor;
	// Descifrador.
	private Cipher decryptor;

	/**
	 * DESKeySpec reads the first eight bytes of key, so a shorter array raises InvalidKeyException
	 * before any cipher exists. Both ciphers get the same SecretKey, and each is initialised only
	 * after both have been created.
	 */
	public EncryptedProperties(byte[] key) throws InvalidKeyException {
		final SecretKey secretKey = generateKey(keyFactory(HiddenString.decode("")), new DESKeySpec(key));

		encryptor = newEncryptor(HiddenString.decode(""));
		decryptor = newDecryptor(HiddenString.decode(""));

		initEncryptor(encryptor, Cipher.ENCRYPT_MODE, secretKey);
		initDecryptor(decryptor, Cipher.DECRYPT_MODE, secretKey);
	}

	/**
	 * The lookup key is the ciphertext of id, so an entry is found only if encrypting the same id
	 * gives the same text every time. An absent entry returns null without touching the decryptor.
	 */
	public final String getProperty(String id) {
		try {
			final String val = super.getProperty(encrypt(id));
			return (val == null) ? null : decrypt(val);
		} catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
			// Each of the three checked crypto exceptions is wrapped as unchecked, so the override
			// keeps the throws clause of Properties.getProperty.
			throw new IllegalStateException(HiddenString.decode(""), e);
		}
	}

	/**
	 * The default is returned as given, without decryption, and only when no encrypted entry
	 * exists for id.
	 */
	public final String getProperty(String id, String defaultValue) {
		try {
			final String val = super.getProperty(encrypt(id));
			return (val == null) ? defaultValue : decrypt(val);
		} catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
			throw new IllegalStateException(HiddenString.decode(""), e);
		}
	}

	/**
	 * Both id and value are encrypted before storage, and any previous value is decrypted before
	 * it is returned. The nested encrypt and decrypt calls lock the same monitor again, which Java
	 * allows because monitors are reentrant.
	 */
	public final synchronized Object setProperty(String id, String value) {
		try {
			final Object val = super.setProperty(encrypt(id), encrypt(value));
			return (val == null) ? null : decrypt((String) val);
		} catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
			throw new IllegalStateException(HiddenString.decode(""), e);
		}
	}

	/**
	 * Every stored name is decrypted into a new HashSet, so changes to the returned set never
	 * reach the table. A single name that fails to decrypt ends the whole listing with
	 * IllegalStateException.
	 */
	public final Set stringPropertyNames() {
		final Set<String> hashSet = super.stringPropertyNames();
		final Set<String> setOfKeys = new HashSet<>();
		for (final String key : hashSet) {
			try {
				setOfKeys.add(decrypt(key));
			} catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
				throw new IllegalStateException(HiddenString.decode(""), e);
			}
		}
		return setOfKeys;
	}

	/**
	 * The key is cast to String, so a key of any other type raises ClassCastException before
	 * encryption.
	 */
	public final synchronized boolean containsKey(Object key) {
		try {
			return super.containsKey(encrypt((String) key));
		} catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
			throw new IllegalStateException(HiddenString.decode(""), e);
		}
	}

	/**
	 * The key is encrypted first so that it matches the stored form. The result of the inherited
	 * remove is returned unchanged.
	 */
	public final synchronized Object remove(Object key) {
		try {
			return super.remove(encrypt((String) key));
		} catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
			throw new IllegalStateException(HiddenString.decode(""), e);
		}
	}


	/**
	 * Turns Base64 text into bytes, runs them through the decryptor, and builds a String with the
	 * charset argument from HiddenString.decode. The lock keeps the shared Cipher from being
	 * driven by two threads at once.
	 */
	private synchronized final String decrypt(final String text)
			throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
		return new String((byte[]) decrypt(decryptor, (byte[]) decode(decoder, text)), HiddenString.decode(""));
	}


	/**
	 * The reverse pipeline of decrypt: string to bytes, then the encryptor, then Base64, so the
	 * stored result is plain text a Properties table can hold.
	 */
	private synchronized final String encrypt(String text)
			throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
		return encodeToString(encoder, (byte[]) encrypt(encryptor, (byte[]) getBytes(text, HiddenString.decode(""))));
	}

	// Bootstrap for the indirect call sites: the name is the key that unmasks the spec,
	// which holds the owner class, the method name and its descriptor.
	private static Object resolve(Object lookup, Object name, Object type, Object spec) {
		MethodHandle handle;
		try {
			// All four state words start at zero, so the masks applied to spec depend only on the
			// chars of name.
			int state0 = 0;
			int state1 = 0;
			int state2 = 0;
			int state3 = 0;
			// Packs the first eight chars of name two to an int, with the higher-index char in the
			// upper half. A name shorter than eight chars fails here and surfaces as
			// BootstrapMethodError.
			int[] key = new int[4];
			char[] nameChars;
			// name may arrive as char[] or String. A failed cast falls back to toCharArray, which
			// gives a fresh copy.
			try {
				nameChars = (char[]) name;
			} catch (Exception e) {
				nameChars = ((String) name).toCharArray();
			}
			// Worked example: chars 'a' (0x61) at index 0 and 'b' (0x62) at index 1 give key[0] =
			// 0x00620061.
			key[0] = nameChars[1] << 16 | nameChars[0];
			key[1] = nameChars[3] << 16 | nameChars[2];
			key[2] = nameChars[5] << 16 | nameChars[4];
			key[3] = nameChars[7] << 16 | nameChars[6];
			char[] specChars;
			// A char[] spec is rewritten in place below. A String spec is copied first, so the
			// caller's String is left unchanged.
			try {
				specChars = (char[]) spec;
			} catch (Exception e) {
				specChars = ((String) spec).toCharArray();
			}
			int length = specChars.length;
			for (int i = 0; i < length; i++) {
				// Every eighth char refreshes the four state words with 48 mixing rounds. Each
				// round adds the key word round % 4 plus the round number, so the masks change
				// from block to block.
				if (i % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
						state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
						state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
						state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
					}
				}
				// Within a block of eight, positions 0, 2, 4 and 6 take the upper 16 bits of
				// state0 or state2, and odd positions take the low 16 bits of state1 or state3.
				// Positions i and i + 4 therefore get the same mask.
				switch (i % 8) {
					case 0:
						specChars[i] = (char) (state0 >> 16 ^ specChars[i]);
						break;
					case 1:
						specChars[i] = (char) (state1 ^ specChars[i]);
						break;
					case 2:
						specChars[i] = (char) (state2 >> 16 ^ specChars[i]);
						break;
					case 3:
						specChars[i] = (char) (state3 ^ specChars[i]);
						break;
					case 4:
						specChars[i] = (char) (state0 >> 16 ^ specChars[i]);
						break;
					case 5:
						specChars[i] = (char) (state1 ^ specChars[i]);
						break;
					case 6:
						specChars[i] = (char) (state2 >> 16 ^ specChars[i]);
						break;
					case 7:
						specChars[i] = (char) (state3 ^ specChars[i]);
						break;
					// i is never negative, so i % 8 always lands in 0 to 7 and this branch is
					// never taken.
					default:
						break;
				}
			}
			// Decoded layout: char 0 is the call kind, char 1 is the owner-name length, and the
			// owner name starts at index 2. Example: with specChars[1] = 5, the owner is at
			// indices 2 to 6, index 7 holds the method-name length m, the name sits at 8 to 7 + m,
			// and the descriptor runs from 8 + m to the end.
			Class<?> owner = Class.forName(new String(specChars, 2, specChars[1]));
			MethodHandle target;
			switch (specChars[0]) {
				// 0xB8 is the invokestatic opcode.
				case '\u00b8':
					target = ((MethodHandles.Lookup) lookup)
							.findStatic(owner, new String(specChars, specChars[1] + 3, specChars[specChars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(specChars, specChars[1] + specChars[specChars[1] + 2] + 3,
							specChars.length - (specChars[1] + specChars[specChars[1] + 2] + 3)), EncryptedProperties.class.getClassLoader()));
					break;
				// Any other kind char is looked up as a virtual method, so the handle takes the
				// receiver as its first parameter.
				default:
					target = ((MethodHandles.Lookup) lookup)
							.findVirtual(owner, new String(specChars, specChars[1] + 3, specChars[specChars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(specChars, specChars[1] + specChars[specChars[1] + 2] + 3,
							specChars.length - (specChars[1] + specChars[specChars[1] + 2] + 3)), EncryptedProperties.class.getClassLoader()));
					break;
			}
			// Adapts the exact method type to the call-site type, inserting casts. This lets a
			// helper call invokeExact with Object-typed arguments.
			handle = target.asType((MethodType) type);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite fixes the target, so each cached slot always calls the same method.
		return new ConstantCallSite(handle);
	}

    /**
     * Every helper below follows one pattern. It reads its slot, and on a miss it links through
     * the bootstrap with the lookup, name, expected type and spec, storing either the call site or
     * the LinkageError. It then invokes the target.
     */
    private static Base64.Encoder encoder() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", encoderType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match encoderType exactly: no arguments
            // and a Base64.Encoder result, given by the cast. If the slot holds an error, get
            // rethrows it.
            return (Base64.Encoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the original Throwable unwrapped, including checked exceptions. The
            // throw keyword only satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Slot 1 holds the handle to resolve itself rather than a call site. A reflective failure is
     * turned into a LinkageError, so it is cached and thrown again on every later call.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptedProperties.class, "resolve", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * Matches the four Object parameters of resolve, which link fills in as lookup, name, type and
     * spec.
     */
    private static MethodType bootstrapType() {
        return MethodType
            .methodType(Object.class,Object.class,Object.class,Object.class,Object.class);
    }
    
    private static MethodType encoderType() {
        return MethodType.methodType(Base64.Encoder.class);
    }
    
    /**
     * Same pattern as encoder, in slot 2, with a target of no arguments returning Base64.Decoder.
     */
    private static Base64.Decoder decoder() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", decoderType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (Base64.Decoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType decoderType() {
        return MethodType.methodType(Base64.Decoder.class);
    }
    
    /**
     * Slot 3: the target takes the factory and the key spec and must return SecretKey.
     */
    private static SecretKey generateKey(Object factory,Object keySpec) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", generateKeyType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (SecretKey) ((CallSite) linked.get()).getTarget().invokeExact(factory, keySpec);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType generateKeyType() {
        return MethodType.methodType(SecretKey.class,Object.class,Object.class);    
    }
    
    /**
     * Slot 4: the target takes a single argument and must return SecretKeyFactory.
     */
    private static SecretKeyFactory keyFactory(Object algorithm) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", keyFactoryType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (SecretKeyFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType keyFactoryType() {
        return MethodType.methodType(SecretKeyFactory.class,Object.class);    
    }
    
    /**
     * Slot 5 shares cipherType with slot 6 but links separately, so each resolves its own spec.
     */
    private static Cipher newEncryptor(Object cipher) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", cipherType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(cipher);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType cipherType() {
        return MethodType.methodType(Cipher.class,Object.class);    
    }
    
    /**
     * Slot 6, linked and cached separately from slot 5.
     */
    private static Cipher newDecryptor(Object cipher) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", cipherType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(cipher);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * The invokeExact result is discarded as a statement, which makes its type void. That matches
     * initCipherType, and any other return type would throw WrongMethodTypeException.
     */
    private static void initEncryptor(Object cipher,int mode,Object key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", initCipherType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType initCipherType() {
        return MethodType.methodType(void.class,Object.class,int.class,Object.class);    
    }
    
    /**
     * Slot 8 holds an independently linked call site of the same type as slot 7.
     */
    private static void initDecryptor(Object cipher,int mode,Object key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", initCipherType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Slot 9: both arguments and the result are Object. The caller casts the result to byte[].
     */
    private static Object decode(Object decoder,Object bytes) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", objectPairType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(decoder, bytes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType objectPairType() {
        return MethodType.methodType(Object.class,Object.class,Object.class);
    }
    
    /**
     * Slot 10. The checked exceptions in the throws clause reach the caller through pass without
     * wrapping.
     */
    private static Object decrypt(Object decryptor,byte[] bytes) 
                    throws IllegalBlockSizeException, BadPaddingException {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", objectBytesType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(decryptor, bytes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType objectBytesType() {
        return MethodType.methodType(Object.class,Object.class,byte[].class);
    }
    
    /**
     * Slot 11 uses the same Object-pair type as slot 9, so the caller casts the result.
     */
    private static Object getBytes(Object text,Object charsetName) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", objectPairType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(text, charsetName);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Slot 12, typed like slot 10, taking an Object receiver and a byte[].
     */
    private static Object encrypt(Object encryptor,byte[] bytes) 
                        throws IllegalBlockSizeException, BadPaddingException {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", objectBytesType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(encryptor, bytes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Slot 13, the last of the fourteen slots, is the only one returning String.
     */
    private static String encodeToString(Object encoder,byte[] bytes) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.link(bootstrap(), MethodHandles.lookup(), "", stringBytesType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoder, bytes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType stringBytesType() {
        return MethodType.methodType(String.class,Object.class,byte[].class);
    }

    /**
     * Stores either a linked value or the LinkageError raised while linking it. A failed link is
     * therefore rethrown on each use rather than retried.
     */
    private static final class Linkage
    {
        /**
         * Fourteen slots, indices 0 to 13, one per helper above. Slot 1 holds the bootstrap handle
         * itself.
         */
        static final AtomicReferenceArray< Linkage> cells =
            new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value,LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only while the slot is still empty, so when threads
         * race, all of them use whichever entry landed first.
         */
        static Linkage keep(int i,Object value,LinkageError error) {
            cells.compareAndSet(i,null,new Linkage(value,error));

            return cells.get(i);
        }

        Object get() {
            if(error != null) throw error;
            return value;
        }

        /**
         * arguments[2] is the expected MethodType. The result must be a CallSite whose target type
         * equals it exactly. Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap,Object... arguments) {
            try {
                final Object linkage = bootstrap.invokeWithArguments(arguments);

                if(!(linkage instanceof CallSite)) throw new ClassCastException();

                if(!((CallSite)linkage).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return linkage;
            }
            catch(Error e) {throw e;}
            catch(Throwable t) {throw new BootstrapMethodError(t);}
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. Its result is
         * passed through an identity handle typed by arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap,Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class< ?>)arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error e) {throw e;}
            catch(Throwable t) {throw new BootstrapMethodError(t);}
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * matching errors, and anything else maps to IncompatibleClassChangeError, with the
         * original cause or exception attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if(e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();

            LinkageError l = new IncompatibleClassChangeError(e.getMessage());

            if(e instanceof IllegalAccessException)
                l = new IllegalAccessError(e.getMessage());

            if(e instanceof NoSuchMethodException)
                l = new NoSuchMethodError(e.getMessage());

            if(e instanceof NoSuchFieldException)
                l = new NoSuchFieldError(e.getMessage());

            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        /**
         * T is inferred as an unchecked type at each call, so any Throwable, checked or not, is
         * rethrown without being declared. The method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
