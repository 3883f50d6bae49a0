/* Tests VersionUtils as InitVersionConfig uses it to pick the upgrade scripts to run. */
package com.pelvovex.service.watchDogs.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void getNewComparesSegmentsAsNumbers() {
        // Compared as text, "1.9.3" would rank higher. Compared segment by segment as numbers, 9 <
        // 10, so 1.10.0 wins.
        assertThat(VersionUtils.getNew("1.9.3", "1.10.0")).isEqualTo("1.10.0");
        assertThat(VersionUtils.getNew("2.0.0", "1.10.0")).isEqualTo("2.0.0");
        // When both versions are equal, that version is returned.
        assertThat(VersionUtils.getNew("1.2.0", "1.2.0")).isEqualTo("1.2.0");
    }

    @Test
    void getCompareKeepsVersionsBetweenOldAndNewInAscendingOrder() {
        // Both bounds are excluded, and 1.11.0 and 0.9.0 fall outside them. What remains is sorted
        // numerically, so 1.2.5 comes before 1.9.1.
        assertThat(VersionUtils.getCompare("1.10.0", "1.0.0",
                Arrays.asList("1.10.0", "1.9.1", "1.0.0", "1.11.0", "1.2.5", "0.9.0")))
                .containsExactly("1.2.5", "1.9.1");
    }
}
