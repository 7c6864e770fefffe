/*
 * Checks that a string is an http or https URL. isValidUrl lowercases the input, strips the
 * scheme, splits off the host at the first '/', checks the host with isHostName and checks the
 * path against a character whitelist. isHostName accepts a dotted IPv4 address with each octet
 * 0..255, or a dotted name whose last label is not all digits, either one optionally followed by a
 * port.
 */
package unnamed;

public final class UrlValidator {
	private static boolean isAlpha(final char ch) {
		if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) return true;
		else
			return false;
	}

	private static boolean isDigit(final char ch) {
		if (ch >= '0' && ch <= '9') return true;
		else
			return false;
	}

	private static boolean isHostName(final String hostname) {
		if (hostname == null) return false;
		final char[] input = hostname.toCharArray();

		for (int i = 0; i < input.length; i++) {
			final char ch = input[i];
			// Characters above 128 pass unchecked, and ASCII is limited to letters, digits and . -
			// % _ :.
			if (!(ch > 128 || ch < 0 ? true : isAlpha(ch) || isDigit(ch) || ch == '.' || ch == '-' || ch == '%' || ch == '_' || ch == ':'))
				return false;
		}

		// check ipv4
		int valid = 1;
		// i1, i2 and i3 are the first three dots. Each segment before them must be all digits, and
		// a fourth dot rules out IPv4.
		int i1, i2, i3;
		if ((i1 = hostname.indexOf('.')) >= 0 && !hostname.endsWith(".")) {
			// a.b.c.d(:x)?
			for (int i = 0; i < i1; i++)
				if (!isDigit(input[i])) valid = 0;

			if (valid != 0) {
				if ((i2 = hostname.indexOf('.', i1 + 1)) > 0) {
					for (int i = i1 + 1; i < i2; i++)
						if (!isDigit(input[i])) valid = 0;
				} else {
					valid = 0;
				}
				if (valid != 0 && i2 > 0) {
					if ((i3 = hostname.indexOf('.', i2 + 1)) > 0) {
						for (int i = i2 + 1; i < i3; i++)
							if (!isDigit(input[i])) valid = 0;
					} else {
						valid = 0;
					}
					// i3 may still be -1 here, but then valid is already 0 and the lookup is
					// skipped.
					if (valid != 0 && hostname.indexOf('.', i3 + 1) == -1) {
						int i4;

						// A ':' after the third dot ends the last octet. Without one, the octet
						// runs to the end of the string.
						if ((i4 = hostname.indexOf(':', i3 + 1)) > 0) {
							for (int i = i3 + 1; i < i4; i++)
								if (!isDigit(input[i])) valid = 0;
						} else {
							// no port
							for (int i = i3 + 1; i < hostname.length(); i++)
								if (!isDigit(input[i])) valid = 0;
						}
						if (i4 < 0) i4 = hostname.length();

						if (valid != 0 && i1 > 0 && i2 > 0 && i3 > 0) {
							if (i1 <= 3 && i2 - (i1 + 1) <= 3 && i3 - (i2 + 1) <= 3 && i4 - (i3 + 1) <= 3
							    && i2 > i1 + 1 && i3 > i2 + 1 && i4 > i3 + 1) {
								// at most 3 digit for each part
								String part1 = hostname.substring(0, i1);
								String part2 = hostname.substring(i1 + 1, i2);
								String part3 = hostname.substring(i2 + 1, i3);

								String part4;
								if (i4 == 0) {
									part4 = hostname.substring(i3 + 1);
								} else {
									part4 = hostname.substring(i3 + 1, i4);
								}

								if (Integer.parseInt(part1) > 255
								    || Integer.parseInt(part2) > 255
								    || Integer.parseInt(part3) > 255
								    || Integer.parseInt(part4) > 255)
									valid = 0;
							} else {
								valid = 0;
							}
						}
					}
				}
			}

			if (valid == 0) {
				if ((i1 = hostname.lastIndexOf('.')) < 0) return false;

				// hostname(:portnum)?
				if ((i2 = hostname.indexOf(':')) > 0) {
					int portNum = 1;
					int count = 0;

					// *.*.com:port
					for (int i = i2 + 1; i < hostname.length(); i++, count++) {
						if (!isDigit(input[i])) {
							portNum = 0;
						}

						// port must not start with 0
						if (count == 0 && input[i] == '0') {
							portNum = 0;
						}
					}

					if (count > 5) portNum = 0;

					if (portNum == 0) return false;
					else {
						// top-level label must not be all digits
						for (int i = i1 + 1; i < i2; i++)
							if (!isDigit(input[i])) return true;
						return false;
					}

				} else {
					// *.*.com

					// top-level label must not be all digits
					for (int i = i1 + 1; i < hostname.length(); i++)
						if (!isDigit(input[i])) return true;
					return false;
				}
			}
		} else {
			// no dot, or a trailing dot
			return false;
		}
		return true;
	}

	/**
	 * Checks that s is an http or https URL with a valid host and allowed path characters.
	 */
	public static boolean isValidUrl(String s) {
		// Only URLs 9 to 1023 characters long are checked. The rest of the checks run on the
		// lowercased copy.
		if (s == null || s.length() >= 1024 || s.length() <= 8) return false;
		final String lcurl = s.toLowerCase();
		int i;

		boolean hasPrefix = false;
		if (lcurl.startsWith("http://")) {
			hasPrefix = true;
			s = lcurl.substring(7);
		} else if (lcurl.startsWith("https://")) {
			hasPrefix = true;
			s = lcurl.substring(8);
		}
		if (!hasPrefix || s.length() == 0) return false;

		
		// A '/' that is neither first nor last splits host from path. A single trailing '/' is
		// dropped, and a leading '/' reaches isHostName and fails its character check.
		if ((i = s.indexOf('/')) > 0 && i != s.length() - 1) {
			// [prefix]://url/relative/path
			final String hostname = s.substring(0, i);

			if (!isHostName(hostname)) return false;
			s = s.substring(i + 1);
			boolean valid = true;
			final char[] input;
			if (s != null) {
				input = s.toCharArray();
				for (int idx = 0; idx < input.length; idx++) {
					final char ch = input[idx];
					if (!(ch > 128 || ch < 0 ? true : isAlpha(ch) || isDigit(ch) || ch == '.' || ch == '-' || ch == '%' || ch == '_' || ch == '!' || ch == '~' || ch == '*' || ch == '\'' || ch == '(' || ch == ')' || ch == '=' || ch == '#' || ch == '?' || ch == '/' || ch == '$' || ch == ',' || ch == '+' || ch == ':' || ch == ';' || ch == '&' || ch == '\\' || ch == '@')) {
						valid = false;
						break;
					}
				}
			} else {
				valid = false;
			}
			if (!valid) return false;
		} else if (i > 0 && i == s.length() - 1) {
			// [prefix]://url/ -> [prefix]://url
			s = s.substring(0, s.length() - 1);
			if (!isHostName(s)) return false;
		} else {
			// [prefix]://url
			if (!isHostName(s)) return false;
		}
		return true;
	}
}
