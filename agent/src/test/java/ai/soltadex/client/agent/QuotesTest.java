/*
 * Checks that Quotes.unquote passes null through, reads backslash escapes outside single quotes,
 * keeps them literal inside, and joins adjacent quoted pieces into one value.
 */
package ai.soltadex.client.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class QuotesTest {
	@Test
	void unquotes() {
		assertNull(Quotes.unquote(null));
		assertEquals("a\tb", Quotes.unquote("a\\tb"));
		assertEquals("a\\tb", Quotes.unquote("'a\\tb'"));
		assertEquals("a\nb\"c", Quotes.unquote("\"a\\nb\\\"c\""));
		assertEquals("MoiVus", Quotes.unquote("'Moi'\"Vus\""));
		assertEquals("x y\fz", Quotes.unquote("x' y'\"\\f\"z"));
		// Empty quotes give empty text, not null.
		assertEquals("", Quotes.unquote("''"));
	}
}
