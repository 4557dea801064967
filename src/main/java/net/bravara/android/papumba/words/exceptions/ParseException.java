/*
 * Unchecked wrapper that carries a parsing failure's exception as its cause.
 */
package net.bravara.android.papumba.words.exceptions;

public class ParseException extends RuntimeException {

	private static final long serialVersionUID = -2634156985320572354L;

	public ParseException(Exception cause) {
		super(cause);
	}
}
