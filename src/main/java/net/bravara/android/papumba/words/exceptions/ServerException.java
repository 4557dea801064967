/*
 * Unchecked error whose message embeds the server's HTTP status line; a non-null StatusLine is
 * required because toString() is called on it.
 */
package net.bravara.android.papumba.words.exceptions;

import org.apache.http.StatusLine;

public class ServerException extends RuntimeException {

	private static final long serialVersionUID = -2219438496670977937L;

	public ServerException(StatusLine responseStatus) {
		super("Server returned:" + responseStatus.toString());
	}
}
