/*
 * Exercises CacheRepository's five-minute and persistent tables. Five-minute entries must still
 * hit 300000 after their write time, miss one unit later, and be removed by that missed read,
 * while persistent entries never expire. Writes replace a key, a flag on a first-page write drops
 * pages saved against it, and the table drops its oldest rows past a limit. Each test resets the
 * singleton first, and reads go through the latch-based helper, so every assertion sees a finished
 * callback.
 */
package com.ximalaya.ting.android.clean.local;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheRepositoryTest {

    private CacheRepository cache;

    @Before
    public void freshDatabase() throws Exception {
        // the repository is a process-wide singleton; start each test on this test's own database
        java.lang.reflect.Field instance = CacheRepository.class.getDeclaredField("instance");
        // The static field is opened by reflection and set with a null target; the next
        // getInstance then builds a new repository for this test.
        instance.setAccessible(true);
        instance.set(null, null);
        cache = CacheRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The cached text, or null on a miss; reads run on the cache thread. */
    private String read(boolean fiveMinutes, String key, long now) throws Exception {
        // A one-slot array lets the anonymous callback hand the body back. onFailure leaves it
        // null, which the tests read as a miss.
        final String[] body = {null};
        final CountDownLatch done = new CountDownLatch(1);
        Callback callback = new Callback() {
            public void onFailure(Call call, IOException e) {
                done.countDown();
            }

            public void onResponse(Call call, Response response) throws IOException {
                body[0] = response.body().string();
                done.countDown();
            }
        };
        if (fiveMinutes) cache.getFiveMinutes(key, now, callback);
        else cache.getPersistent(key, now, callback);
        // Fails the test if neither callback runs within 10 seconds, rather than letting it hang.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return body[0];
    }

    @Test
    public void fiveMinuteEntriesExpireAndAreDropped() throws Exception {
        cache.putFiveMinutes("e", false, null, 1_000_000, "v".getBytes(), true);
        // Written at 1000000 and read at 1300000, 300000 later, the entry still hits; at 1300001
        // it misses.
        assertEquals("v", read(true, "e", 1_300_000));
        assertNull(read(true, "e", 1_300_001));
        // Even at its own write time the entry now misses, so the expired read above removed it
        // rather than only hiding it.
        assertNull(read(true, "e", 1_000_000));
        cache.putPersistent("p", false, null, 0, "kept".getBytes(), true);
        // A persistent entry written at time 0 is still read at Long.MAX_VALUE.
        assertEquals("kept", read(false, "p", Long.MAX_VALUE));
    }

    @Test
    public void writesReplaceTheKeyAndAFirstPageOverwriteDropsItsLaterPages() throws Exception {
        cache.putPersistent("page1", false, null, 1, "old".getBytes(), true);
        cache.putPersistent("page1", false, null, 2, "new".getBytes(), true);
        assertEquals("new", read(false, "page1", 3));
        cache.putPersistent("page2", false, "page1", 3, "second".getBytes(), true);
        // Rewriting page1 with false as the second argument leaves page2 in place, though page2
        // named page1 as its third argument. The same write with true, below, drops page2 but
        // keeps page1's new value.
        cache.putPersistent("page1", false, null, 4, "first".getBytes(), true);
        assertEquals("second", read(false, "page2", 5));
        cache.putPersistent("page1", true, null, 5, "first".getBytes(), true);
        assertNull(read(false, "page2", 6));
        assertEquals("first", read(false, "page1", 6));
    }

    @Test
    public void tableIsTrimmedOldestFirstPastItsRowLimit() throws Exception {
        for (int i = 0; i < 1027; i++) {
            cache.putFiveMinutes("k" + i, false, null, i, ("" + i).getBytes(), true);
        }
        // Rows were written at times 0 to 1026, and k0 and k1, the two oldest, are gone. Reading
        // at 1100 puts even k2, written at 2, only 1098 after its write and far inside the 300000
        // window, so these misses come from trimming and not from age.
        assertNull(read(true, "k0", 1100));
        assertNull(read(true, "k1", 1100));
        assertEquals("2", read(true, "k2", 1100));
        assertEquals("1026", read(true, "k1026", 1100));
    }
}
