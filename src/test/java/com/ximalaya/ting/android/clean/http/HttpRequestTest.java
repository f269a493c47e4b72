package com.ximalaya.ting.android.clean.http;

import static org.junit.Assert.*;

import android.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ximalaya.android.platform.network.config.HttpConfig;
import com.ximalaya.standin.AppApiServer;
import com.ximalaya.standin.StandInServer;
import com.ximalaya.ting.android.clean.UseCase;
import com.ximalaya.ting.android.clean.params.ParamsProvider;
import com.ximalaya.ting.android.clean.remote.ClientConfig;
import com.ximalaya.ting.android.clean.remote.RequestHelper;
import com.ximalaya.ting.android.net.ProcessPriority;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The request layer as HttpRequesterImpl sets it up from a HttpConfig, against the app API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private static final String BASE = "http://" + AppApiServer.HOST;
    private final List<Integer> codes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.route(AppApiServer.HOST, new AppApiServer());
        HttpConfig config = new HttpConfig.Builder(RuntimeEnvironment.getApplication())
                .setBaseUrl(BASE).setCallback(new ParamsProvider() {
                    public List<Pair<String, String>> buildParams(UseCase.RequestValues request) {
                        return Arrays.asList(new Pair<>("common", "1"), new Pair<>("device", "x"));
                    }

                    public Map<String, String> buildHeaders() {
                        return null;
                    }
                }).setSdkConfig((code, url, record) -> codes.add(code)).build();
        // what HttpRequesterImpl.configureRemote does (it waits for issue 10's DNS classes)
        ClientConfig.setContext(config.context);
        ClientConfig.setParamsProvider(config.callback);
        ClientConfig.setBaseUrl(config.baseUrl);
        ClientConfig.setFilter(config.sdkConfig);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Runs one request and waits (bounded) for the first answer on the main looper. */
    private static Object await(java.util.function.Consumer<RequestHelper.ResultListener> call) throws Exception {
        final Object[] result = new Object[1];
        call.accept(new RequestHelper.ResultListener() {
            public void onSuccess(BaseRequest.ResponseData data) {
                result[0] = data;
            }

            public void onError(Exception e) {
                result[0] = e;
            }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no answer", result[0]);
        return result[0];
    }

    private static JsonObject json(Object data) {
        return JsonParser.parseString(((BaseRequest.ResponseData) data).getBodyString()).getAsJsonObject();
    }

    @Test
    public void getSendsCommonParamsOnlyWhenPreparing() throws Exception {
        JsonObject with = json(await(l -> new RequestHelper().requestGet(BASE + "/g1", null, ProcessPriority.DISABLED, null, l)));
        assertEquals("GET", with.get("method").getAsString());
        assertEquals("1", with.getAsJsonObject("query").get("common").getAsString());
        JsonObject without = json(await(l -> new RequestHelper(false).requestGet(BASE + "/g1?a=b", null, ProcessPriority.DISABLED, null, l)));
        assertEquals("{\"a\":\"b\"}", without.get("query").toString());
    }

    @Test
    public void postsFormsAndStrings() throws Exception {
        Map<String, Object> form = new HashMap<>();
        form.put("k", "v");
        JsonObject f = json(await(l -> new RequestHelper().requestPost(BASE + "/p", form, null, ProcessPriority.DISABLED, null, l)));
        assertEquals("POST", f.get("method").getAsString());
        assertEquals("v", f.getAsJsonObject("form").get("k").getAsString());
        assertEquals("x", f.getAsJsonObject("form").get("device").getAsString());
        JsonObject body = json(await(l -> new RequestHelper().requestForm(BASE + "/s", " {\"a\":2} ", null, ProcessPriority.DISABLED, null, l)));
        JsonObject sent = JsonParser.parseString(body.get("body").getAsString()).getAsJsonObject();
        assertEquals("1", sent.get("common").getAsString());
        assertTrue(body.get("contentType").getAsString().startsWith("application/json"));
        JsonObject text = json(await(l -> new RequestHelper().requestForm(BASE + "/s", "plain", null, ProcessPriority.DISABLED, null, l)));
        assertTrue(text.get("contentType").getAsString().startsWith("text/plain"));
        JsonObject raw = json(await(l -> new RequestHelper(false).requestForm(BASE + "/s", " {\"a\":2} ", null, ProcessPriority.DISABLED, null, l)));
        assertEquals(" {\"a\":2} ", raw.get("body").getAsString());
    }

    @Test
    public void normalModeAnswersRepeatsFromTheFiveMinuteCacheButOnlyFor200() throws Exception {
        BaseRequest.ResponseData first = (BaseRequest.ResponseData) await(l -> new RequestHelper().requestGet(BASE + "/c", null, ProcessPriority.NORMAL, null, l));
        assertFalse(first.isFromCache());
        Thread.sleep(200); // the store is queued on the cache thread
        BaseRequest.ResponseData second = (BaseRequest.ResponseData) await(l -> new RequestHelper().requestGet(BASE + "/c", null, ProcessPriority.NORMAL, null, l));
        assertTrue(second.isFromCache());
        assertEquals(first.getBodyString(), second.getBodyString());
        for (int i = 0; i < 2; i++) {
            BaseRequest.ResponseData failed = (BaseRequest.ResponseData) await(l -> new RequestHelper().requestGet(BASE + "/c?status=500", null, ProcessPriority.NORMAL, null, l));
            assertFalse(failed.isFromCache());
            assertEquals(500, failed.getCode());
            Thread.sleep(200);
        }
    }

    @Test
    public void cookiesSetByTheServerGoBack() throws Exception {
        await(l -> new RequestHelper().requestGet(BASE + "/login", null, ProcessPriority.DISABLED, null, l));
        String cookie = json(await(l -> new RequestHelper().requestGet(BASE + "/next", null, ProcessPriority.DISABLED, null, l))).get("cookie").getAsString();
        assertTrue(cookie, cookie.contains("last_method=GET"));
        assertTrue(cookie, cookie.contains("last_path=_login"));
    }

    @Test
    public void filterSeesCodesAnd604OnTransportFailure() throws Exception {
        await(l -> new RequestHelper().requestGet(BASE + "/f?status=404", null, ProcessPriority.DISABLED, null, l));
        assertEquals(Arrays.asList(404), codes);
        Object error = await(l -> new RequestHelper().requestGet("http://localhost:1/down", null, ProcessPriority.DISABLED, null, l));
        assertTrue(error instanceof java.io.IOException);
        assertEquals(Arrays.asList(404, 604), codes);
    }

    @Test
    public void commonParamsJoinTheUrlWithQuestionMarkOrAmpersand() {
        String[][] cases = {{"http://h/p", "http://h/p?common=1&device=x"}, {"http://h/p?a=1", "http://h/p?a=1&common=1&device=x"},
                {"http://h/p?", "http://h/p?common=1&device=x"}};
        for (String[] c : cases) {
            GetRequest.UrlRequest request = new GetRequest.UrlRequest(c[0], null);
            request.prepare();
            assertEquals(c[1], request.getUrl());
        }
        Pair<String, Map<String, String>> pair = new Pair<>("url", Collections.singletonMap("k", "v"));
        assertEquals("http://h/p?k=v", BaseRequest.RequestSpec.appendParams("http://h/p", pair));
        assertEquals("http://h/p?a=1&k=v", BaseRequest.RequestSpec.appendParams("http://h/p?a=1", pair));
        assertEquals("http://h/p?k=v", BaseRequest.RequestSpec.appendParams("http://h/p?", pair));
    }
}
