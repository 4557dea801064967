// Stand-in for the in-app billing helper's result (Google Play billing is not available here).
package net.bravara.android.papumba.words.util.billing;

/**
 * A billing answer: response 0 is success; MainActivity also tells apart 7 (already owned) and
 * -1005 (user cancelled).
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
