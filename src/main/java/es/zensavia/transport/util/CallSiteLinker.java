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

	public static String resolve(final String resource, String message) {
		String[] tokens = (String[]) resolveCall(resource, f$DailyRollingFileAppender.b(""));
		String name = tokens[0];
		int arguments = parseIndex(tokens[1]);
		LOG.debug(f$DailyRollingFileAppender.b(""), new Object[] { name, boxIndex(arguments), message });
		boolean flag = f.a;
		String resolved = formatMessage(name, arguments, message);
		LOG.debug(f$DailyRollingFileAppender.b(""), resolved);
		return resolved;
	}

	// Decodes the encoded member descriptor in s using the key in n and links it as a constant call site.
	private static Object bootstrap(Object l, Object n, Object t, Object s) {
		try {
			final char[] c = n instanceof char[] ? (char[]) n : ((String) n).toCharArray();
			int[] k = new int[4];
			k[0] = c[1] << 16 | c[0];
			k[1] = c[3] << 16 | c[2];
			k[2] = c[5] << 16 | c[4];
			k[3] = c[7] << 16 | c[6];
			char[] a = s instanceof char[] ? (char[]) s : ((String) s).toCharArray();
			final int length = a.length;
			int a0 = 0;
			int a1 = 0;
			int a2 = 0;
			int a3 = 0;
			int r;
			for (int i = 0; i < length; i++) {
				if (i % 8 == 0) {
					for (r = 0; r <= 47; r++) {
						a1 += a0 + (a0 << 6 ^ a0 >> 8) + (k[(r % 4)] + r);
						a0 += a1 + (a1 << 6 ^ a1 >> 8) + (k[(r % 4)] + r);
						a3 += a2 + (a2 << 6 ^ a2 >> 8) + (k[(r % 4)] + r);
						a2 += a3 + (a3 << 6 ^ a3 >> 8) + (k[(r % 4)] + r);
					}
				}
				switch (i % 8) {
				case 0:
					a[i] ^= (char) (a0 >> 16);
					break;
				case 1:
					a[i] ^= (char) a1;
					break;
				case 2:
					a[i] ^= (char) (a2 >> 16);
					break;
				case 3:
					a[i] ^= (char) a3;
					break;
				case 4:
					a[i] ^= (char) (a0 >> 16);
					break;
				case 5:
					a[i] ^= (char) a1;
					break;
				case 6:
					a[i] ^= (char) (a2 >> 16);
					break;
				case 7:
					a[i] ^= (char) a3;
					break;
				}
			}

			String className = new String(a, 2, a[1]);
			Class<?> g = Class.forName(className);

			final MethodHandle handle;
			switch (a[0]) {
			case 0xb8:
				handle = ((MethodHandles.Lookup) l).findStatic(g,
						new String(a, a[1] + 3, a[a[1] + 2]), MethodType
								.fromMethodDescriptorString(
										new String(a,
												a[1] + a[a[1] + 2] + 3,
												a.length - (a[1] + a[a[1] + 2] + 3)),
										CallSiteLinker.class.getClassLoader()));
				break;
			default:
				handle = ((MethodHandles.Lookup) l).findVirtual(g,
						new String(a, a[1] + 3, a[a[1] + 2]), MethodType
								.fromMethodDescriptorString(
										new String(a,
												a[1] + a[a[1] + 2] + 3,
												a.length - (a[1] + a[a[1] + 2] + 3)),
										CallSiteLinker.class.getClassLoader()));
				break;
			}

			MethodHandle f = handle.asType((MethodType) t);

			return new ConstantCallSite(f);

		} catch (final Exception ex) {
			throw new BootstrapMethodError();
		}
	}

	private static Object resolveCall(Object arg0, Object description) {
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
		try {
			return (Object) ((CallSite) linked.get()).getTarget()
					.invokeExact(arg0, description);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
						CallSiteLinker.class, "bootstrap", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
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

	private static String formatMessage(Object arg0, int arg1, Object arg2) {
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
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0,
					arg1, arg2);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}
	
	private static MethodType formatType() {
		return MethodType.methodType(String.class, Object.class, int.class,
				Object.class);
	}

	private static final class Linkage {

		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
				5);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError e) {
			cells.compareAndSet(index, null, new Linkage(value, e));
			return cells.get(index);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arg) {
			try {
				Object site = bootstrap.invokeWithArguments(arg);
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

		static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
			throw (T) x;
		}

	};

}
