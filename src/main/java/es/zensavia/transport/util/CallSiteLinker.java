/*
 * Turns a resource and a message into a formatted string through calls that are not written
 * directly but linked at run time. Each helper, such as parseIndex or formatMessage, builds its
 * call site on first use by running bootstrap. Bootstrap decodes a member descriptor and looks up
 * the static or virtual method it names. The resulting site, or the linkage failure, is stored in
 * its own slot of Linkage.cells. Later calls reuse that site and invoke its target with
 * invokeExact, so each helper's argument and return types must match the type it links with.
 */
package es.zensavia.transport.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallSiteLinker {

	private static final Logger LOG = LoggerFactory.getLogger(CallSiteLinker.class);

	/**
	 * Expects resolveCall to return a String array whose first element is the name and whose
	 * second is parsed to an int. Both are logged at debug level before formatting, and the result
	 * is logged after.
	 */
	public static String resolve(final String resource, String message) {
		String[] tokens = (String[]) resolveCall(resource, HiddenString.decode(""));
		String name = tokens[0];
		int arguments = parseIndex(tokens[1]);
		LOG.debug(HiddenString.decode(""), new Object[] { name, boxIndex(arguments), message });
		String resolved = formatMessage(name, arguments, message);
		LOG.debug(HiddenString.decode(""), resolved);
		return resolved;
	}

	// Decodes the encoded member descriptor with the key and links it as a constant call site.
	private static Object bootstrap(Object lookup, Object keySource, Object callType, Object encoded) {
		try {
			final char[] keyChars = keySource instanceof char[] ? (char[]) keySource : ((String) keySource).toCharArray();
			int[] key = new int[4];
			// The key needs at least eight chars, and each pair becomes one int with the odd-index
			// char in the high half. For example, chars 'a' then 'b' give 0x620061.
			key[0] = keyChars[1] << 16 | keyChars[0];
			key[1] = keyChars[3] << 16 | keyChars[2];
			key[2] = keyChars[5] << 16 | keyChars[4];
			key[3] = keyChars[7] << 16 | keyChars[6];
			char[] data = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
			final int length = data.length;
			int state0 = 0;
			int state1 = 0;
			int state2 = 0;
			int state3 = 0;
			int r;
			// Every eight chars, the four state words are stirred through 48 rounds that cycle
			// through the key words. The state carries over between blocks, so chars must be
			// handled in order from index 0.
			for (int i = 0; i < length; i++) {
				if (i % 8 == 0) {
					for (r = 0; r <= 47; r++) {
						state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[(r % 4)] + r);
						state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[(r % 4)] + r);
						state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[(r % 4)] + r);
						state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[(r % 4)] + r);
					}
				}
				// Within a block, positions 0 and 4 take the high half of state0, 1 and 5 the low
				// half of state1, 2 and 6 the high half of state2, and 3 and 7 the low half of
				// state3.
				switch (i % 8) {
				case 0:
					data[i] ^= (char) (state0 >> 16);
					break;
				case 1:
					data[i] ^= (char) state1;
					break;
				case 2:
					data[i] ^= (char) (state2 >> 16);
					break;
				case 3:
					data[i] ^= (char) state3;
					break;
				case 4:
					data[i] ^= (char) (state0 >> 16);
					break;
				case 5:
					data[i] ^= (char) state1;
					break;
				case 6:
					data[i] ^= (char) (state2 >> 16);
					break;
				case 7:
					data[i] ^= (char) state3;
					break;
				}
			}

			// The decoded chars hold a tag at index 0, the class name length at 1 and the class
			// name from 2. The method name length, the method name and then a descriptor running
			// to the end follow. With a class name of length 5 and a method name of length 4, the
			// descriptor starts at 5 + 4 + 3 = 12.
			String className = new String(data, 2, data[1]);
			Class<?> owner = Class.forName(className);

			final MethodHandle handle;
			// Tag 0xb8 selects a static lookup and any other tag a virtual one, whose handle takes
			// the receiver as its first parameter.
			switch (data[0]) {
			case 0xb8:
				handle = ((MethodHandles.Lookup) lookup).findStatic(owner,
						new String(data, data[1] + 3, data[data[1] + 2]), MethodType
								.fromMethodDescriptorString(
										new String(data,
												data[1] + data[data[1] + 2] + 3,
												data.length - (data[1] + data[data[1] + 2] + 3)),
										CallSiteLinker.class.getClassLoader()));
				break;
			default:
				handle = ((MethodHandles.Lookup) lookup).findVirtual(owner,
						new String(data, data[1] + 3, data[data[1] + 2]), MethodType
								.fromMethodDescriptorString(
										new String(data,
												data[1] + data[data[1] + 2] + 3,
												data.length - (data[1] + data[data[1] + 2] + 3)),
										CallSiteLinker.class.getClassLoader()));
				break;
			}

			// asType adapts the found handle to the call type the caller asked for, and a constant
			// site is never relinked.
			return new ConstantCallSite(handle.asType((MethodType) callType));

		} catch (final Exception ex) {
			// Any failure in decoding, class loading or lookup becomes a BootstrapMethodError that
			// carries no cause.
			throw new BootstrapMethodError();
		}
	}

	/**
	 * Slot 0 caches this call site, and a cached linkage failure is rethrown on every later call.
	 */
	private static Object resolveCall(Object resource, Object description) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", resolveType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		// invokeExact needs the static argument and result types here to be exactly Object, as
		// resolveType declares.
		try {
			return ((CallSite) linked.get()).getTarget()
					.invokeExact(resource, description);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Stored in slot 1 and shared by every helper, since each one links its site by calling
	 * bootstrap through this handle.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
						CallSiteLinker.class, "bootstrap", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				// Lookup exceptions become the matching LinkageError so they are cached and
				// rethrown like any other linkage failure.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, Object.class, Object.class,
				Object.class, Object.class);
	}
	
	private static MethodType resolveType() {
		return MethodType.methodType(Object.class, Object.class,
				Object.class);
	}

	private static int parseIndex(Object argument) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "",
								parseIndexType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			// The int cast makes invokeExact expect an int result, as parseIndexType declares;
			// without it the call fails with WrongMethodTypeException.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType parseIndexType() {
		return MethodType.methodType(int.class, Object.class);
	}

	private static Integer boxIndex(int argument) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", boxIndexType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(
					argument);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType boxIndexType() {
		return MethodType.methodType(Integer.class, int.class);
	}

	private static String formatMessage(Object name, int arguments, Object message) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", formatType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			// The String cast and the int argument must match formatType exactly for invokeExact
			// to accept the call.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(name,
					arguments, message);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType formatType() {
		return MethodType.methodType(String.class, Object.class, int.class,
				Object.class);
	}

	private static final class Linkage {

		/**
		 * Holds one slot per linked member, indexed 0 to 4 by the helpers above; each slot starts
		 * null and is filled once.
		 */
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
				5);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError e) {
			// compareAndSet keeps only the first value stored, so threads racing to link the same
			// slot all get the same Linkage back.
			cells.compareAndSet(index, null, new Linkage(value, e));
			return cells.get(index);
		}

		/**
		 * Returns the linked value, or throws the stored error again if linking failed.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arg) {
			try {
				Object site = bootstrap.invokeWithArguments(arg);
				// arg[2] is the requested method type, and the site is rejected unless its target
				// has exactly that type.
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type()
						.equals(arg[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arg) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Class<?> type = (Class<?>) arg[2];
				return MethodHandles.identity(type).invoke(
						bootstrap.invokeWithArguments(arg));
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A cause that is already a LinkageError is returned as is; otherwise the exception
			// type picks the error, with IncompatibleClassChangeError as the default.
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(
					e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() != null ? e.getCause() : e);
			return error;
		}

		/**
		 * Rethrows x through an unchecked generic cast, so checked throwables from invokeExact
		 * escape without wrapping. The return type only lets callers write throw Linkage.pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
			throw (T) x;
		}

	};

}
