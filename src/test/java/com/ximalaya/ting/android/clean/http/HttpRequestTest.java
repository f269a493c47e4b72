/*
 * Checks how query parameters are joined onto a URL: a URL with no query gets "?", one that
 * already has a query gets "&", and one ending in a bare "?" gets no second separator. Both the
 * provider's common params, as read back after GetRequest.UrlRequest.prepare(), and
 * BaseRequest.RequestSpec.appendParams are expected to follow this.
 */
package com.ximalaya.ting.android.clean.http;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.ximalaya.ting.android.clean.remote.ClientConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL param rules the http module's GETs rest on (the jobs are in HttpModuleTest). */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Test
    public void commonParamsJoinTheUrlWithQuestionMarkOrAmpersand() {
        ClientConfig.setContext(org.robolectric.RuntimeEnvironment.getApplication());
        // The provider returns the same two pairs for every request and in this order, so each
        // expected URL ends in common=1&device=x; its null headers play no part in these URL
        // checks.
        ClientConfig.setParamsProvider(new com.ximalaya.ting.android.clean.params.ParamsProvider() {
            public java.util.List<Pair<String, String>> buildParams(com.ximalaya.ting.android.clean.UseCase.RequestValues request) {
                return Arrays.asList(new Pair<>("common", "1"), new Pair<>("device", "x"));
            }

            public Map<String, String> buildHeaders() {
                return null;
            }
        });
        String[][] cases = {{"http://h/p", "http://h/p?common=1&device=x"}, {"http://h/p?a=1", "http://h/p?a=1&common=1&device=x"},
                {"http://h/p?", "http://h/p?common=1&device=x"}};
        for (String[] c : cases) {
            GetRequest.UrlRequest request = new GetRequest.UrlRequest(c[0], null);
            request.prepare();
            assertEquals(c[1], request.getUrl());
        }
        // Only the map in the pair's second slot shows up in the expected URLs; the string in its
        // first slot does not.
        Pair<String, Map<String, String>> pair = new Pair<>("url", Collections.singletonMap("k", "v"));
        assertEquals("http://h/p?k=v", BaseRequest.RequestSpec.appendParams("http://h/p", pair));
        assertEquals("http://h/p?a=1&k=v", BaseRequest.RequestSpec.appendParams("http://h/p?a=1", pair));
        assertEquals("http://h/p?k=v", BaseRequest.RequestSpec.appendParams("http://h/p?", pair));
    }
}
