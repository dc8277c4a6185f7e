/*
 * Loads the app settings, the local file manifest and the remote version info into the shared
 * static fields, in that order, because each later step reads fields set by the earlier ones. It
 * then compares versions and starts either the download thread or the launch thread. A failed
 * remote call shows an error dialog on the JavaFX thread and starts neither thread, so the
 * progress window stays open.
 */
package com.elnoro.client.autoupdate.update;

import com.alibaba.fastjson.JSONObject;
import com.elnoro.client.autoupdate.AutoUpdate;
import com.elnoro.client.autoupdate.run.RunApp;
import com.elnoro.client.autoupdate.update.bean.AppBean;
import com.elnoro.client.autoupdate.update.bean.UpdateBean;
import com.elnoro.client.autoupdate.utils.ErrorUtils;
import com.elnoro.client.autoupdate.utils.HttpClientUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.stream.Collectors;

import javafx.application.Platform;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUpdate extends Thread {

    private static final Logger log = LoggerFactory.getLogger(CheckUpdate.class);

    public CheckUpdate() {
        super("auto-update-check");
    }

    @Override
    @SneakyThrows
    public void run() {
        loadAppOptions();
        loadLocalOptions();
        loadRemoteOptions();
        if (AutoUpdate.remoteOptions != null) {
            validate(AutoUpdate.localOptions, AutoUpdate.remoteOptions);
        }
    }

    @SneakyThrows
    private void loadAppOptions() {
        // The app settings live in .elnoro/app.json under the user home. A missing file gives an
        // empty bean, and the folder is created so the bundled copy can be written there.
        File appFile = new File(System.getProperty("user.home"), ".elnoro/app.json");
        if (appFile.exists()) {
            log.info("load-app-options: {}", appFile.getAbsolutePath());
            AutoUpdate.appBean = JSONObject.parseObject(Files.readString(appFile.toPath(), StandardCharsets.UTF_8), AppBean.class);
        } else {
            if (!appFile.getParentFile().exists()) {
                appFile.getParentFile().mkdirs();
            }
            AutoUpdate.appBean = new AppBean();
        }
        // With no version API set, the app.json bundled on the classpath replaces the bean and is
        // saved to the user file, so later runs read it from there.
        if (StringUtils.isEmpty(AutoUpdate.appBean.getApiVersion())) {
            log.info("load-app-options: {}", AutoUpdate.class.getClassLoader().getResource("app.json"));
            try (InputStream is = AutoUpdate.class.getClassLoader().getResourceAsStream("app.json")) {
                // Lines are joined with no separator, and the parallel stream keeps their order
                // for joining.
                String data = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
                        .lines().parallel().collect(Collectors.joining(""));
                AutoUpdate.appBean = JSONObject.parseObject(data, AppBean.class);
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(appFile))) {
                    writer.write(JSONObject.toJSONString(AutoUpdate.appBean));
                }
            }
        }
    }

    private void loadLocalOptions() throws Exception {
        File updateFile = new File(System.getProperty("user.home"), ".elnoro/update.json");
        // A missing update.json means nothing is installed yet, so an empty bean is used as the
        // local state.
        if (updateFile.exists()) {
            log.info("load-local-options: {}", updateFile.getAbsolutePath());
            AutoUpdate.localOptions = JSONObject.parseObject(Files.readString(updateFile.toPath(), StandardCharsets.UTF_8), UpdateBean.class);
        } else {
            log.warn("load-local-options: not found.");
            AutoUpdate.localOptions = new UpdateBean();
        }
    }

    @SneakyThrows
    private void loadRemoteOptions() {
        String api = AutoUpdate.appBean.getApiVersion();
        if (StringUtils.isNotBlank(api)) {
            log.info("load-remote-options: {}", api);
            // The version API is posted an empty map. Only a response whose code field is the
            // string 200 is accepted, and its object field becomes the remote settings.
            JSONObject result = JSONObject.parseObject(HttpClientUtils.post(api, new HashMap<>()));
            if ("200".equals(result.getString("code"))) {
                AutoUpdate.remoteOptions = result.getJSONObject("object").toJavaObject(UpdateBean.class);
            } else {
                Platform.runLater(() -> ErrorUtils.show("错误", "获取远程版本失败"));
            }
        } else {
            log.warn("load-remote-options: api is null.");
            // With no version API, an empty remote bean still lets validate run.
            AutoUpdate.remoteOptions = new UpdateBean();
        }
    }

    @SneakyThrows
    private void validate(UpdateBean local, UpdateBean remote) {
        // A blank local version becomes 0.0.0 so the comparison below has a value.
        if (StringUtils.isBlank(local.getVersion())) {
            local.setVersion("0.0.0");
        }
        if (StringUtils.isBlank(remote.getVersion())) {
            local.setVersion("0.0.1");
        }
        boolean update = false;
        // Any difference in the version strings counts as an update, whether newer or older. The
        // data API's object then replaces the remote settings that the download uses.
        if (!local.getVersion().equals(remote.getVersion())) {
            log.info("validate local-version: {}, remote-version: {}", local.getVersion(), remote.getVersion());
            String api = AutoUpdate.appBean.getApiData();
            if (StringUtils.isNotBlank(api)) {
                JSONObject result = JSONObject.parseObject(HttpClientUtils.post(api, new HashMap<>()));
                if ("200".equals(result.getString("code"))) {
                    AutoUpdate.remoteOptions = result.getJSONObject("object").toJavaObject(UpdateBean.class);
                } else {
                    Platform.runLater(() -> ErrorUtils.show("错误", "获取远程版本详情失败"));
                    return;
                }
                update = true;
            } else {
                log.warn("load-remote-data api is null. {}", api);
            }
        }
        // Without the data API no update happens, so the installed files are launched as they are.
        if (update) {
            new UpdateApp().start();
        } else {
            new RunApp().start();
        }
    }

}
