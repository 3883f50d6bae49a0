/*
 * One page of a list as the REST answers return it: the rows of the page, the 1-based page
 * number, the page size, the total row count and the page count. getPageInfo cuts a page out of a
 * full in-memory list; defaultPage gives an empty page. Services that page in SQL fill the
 * fields through the setters.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class PageResult<T> {

    /**
     * 当前页数据
     */
    private List<T> list = new ArrayList<>();
    /**
     * 当前页码，从1开始
     */
    private Integer pageNum;
    /**
     * 每页条数
     */
    private Integer pageSize;
    /**
     * 总条数
     */
    private Long total;
    /**
     * 总页数
     */
    private Integer pages;

    /**
     * Accepts Integer, int and Long counts alike; null leaves the total unset.
     */
    public void setTotal(Number total) {
        this.total = total == null ? null : total.longValue();
    }

    /**
     * 内存分页：从完整列表中截取第pageNum页。pageNum小于1按1处理；pageSize小于1时整表作为一页。
     * 页码超出范围时返回空列表，total与pages仍按完整列表计算。
     */
    public static <T> PageResult<T> getPageInfo(int pageNum, int pageSize, List<T> all) {
        List<T> source = all == null ? Collections.emptyList() : all;
        int total = source.size();
        int num = Math.max(pageNum, 1);
        int size = pageSize < 1 ? Math.max(total, 1) : pageSize;
        PageResult<T> page = new PageResult<>();
        page.setPageNum(num);
        page.setPageSize(pageSize < 1 ? total : pageSize);
        page.setTotal(total);
        page.setPages(total == 0 ? 0 : (total + size - 1) / size);
        long from = (long) (num - 1) * size;
        if (from < total) {
            int to = (int) Math.min(from + size, total);
            page.setList(new ArrayList<>(source.subList((int) from, to)));
        }
        return page;
    }

    /**
     * 无数据时的空分页
     */
    public static <T> PageResult<T> defaultPage(Integer pageNum, Integer pageSize) {
        PageResult<T> page = new PageResult<>();
        page.setPageNum(pageNum);
        page.setPageSize(pageSize);
        page.setTotal(0);
        page.setPages(0);
        return page;
    }
}
