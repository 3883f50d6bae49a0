/* Tests CacheManager's time to live, on which login sessions (UserLoginCache) expire. */
package com.pelvovex.service.watchDogs.common.entity;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * Keys carry a t1- prefix and differ per test, and each test removes what it still holds, so the
 * tests do not see each other's entries in the statically accessed cache.
 */
class CacheManagerTest {

    @Test
    void entryLivesUntilItsTtlAndCanBeRemoved() throws InterruptedException {
        CacheManager.set("t1-short", "user", 300L);
        CacheManager.set("t1-long", "user", 60_000L);
        assertThat(CacheManager.get("t1-short")).isEqualTo("user");
        // A sleep of 400 ms passes the 300 ms TTL by 100 ms but is far below 60 000 ms, so only
        // the short entry should be gone.
        Thread.sleep(400L);
        assertThat(CacheManager.get("t1-short")).isNull();
        assertThat(CacheManager.get("t1-long")).isEqualTo("user");
        CacheManager.remove("t1-long");
        assertThat(CacheManager.get("t1-long")).isNull();
    }

    @Test
    void setAgainRenewsTheTtl() throws InterruptedException {
        // UserLoginCache re-adds a session on every read to extend it
        CacheManager.set("t1-renew", "user", 500L);
        Thread.sleep(300L);
        CacheManager.set("t1-renew", "user", 500L);
        // About 600 ms have passed since the first set, more than its 500 ms TTL, so the value can
        // only remain if the second set restarted the clock.
        Thread.sleep(300L);
        assertThat(CacheManager.get("t1-renew")).isEqualTo("user");
        CacheManager.remove("t1-renew");
    }
}
