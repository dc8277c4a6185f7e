/*
 * One release as JSON: version, files, jars and app settings, with both lists starting empty
 * rather than null.
 */
package com.elnoro.client.autoupdate.update.bean;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class UpdateBean {
    private String version;

    private List<FileBean> files = new ArrayList<>();

    private List<FileBean> jars = new ArrayList<>();

    private AppBean app;
}
