/* Tests PageResult.getPageInfo: in-memory paging of the lists the REST answers return. */
package com.pelvovex.service.watchDogs.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PageResultTest {

    private final List<Integer> all = Arrays.asList(1, 2, 3, 4, 5, 6, 7);

    @Test
    void cutsTheRequestedPageAndCountsPages() {
        // Page 2 of size 3 starts at offset (2-1)*3 = 3, giving 4, 5 and 6. There are ceil(7/3) =
        // 3 pages.
        PageResult<Integer> page = PageResult.getPageInfo(2, 3, all);
        assertThat(page.getList()).containsExactly(4, 5, 6);
        assertThat(page.getTotal()).isEqualTo(7L);
        assertThat(page.getPages()).isEqualTo(3);
        // The last page holds only the one element left over.
        assertThat(PageResult.getPageInfo(3, 3, all).getList()).containsExactly(7);
    }

    @Test
    void outOfRangePagesAndSizesAreBounded() {
        // Page 4 would start at offset 9, past the 7 elements, so the list is empty while the
        // total still reports 7.
        PageResult<Integer> beyond = PageResult.getPageInfo(4, 3, all);
        assertThat(beyond.getList()).isEmpty();
        assertThat(beyond.getTotal()).isEqualTo(7L);
        // Page 0 is treated as page 1.
        assertThat(PageResult.getPageInfo(0, 3, all).getList()).containsExactly(1, 2, 3);
        // A size of 0 returns the whole list as a single page.
        PageResult<Integer> whole = PageResult.getPageInfo(1, 0, all);
        assertThat(whole.getList()).isEqualTo(all);
        assertThat(whole.getPages()).isEqualTo(1);
    }
}
