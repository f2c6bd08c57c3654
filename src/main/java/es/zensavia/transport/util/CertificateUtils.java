/*
 * Picks certificate aliases from parallel arrays of aliases and X509 certificates: one method
 * returns the alias of the currently valid certificate with the latest start of validity, another
 * returns every alias whose subject text contains a fixed fragment. The date reads, date
 * comparisons and subject read are not called directly but through method handles that a bootstrap
 * method resolves on first use from an encoded payload naming owner class, method name and
 * descriptor. Each resolved call site, or the linkage error raised while resolving it, is cached
 * in a fixed slot of a seven-cell atomic array, so later calls reuse it and a failed resolution
 * fails the same way every time.
 */
package es.zensavia.transport.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateUtils {

	private static final Logger LOG = LoggerFactory
			.getLogger(CertificateUtils.class);

	/**
	 * Returns the alias whose certificate window holds the current time and whose start date is
	 * the latest, or null when no certificate qualifies.
	 */
	public static String selectCurrent(String[] alias,
			X509Certificate[] certificate) {
		// The null or empty check runs before the length check, so a null alias array yields
		// IllegalStateException rather than NullPointerException.
		if (alias == null || alias.length == 0) {
			throw new IllegalStateException(HiddenString.decode(""));
		}

		// Both arrays must have the same length
		if (alias.length != certificate.length) {
			throw new IllegalStateException(HiddenString.decode(""));
		}

		String selected = null;
		Date lastNotBefore = null;
		// Taken once so every certificate is judged against the same instant.
		Date now = new Date();

		for (int i = 0; i < alias.length; i++) {
			X509Certificate cert;
			String c_alias;

			c_alias = alias[i];
			cert = certificate[i];

			// Aliases without a certificate are skipped
			if (cert == null) {
				LOG.warn(HiddenString.decode(""),
						c_alias);
				continue;
			}

			Date notBefore = notBefore(cert);
			Date notAfter = notAfter(cert);

			// Only certificates for which neither window check holds become candidates.
			if (isBefore(now, notBefore) || isAfter(now, notAfter)) {
				continue;
			}

			// The first candidate is always taken; a later one replaces it only when isEarlier
			// holds, so on equal start dates the earlier alias in array order stays. Example with
			// start values 10, 20, 15: 10 is taken, 20 replaces it, 15 does not.
			if ((lastNotBefore == null)
					|| (isEarlier(lastNotBefore, notBefore))) {
				selected = c_alias;
				lastNotBefore = notBefore;
			}
		}
		// Null when every certificate was null or outside its window.
		return selected;
	}

	/**
	 * Returns matching aliases in input order; when nothing matches it logs a warning and returns
	 * an empty array, not null.
	 */
	public static String[] filterBySubject(String[] alias,
			X509Certificate[] certificate) {
		if (alias == null || alias.length == 0) {
			throw new IllegalStateException(HiddenString.decode(""));
		}

		// Both arrays must have the same length
		if (alias.length != certificate.length) {
			throw new IllegalStateException(HiddenString.decode(""));
		}

		List<String> selected = new ArrayList<String>();

		for (int i = 0; i < alias.length; i++) {
			X509Certificate cert;
			String c_alias;

			// Aliases without a certificate are skipped
			if ((cert = certificate[i]) == null) {
				continue;
			}
			String subject = subjectName(cert);
			// In commons-lang, containsIgnoreCase returns false for a null subject, so such a
			// certificate is simply not selected.
			if (StringUtils.containsIgnoreCase(subject,
					HiddenString.decode(""))) {
				c_alias = alias[i];
				selected.add(c_alias);
			}
		}
		if (selected.isEmpty()) {
			LOG.warn(HiddenString.decode(""));
		}
		return selected.toArray(new String[selected.size()]);
	}

	/**
	 * Uses slot 0; the first call resolves the site with dateOfObjectType as the expected type,
	 * and a LinkageError is stored in the slot so get() rethrows it now and on every later call.
	 */
	private static Date notBefore(java.lang.Object obj) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", dateOfObjectType(), ""),
						null);
			} catch (java.lang.LinkageError le) {
				linked = Linkage.keep(0, null, le);
			}
		}
		try {
			// invokeExact needs the exact type (Object)Date, which site() already checked; the
			// cast to Date is part of that exact signature.
			return (Date) ((CallSite) linked.get()).getTarget().invokeExact(
					obj);
		} catch (java.lang.Throwable throwable) {
			// Rethrows the original throwable unchanged, even a checked one, without wrapping it.
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Same pattern as notBefore, using slot 2.
	 */
	private static Date notAfter(java.lang.Object obj) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", dateOfObjectType(), ""),
						null);
			} catch (java.lang.LinkageError le) {
				linked = Linkage.keep(2, null, le);
			}
		}
		try {
			return (Date) ((CallSite) linked.get()).getTarget().invokeExact(
					obj);
		} catch (java.lang.Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Slot 3, with expected type (Object, Object) returning boolean.
	 */
	private static boolean isBefore(java.lang.Object date1,
			java.lang.Object date2) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", booleanPairType(), ""),
						null);
			} catch (java.lang.LinkageError le) {
				linked = Linkage.keep(3, null, le);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget()
					.invokeExact(date1, date2);
		} catch (java.lang.Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Slot 4, same type as isBefore but bound to its own site.
	 */
	private static boolean isAfter(java.lang.Object date1,
			java.lang.Object date2) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", booleanPairType(), ""),
						null);
			} catch (java.lang.LinkageError le) {
				linked = Linkage.keep(4, null, le);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget()
					.invokeExact(date1, date2);
		} catch (java.lang.Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Slot 5; each slot number must stay unique because it fixes which call site and signature a
	 * method reuses.
	 */
	private static boolean isEarlier(java.lang.Object date1,
			java.lang.Object date2) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", booleanPairType(), ""),
						null);
			} catch (java.lang.LinkageError le) {
				linked = Linkage.keep(5, null, le);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget()
					.invokeExact(date1, date2);
		} catch (java.lang.Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Slot 6, with expected type (Object)String.
	 */
	private static String subjectName(java.lang.Object cert) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringOfObjectType(), ""),
						null);
			} catch (java.lang.LinkageError le) {
				linked = Linkage.keep(6, null, le);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(
					cert);
		} catch (java.lang.Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Slot 1 caches the handle to bootstrap; reflective failures are turned into LinkageErrors by
	 * failure so they are cached like any other.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
						CertificateUtils.class, "bootstrap", bootstrapType()), null);
			} catch (java.lang.ReflectiveOperationException roe) {
				linked = Linkage.keep(1, null, Linkage.failure(roe));
			} catch (java.lang.LinkageError le) {
				linked = Linkage.keep(1, null, le);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Four Object parameters returning Object, matching bootstrap's declared signature exactly,
	 * which findStatic requires.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		java.lang.Class pt[] = new java.lang.Class[4];
		int k = 0;
		pt[k++] = java.lang.Object.class;
		pt[k++] = java.lang.Object.class;
		pt[k++] = java.lang.Object.class;
		pt[k++] = java.lang.Object.class;
		assert (k == pt.length);
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class,
				pt);
	}

	private static java.lang.invoke.MethodType dateOfObjectType() {
		java.lang.Class pt[] = new java.lang.Class[1];
		int k = 0;
		pt[k++] = java.lang.Object.class;
		assert (k == pt.length);
		return java.lang.invoke.MethodType.methodType(java.util.Date.class, pt);
	}

	private static java.lang.invoke.MethodType booleanPairType() {
		java.lang.Class pt[] = new java.lang.Class[2];
		int k = 0;
		pt[k++] = java.lang.Object.class;
		pt[k++] = java.lang.Object.class;
		assert (k == pt.length);
		return java.lang.invoke.MethodType.methodType(java.lang.Boolean.TYPE,
				pt);
	}

	private static java.lang.invoke.MethodType stringOfObjectType() {
		java.lang.Class pt[] = new java.lang.Class[1];
		int k = 0;
		pt[k++] = java.lang.Object.class;
		assert (k == pt.length);
		return java.lang.invoke.MethodType.methodType(java.lang.String.class,
				pt);
	}

	// Decodes the payload into owner class, method name and descriptor
	// and binds the call site to that method
	private static Object bootstrap(Object caller, Object keyText, Object mt,
			Object payload) {
		MethodHandle handle;
		try {
			// Packs the first eight key characters into four ints, the odd-index char in the high
			// half: key[0] = secret[1] << 16 | secret[0]. Fewer than eight chars throws and ends
			// in BootstrapMethodError.
			char[] secret = (keyText instanceof String) ? ((String) keyText)
					.toCharArray() : (char[]) keyText;
			int[] key = new int[4];
			key[0] = secret[1] << 16 | secret[0];
			key[1] = secret[3] << 16 | secret[2];
			key[2] = secret[5] << 16 | secret[4];
			key[3] = secret[7] << 16 | secret[6];

			char[] data = (payload instanceof String) ? ((String) payload)
					.toCharArray() : (char[]) payload;

			// Four registers are mixed for 48 rounds before each block of eight characters, and
			// their state carries across blocks, so each character's decoding depends on every
			// block before it. Even positions use a register's high 16 bits; odd positions use its
			// low 16 bits through the char cast. Decoding overwrites data in place.
			int r0 = 0, r1 = 0, r2 = 0, r3 = 0;
			int length = data.length;
			for (int j = 0; j < length; j++) {
				if (j % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						r1 += r0 + (r0 << 6 ^ r0 >> 8)
								+ (key[round % 4] + round);
						r0 += r1 + (r1 << 6 ^ r1 >> 8)
								+ (key[round % 4] + round);
						r3 += r2 + (r2 << 6 ^ r2 >> 8)
								+ (key[round % 4] + round);
						r2 += r3 + (r3 << 6 ^ r3 >> 8)
								+ (key[round % 4] + round);
					}
				}

				switch (j % 8) {
				case 0:
					data[j] = (char) (r0 >> 16 ^ data[j]);
					break;
				case 1:
					data[j] = (char) (r1 ^ data[j]);
					break;
				case 2:
					data[j] = (char) (r2 >> 16 ^ data[j]);
					break;
				case 3:
					data[j] = (char) (r3 ^ data[j]);
					break;
				case 4:
					data[j] = (char) (r0 >> 16 ^ data[j]);
					break;
				case 5:
					data[j] = (char) (r1 ^ data[j]);
					break;
				case 6:
					data[j] = (char) (r2 >> 16 ^ data[j]);
					break;
				case 7:
					data[j] = (char) (r3 ^ data[j]);
					break;
				default:
					break;
				}
			}

			// Decoded layout: char 0 kind, char 1 owner length n, owner name from 2, char n+2
			// method-name length m, name from n+3, descriptor from n+m+3 to the end. Example n=5,
			// m=3: owner 2-6, length at 7, name 8-10, descriptor from 11.
			Class<?> owner = Class.forName(new String(data, 2, data[1]));
			MethodHandle target;
			// 0xB8 marks a static method, anything else is virtual
			switch (data[0]) {
			case '\u00b8':
				target = ((MethodHandles.Lookup) caller).findStatic(owner,
						new String(data, data[1] + 3, data[data[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(data,
								data[1] + data[data[1] + 2] + 3, data.length
										- (data[1] + data[data[1] + 2] + 3)),
								CertificateUtils.class.getClassLoader()));
				break;
			default:
				target = ((MethodHandles.Lookup) caller).findVirtual(owner,
						new String(data, data[1] + 3, data[data[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(data,
								data[1] + data[data[1] + 2] + 3, data.length
										- (data[1] + data[data[1] + 2] + 3)),
								CertificateUtils.class.getClassLoader()));
				break;
			}
			// asType adapts the found method to the requested type, for example the Object
			// parameters, so site()'s equality check against args[2] can pass.
			handle = target.asType((MethodType) mt);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite never changes its target, so a cached slot stays valid.
		return new ConstantCallSite(handle);
	}

	/**
	 * Immutable holder of either a resolved value or the LinkageError raised while resolving it.
	 */
	private static final class Linkage {
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells;

		Linkage(java.lang.Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		java.lang.Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		static Linkage keep(int n, java.lang.Object value,
				java.lang.LinkageError error) {
			// compareAndSet keeps only the first value stored; a thread that loses a race drops
			// its own result and returns the winner's, so all callers share one value per slot.
			cells.compareAndSet(n, null, new Linkage(value, error));
			return cells.get(n);
		}

		/**
		 * args[2] is the expected MethodType; a result that is not a CallSite, or one whose target
		 * type differs, is rejected. Errors pass through and other throwables are wrapped.
		 */
		static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,
				java.lang.Object... args) {
			java.lang.Object site;
			try {
				if ((site = bootstrap
						.invokeWithArguments(args)) instanceof java.lang.invoke.CallSite) {
					if (((java.lang.invoke.CallSite) site).getTarget().type()
							.equals(args[2]) != true)
						throw new java.lang.invoke.WrongMethodTypeException();
				} else
					throw new java.lang.ClassCastException();
				return site;
			} catch (java.lang.Error cause) {
				throw cause;
			} catch (java.lang.Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Accepts only a bootstrap whose first of at least two parameters is a Lookup; the result
		 * is passed through an identity handle for class args[2], which casts it to that type.
		 */
		static java.lang.Object constant(
				java.lang.invoke.MethodHandle bootstrap,
				java.lang.Object... args) {
			java.lang.Object result;
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				result = java.lang.invoke.MethodHandles
						.identity((Class<?>) args[2]).invoke(
								bootstrap.invokeWithArguments(args));
				return result;
			} catch (java.lang.Error cause) {
				throw cause;
			} catch (java.lang.Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError subclass; checks run in order,
		 * so a later match replaces the IncompatibleClassChangeError default, and an existing
		 * LinkageError cause is returned as is.
		 */
		static java.lang.LinkageError failure(
				java.lang.ReflectiveOperationException cause) {
			if (cause.getCause() instanceof java.lang.LinkageError)
				return (java.lang.LinkageError) cause.getCause();
			java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(
					cause.getMessage());
			if (cause instanceof java.lang.IllegalAccessException)
				error = new java.lang.IllegalAccessError(cause.getMessage());
			if (cause instanceof java.lang.NoSuchMethodException)
				error = new java.lang.NoSuchMethodError(cause.getMessage());
			if (cause instanceof java.lang.NoSuchFieldException)
				error = new java.lang.NoSuchFieldError(cause.getMessage());
			error.initCause((cause.getCause() == null) ? cause : cause
					.getCause());
			return error;
		}

		final Object value;
		final LinkageError error;

		/**
		 * The unchecked cast lets a checked throwable escape undeclared; the RuntimeException
		 * return type only lets callers write throw, since the method never returns.
		 */
		static <T extends Throwable> RuntimeException pass(
				java.lang.Throwable cause) throws T {
			throw (T) cause;
		}

		static {
			// Seven cells, one for each slot 0 to 6 used above.
			cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(
					7);
		}
	}
}
