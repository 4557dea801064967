/*
 * Unchecked error whose message ends with the id of a loader that was already destroyed.
 */
package net.bravara.android.papumba.words.exceptions;

public class LoaderDestroyedException extends RuntimeException {

	private static final long serialVersionUID = -2219438496670977937L;

	public LoaderDestroyedException(int loaderId) {
		super("Loader already destroyed " + loaderId);
	}
}
