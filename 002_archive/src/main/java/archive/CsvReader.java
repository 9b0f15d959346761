/*
 * Parses UTF-8 CSV text one record at a time from a shared BufferedReader: readRecords hands the
 * reader to parseRecords, which walks characters while tracking whether it is inside quotes, and
 * keeps reading lines until an open quote closes. Empty fields become null through normalize.
 * countLines reads the same reader, so calling it consumes lines that readRecords would otherwise
 * return.
 */
package archive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

public class CsvReader {
	private BufferedReader reader;
	private boolean trimValues;

	public CsvReader(InputStream stream) throws UnsupportedEncodingException {
		trimValues = false;
		reader = new BufferedReader(
				new InputStreamReader(stream, "UTF-8"));
	}

	public long countLines() throws IOException {
		long lines = 0;
		while (reader.readLine() != null)
			lines++;

		return lines;
	}

	/**
	 * Reads the next record, or returns null once the input is exhausted.
	 */
	public List readRecords() {
		try {
			return parseRecords(reader);
		}

		catch (Throwable t) {
			// rethrow unchanged, checked or not
			throw rethrow(t);
		}

	}

	/**
	 * Example: the line a,"b""c",,d yields [a, b"c, null, d]. A doubled quote inside quotes adds
	 * one quote, and a closing quote followed by a comma ends the field and sets skipNextComma so
	 * that comma is not counted twice. Lines joined inside an open quote are concatenated with no
	 * separator.
	 */
	private List parseRecords(BufferedReader reader) throws Exception {
		List r = new Vector();
		StringBuffer sb = new StringBuffer();
		String line;
		boolean inQuotes = false;
		boolean more = true;
		boolean skipNextComma = false;

		while (more) {
			line = reader.readLine();
			if (line == null) {
				return null;
			}

			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				char c2;
				Character cnext;

				if (c == ',') {
					if (inQuotes) {
						sb.append(c);
					}

					else {
						if (skipNextComma) {
							skipNextComma = false;
						} else {
							if (sb.length() == 0)
								r.add((String) null);

							else {
								r.add(normalize(sb.toString()));
								sb.setLength(0);
							}
						}
					}

				}

				else if (c == '"') {
					if (inQuotes) {
						// check whether it is an internal quote or terminal
						// quote
						cnext = charAtOrNull(line, i + 1);

						if (cnext == null) {
							// no more characters -- this is a terminal quote, for sure
							inQuotes = false;
							r.add(normalize(sb.toString()));
							sb.setLength(0);
						}

						else if (cnext != null) {
							c2 = cnext.charValue();

							if (c2 == '"') {
								sb.append('"');
								i++;
							}

							else if (c2 == ',') {
								inQuotes = false;
								if (sb.length() == 0)
									r.add((String) null);

								else {
									r.add(normalize(sb.toString()));
									sb.setLength(0);
								}

								skipNextComma = true;
							}

							else {
								// A closing quote followed by anything other than a quote or comma
								// is rejected, and readRecords rethrows this exception unchanged.
								throw new Exception(
										"Illegal character sequence: \"" + cnext);
							}
						}

					}

					else {
						inQuotes = true;
					}

				}

				else {
					sb.append(c);
				}

			}

			if (inQuotes)
				more = true;

			else
				more = false;
		}

		// at the end of the string...check if we flushed the buffer
		if (sb.length() > 0) {
			r.add(normalize(sb.toString()));
		}

		return r;
	}

	/**
	 * trimValues is only set false in the constructor, so here only an empty string is mapped to
	 * null.
	 */
	private String normalize(String string) {
		if (trimValues)
			string = string.trim();

		if (string.length() == 0)
			string = null;

		return string;
	}

	private Character charAtOrNull(String s, int i) {
		Character r;

		if (i >= s.length())
			r = null;

		else {
			r = new Character(s.charAt(i));
		}

		return r;
	}

	/**
	 * Casts the throwable to an inferred type parameter so checked exceptions escape without being
	 * declared or wrapped; it never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
