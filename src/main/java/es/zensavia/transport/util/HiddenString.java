// Stand-in for the hidden-string decoders of this package: the strings stay hidden.
// It hands its argument back unchanged; it decodes nothing.
package es.zensavia.transport.util;

/**
 * Package-private, so only classes in this package can call decode.
 */
final class HiddenString {

	static String decode(String text) {
		return text;
	}
}
