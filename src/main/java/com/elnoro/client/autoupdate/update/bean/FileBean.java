/*
 * Describes one file of an update: relative folder, name, md5, size and download URL; tempFile is
 * never read or written as JSON.
 */
package com.elnoro.client.autoupdate.update.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.File;

import lombok.Data;

@Data
public class FileBean {
    private String path;

    private String name;

    private String md5;

    private long size;

    private String url;

    @JSONField(serialize = false, deserialize = false)
    private File tempFile;
}
