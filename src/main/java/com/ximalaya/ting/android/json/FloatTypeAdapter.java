/*
 * Gson adapter that reads a JSON number or numeric string as a Float and writes any Number
 * unchanged. JSON null reads as null, an empty string reads as 0, and text that does not parse
 * raises JsonSyntaxException.
 */
package com.ximalaya.ting.android.json;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class FloatTypeAdapter extends TypeAdapter
{
    @Override
    public Object read(JsonReader in) throws IOException {
        return readNumber(in);
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        // value must be a Number; any other type fails the cast.
        writeNumber(out, (Number) value);
    }

    public void writeNumber(JsonWriter out, Number value) throws IOException {
        out.value(value);
    }

    public Number readNumber(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        } else {
            try {
                // nextString accepts both quoted strings and bare numbers, so "1.5" and 1.5 both
                // reach parseFloat.
                String text = in.nextString();
                // an empty string is read as zero
                if("".equals(text)){
                    return Float.parseFloat("0");
                }else{
                    return Float.parseFloat(text);
                }
            } catch (NumberFormatException e) {
                // Parse failures such as "abc" are rethrown as Gson's own exception type.
                throw new JsonSyntaxException(e);
            }
        }
    }
}
