/*
 * Supplies a fixed API base URL, given at construction, to the query-string building in
 * RequestBuilder.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.request;

public class ModelRequestBuilder extends RequestBuilder {
    private String apiUrl;

    public ModelRequestBuilder(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    @Override
    public String getApiUrl() {
        return apiUrl;
    }
}
