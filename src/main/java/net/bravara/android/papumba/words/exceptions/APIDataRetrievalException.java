/*
 * Unchecked wrapper that carries the cause of a failed API data fetch.
 */
package net.bravara.android.papumba.words.exceptions;

public class APIDataRetrievalException extends RuntimeException {

	private static final long serialVersionUID = -3324435309370729966L;

	public APIDataRetrievalException(Throwable cause) {
		super(cause);
	}
}
