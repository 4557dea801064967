/*
 * Parses a JSON array into an ArrayList of the class given at construction, by handing that
 * collection type to ResponseParser.parse.
 */
package net.bravara.android.papumba.words.launchers.callbacks.loaders.strategies.api.response;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;

public class ModelListResponseParser<D> extends ResponseParser<ArrayList<D>> {
    private Class<D> clazz;

    public ModelListResponseParser(Class<D> clazz) {
        this.clazz = clazz;
    }

    @Override
    protected JavaType getJavaType() {
        return TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, clazz);
    }
}
