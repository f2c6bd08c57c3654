package es.zensavia.transport.util;

final class f {

	static boolean a;
}
