/*
 * Holds update settings read by fastjson, where each JSONField maps a snake_case JSON key to a
 * String field; Lombok @Data generates the accessors.
 */
package com.elnoro.client.autoupdate.update.bean;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class AppBean {
    /**
     * A missing key leaves its field null, which the views treat like a blank value.
     */
    @JSONField(name = "api_version")
    private String apiVersion;

    @JSONField(name = "api_data")
    private String apiData;

    @JSONField(name = "style_progress_bar")
    private String styleProgressBar;

    @JSONField(name = "style_update_message")
    private String styleUpdateMessage;

    @JSONField(name = "style_wrapper")
    private String styleWrapper;

    @JSONField(name = "update_message")
    private String updateMessage;

    @JSONField(name = "main_class")
    private String mainClass;
}
