package ai.soltadex.client.agent;

public final class Quotes {
	/**
	 * Unquotes a string that's either quoted and/or has escaped characters in it.
	 * In case all single quotes and escapes are used up, another unquotes call is done
	 * on the rest of the string and so on until the end of the string is reached.
	 * 
	 * <p>Because of this, you can chain this into other strings for example: {@code "\'Moi\'"+"Vus"} will
	 * result in {@code Moi}+{@code Vus}={@code MoiVus}.</p>
	 * 
	 * <p>Note that arbitrary unquoted text or single quotes directly preceded without an escape character by a double
	 * quote are not allowed and will likely lead to unexpected results.</p>
	 * 
	 * @param quoted The property to unquote.
	 * @return The unquoted property, null if the property was already null.
	 */
	public static String unquote(String quoted) {
		final String unquoted;
		if (quoted == null) {
			unquoted = null;
		} else if (quoted.startsWith("'")) {
			unquoted = unquoteSingle(quoted);
		} else if (quoted.startsWith("\"")) {
			unquoted = unquoteDouble(quoted);
		} else {
			unquoted = unquoteEscaped(quoted);
		}
		return unquoted;
	}
	
	private static String unquoteSingle(String quoted) {
		if (!quoted.startsWith("'")) {
			throw new IllegalStateException("Not a single quote!");
		}

		// Text inside single quotes is taken literally, backslashes included, up to the next
		// single quote. The rest is unquoted again.
		int i = 1;
		while (i < quoted.length()) {
			if (quoted.charAt(i) == '\'') {
				break;
			}
			i++;
		}
		String first = quoted.substring(1, i);
		// A closing quote at the very end, or none at all, leaves nothing more to unquote.
		String second = i >= quoted.length() - 1 ?
			"" :
			unquote(quoted.substring(i + 1));
		
		return first + second;
	}
	
	private static String unquoteDouble(String property) {
		if (property == null) {
			return null;
		}
		StringBuilder unquoted = new StringBuilder();
		char c;
		// The opening double quote hits the '"' branch at index 0 and is dropped. Escapes stay
		// active, so a double-quoted a\tb gives a, tab, b.
		for (int i = 0; i < property.length(); i++) {
			c = property.charAt(i);
			
			// A backslash at the very end has nothing to escape and stands for itself.
			if (c == '\\' && i < property.length() - 1) {
				c = unescape(property.charAt(++i));
			} else if (c == '\'') {
				return unquoted + unquote(property.substring(i));
			} else if (c == '"') {
				String first = unquoted.toString();
				String second = i == property.length() - 1 ? 
					"" : 
					unquote(property.substring(i + 1));
				return first + second;
			}
			
			unquoted.append(c);
		}
		
		return unquoted.toString();
	}
	
	private static String unquoteEscaped(String quoted) {
		if (quoted == null) {
			return null;
		}
		StringBuilder unquoted = new StringBuilder();
		char c;
		for (int i = 0; i < quoted.length(); i++) {
			c = quoted.charAt(i);
			
			// An escaped quote is appended as a plain character and does not open a quoted run.
			if (c == '\\' && i < quoted.length() - 1) {
				c = unescape(quoted.charAt(++i));
			} else if (c == '\'' || c == '"') {
				return unquoted + unquote(quoted.substring(i));
			}
			
			unquoted.append(c);
		}
		
		return unquoted.toString();
	}
	
	private static char unescape(char c) {
		return switch (c) {
			case 'f' -> '\f';
			case 'n' -> '\n';
			case 'r' -> '\r';
			case 't' -> '\t';
			// Only f, n, r and t are translated. Any other escaped character, such as a backslash
			// or a quote, stands for itself.
			default -> c;
		};
	}
	
	private Quotes() {}
}
