/*
 * Gson adapter that reads a JSON number or numeric string as an Integer and writes any Number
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

public class IntegerTypeAdapter extends TypeAdapter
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
                // nextString accepts both "12" and 12, but "1.5" or a value outside the int range
                // makes parseInt throw.
                String text = in.nextString();
                // an empty string is read as zero
                if("".equals(text)){
                    return Integer.parseInt("0");
                }else{
                    return Integer.parseInt(text);
                }
            } catch (NumberFormatException e) {
                // The NumberFormatException is rethrown as Gson's own exception type.
                throw new JsonSyntaxException(e);
            }
        }
    }
}
