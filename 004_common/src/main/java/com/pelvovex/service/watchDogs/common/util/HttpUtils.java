/*
 * Small HTTP client over hutool for the calls this service makes to its monitoring clients
 * (xg-exporter) and to Grafana. Each method returns the response body as text. A request that
 * cannot be sent (host down, refused, timed out) is logged and gives null, which callers treat as
 * "no answer". The gra* variants and the header overloads send the given headers (for Grafana,
 * the Authorization header) with the request.
 */
package com.pelvovex.service.watchDogs.common.util;

import cn.hutool.http.ContentType;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HttpUtils {

    public static String get(String url) {
        return execute(HttpRequest.get(url), null);
    }

    public static String get(String url, Map<String, String> header) {
        return execute(HttpRequest.get(url), header);
    }

    public static String delete(String url, Map<String, String> header) {
        return execute(HttpRequest.delete(url), header);
    }

    /**
     * POST一段JSON文本
     */
    public static String postJson(String url, String json) {
        return execute(HttpRequest.post(url).body(json, ContentType.JSON.getValue()), null);
    }

    /**
     * 带请求头POST一段JSON文本（grafana接口）
     */
    public static String graPostJson(String url, Map<String, String> header, String json) {
        return execute(HttpRequest.post(url).body(json, ContentType.JSON.getValue()), header);
    }

    /**
     * 带请求头PUT一段JSON文本（grafana接口）
     */
    public static String graPutJson(String url, Map<String, String> header, String json) {
        return execute(HttpRequest.put(url).body(json, ContentType.JSON.getValue()), header);
    }

    private static String execute(HttpRequest request, Map<String, String> header) {
        if (header != null) {
            header.forEach(request::header);
        }
        try (HttpResponse response = request.execute()) {
            return response.body();
        } catch (Exception e) {
            log.error("HTTP请求失败 {} {}: {}", request.getMethod(), request.getUrl(), e.getMessage());
            return null;
        }
    }
}
