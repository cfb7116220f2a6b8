/*
 * Gson factory that lets Long fields accept numbers written as JSON strings. Every other type is
 * left to Gson's normal adapters.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ConfigDataAdapterFactory implements TypeAdapterFactory {

    /**
     * Returns null for any type other than Long, so Gson falls through to its next factory.
     * getDelegateAdapter skips this factory, which keeps the wrapper from wrapping itself.
     */
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() == Long.class) {
            @SuppressWarnings("unchecked")
            // we use a runtime check to make sure the 'T's equal
            TypeAdapter<T> delegate = (TypeAdapter<T>) gson.getDelegateAdapter(this, (TypeToken<Long>) type);
            @SuppressWarnings("unchecked")
            // again, we use a runtime check to make sure the 'T's equal
            TypeAdapter<T> result = (TypeAdapter<T>) new LongAdapter((TypeAdapter<Long>) delegate);
            return result;
        }
        return null;
    }

    public class LongAdapter extends TypeAdapter<Long> {

        public LongAdapter(TypeAdapter<Long> defaultAdapter) {
            this.defaultAdapter = defaultAdapter;
        }

        protected TypeAdapter<Long> defaultAdapter;

        @Override
        public void write(JsonWriter out, Long value) throws IOException {
            this.defaultAdapter.write(out, value);
        }

        @Override
        public Long read(JsonReader in) throws IOException {
            // A string token is parsed as a decimal long: "42" gives 42L and "" gives null, and a
            // non-numeric string throws NumberFormatException. Numbers and JSON null go to the
            // default adapter.
            if (in.peek() == JsonToken.STRING) {
                String value = in.nextString();
                if (value.isEmpty()) {
                    return null;
                }
                return Long.parseLong(value);
            }
            return this.defaultAdapter.read(in);
        }
    }
}
