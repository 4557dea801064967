/*
 * Parses JSON into a single object of the class given at construction, by giving ResponseParser a
 * Jackson type built from that class.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

public class ModelResponseParser<D> extends ResponseParser<D> {
    private Class<D> clazz;

    public ModelResponseParser(Class<D> clazz) {
        this.clazz = clazz;
    }

    @Override
    protected JavaType getJavaType() {
        return TypeFactory.defaultInstance().constructType(clazz);
    }
}
