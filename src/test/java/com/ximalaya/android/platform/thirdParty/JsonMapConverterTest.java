package com.ximalaya.android.platform.thirdParty;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JsonMapConverterTest {

    /** Strings, numbers, booleans and nulls, in objects and arrays nested both ways, each way. */
    @Test
    public void convertsNestedObjectsAndArraysBothWays() throws Exception {
        String json = "{\"s\":\"a\",\"i\":3,\"d\":2.5,\"b\":true,\"n\":null,"
                + "\"o\":{\"list\":[1,[\"x\"],{\"k\":false}]},\"a\":[{\"m\":{}},[]]}";
        JavaOnlyMap map = (JavaOnlyMap) JsonMapConverter.convertJsonToMap(new JSONObject(json));
        HashMap<String, Object> inner = new HashMap<>();
        inner.put("k", false);
        HashMap<String, Object> list = new HashMap<>();
        list.put("list", Arrays.asList(1, Arrays.asList("x"), inner));
        assertEquals(list, map.getMap("o").toHashMap());
        assertEquals(2.5, map.getDouble("d"), 0);
        assertEquals(3, map.getInt("i"));
        assertEquals(true, map.isNull("n") && map.getBoolean("b") && map.getString("s").equals("a"));
        JSONObject back = JsonMapConverter.convertMapToJson(map);
        assertEquals(JSONObject.NULL, back.get("n"));
        assertEquals(map.toHashMap(), ((JavaOnlyMap) JsonMapConverter.convertJsonToMap(back)).toHashMap());
        JavaOnlyArray array = (JavaOnlyArray) JsonMapConverter.convertJsonToArray(new JSONArray("[null,1.5,[{\"z\":[true]}]]"));
        assertEquals(Arrays.asList(null, 1.5, Arrays.asList(new HashMap<>(java.util.Collections.singletonMap("z", Arrays.asList(true))))), array.toArrayList());
    }
}
