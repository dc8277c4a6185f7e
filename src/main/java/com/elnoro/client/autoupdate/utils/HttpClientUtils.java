/*
 * Sends a form-encoded POST through one shared HttpClient and returns the response body decoded as
 * UTF-8.
 */
package com.elnoro.client.autoupdate.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public class HttpClientUtils {

    /**
     * Built once and reused by every call; the JDK HttpClient is immutable and can be shared
     * across threads.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * 以表单参数发送 POST 请求，返回响应内容
     */
    public static String post(String url, Map<String, Object> params) throws IOException, InterruptedException {
        // Keys and values are URL-encoded in UTF-8, and values go through String.valueOf, so null
        // becomes "null"; {a=1, b="x y"} gives "a=1&b=x+y", in the map's iteration order.
        String form = params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        // The status code is not checked: the body is returned whatever status the server sent.
        return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }
}
