/*
 * Gson adapter between JSON and Double. Writing emits JSON null for null and a number otherwise.
 * Reading keeps a JSON null token as null, but turns blank text or the text "null" into 0.0.
 */
package com.dorleno.adapter;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads doubles leniently: empty strings and the text "null" become 0.0.
 */
public class DoubleTypeAdapter extends TypeAdapter<Double> {
    @Override
    public void write(JsonWriter out, Double value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Double read(JsonReader in) throws IOException {
        Double result;
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            result = null;
        } else {
            try {
                // nextString also accepts a bare JSON number and returns its text, so 12.5 and
                // "12.5" both parse. Trimming lets " NULL " match the check below.
                String str = in.nextString().trim();
                if ("".equals(str) || "null".equalsIgnoreCase(str)) {
                    result = Double.valueOf(0);
                } else {
                    result = Double.parseDouble(str);
                }
            } catch (NumberFormatException e) {
                // Unparseable text such as "abc" surfaces as a Gson syntax error instead of a
                // NumberFormatException.
                throw new JsonSyntaxException(e);
            }
        }
        return result;
    }
}
