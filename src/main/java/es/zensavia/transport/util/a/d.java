// Stand-in for the hidden-string decoder that this class stood for: the strings stay hidden.
// It hands its argument back unchanged; it decodes nothing.
package es.zensavia.transport.util.a;

final class d {

	static String l(String text) {
		return text;
	}
}
