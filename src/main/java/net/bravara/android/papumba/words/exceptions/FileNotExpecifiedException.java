/*
 * Unchecked error with a fixed message, raised when a file parameter is absent.
 */
package net.bravara.android.papumba.words.exceptions;

public class FileNotExpecifiedException extends RuntimeException {

	private static final long serialVersionUID = -2219438496670977937L;

	public FileNotExpecifiedException() {
		super("File param is missing");
	}
}
