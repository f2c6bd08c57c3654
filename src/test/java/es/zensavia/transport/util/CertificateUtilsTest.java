/*
 * Checks that CertificateUtils.selectCurrent and filterBySubject throw IllegalStateException for
 * null, empty or length-mismatched alias and certificate arrays, and that aliases whose
 * certificate slot is null are skipped. Each refusal test runs both methods through the shared
 * Selection adapter.
 */
package es.zensavia.transport.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;

import org.junit.Test;

public class CertificateUtilsTest {

	/**
	 * Lets both methods, despite differing return types, be called through one void shape; their
	 * results are discarded.
	 */
	private interface Selection {
		void run(String[] alias, X509Certificate[] certificate);
	}

	private static final Selection[] BOTH = { CertificateUtils::selectCurrent, CertificateUtils::filterBySubject };

	private static void assertRejected(Selection selection, String[] alias, X509Certificate[] certificate) {
		try {
			selection.run(alias, certificate);
			// Reached only when run returned without throwing.
			fail("expected IllegalStateException");
		} catch (IllegalStateException expected) {
			// the arguments were refused before any certificate was read
		}
	}

	@Test
	public void refusesMissingAliases() {
		for (Selection selection : BOTH) {
			assertRejected(selection, null, new X509Certificate[0]);
			assertRejected(selection, new String[0], new X509Certificate[0]);
		}
	}

	@Test
	public void refusesArraysOfDifferentLengths() {
		for (Selection selection : BOTH) {
			assertRejected(selection, new String[] { "one", "two" }, new X509Certificate[1]);
		}
	}

	@Test
	public void skipsAliasesWithoutCertificate() {
		String[] alias = { "one", "two" };
		// Both slots hold null, so neither alias has a certificate.
		X509Certificate[] certificate = new X509Certificate[2];

		assertNull(CertificateUtils.selectCurrent(alias, certificate));
		assertArrayEquals(new String[0], CertificateUtils.filterBySubject(alias, certificate));
	}
}
