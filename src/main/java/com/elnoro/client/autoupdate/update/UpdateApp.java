/*
 * Downloads each file in the remote manifest that is new or whose MD5 differs from the local
 * manifest, showing byte progress. It then deletes local files that the remote manifest no longer
 * lists or has changed, moves the downloads into place, saves the new manifest and app settings,
 * and launches the app. Downloads go to random names in a cleared update folder first, so
 * installed files are touched only after every download has finished. Any failure shows an error
 * dialog and stops before the launch.
 */
package com.elnoro.client.autoupdate.update;

import com.alibaba.fastjson.JSONObject;
import com.elnoro.client.autoupdate.AutoUpdate;
import com.elnoro.client.autoupdate.run.RunApp;
import com.elnoro.client.autoupdate.update.bean.FileBean;
import com.elnoro.client.autoupdate.utils.ErrorUtils;
import com.elnoro.client.autoupdate.view.ProgressBarView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import lombok.SneakyThrows;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateApp extends Thread {

    private static final Logger log = LoggerFactory.getLogger(UpdateApp.class);

    private ProgressBarView progressBarView = new ProgressBarView();

    public UpdateApp() {
        super("auto-update-start");
    }

    @Override
    public void run() {
        log.info("update-app");
        // The view swap must happen on the JavaFX thread, while the download continues here.
        Platform.runLater(this::showProgressBar);
        try {
            download();
        } catch (Throwable e) {
            log.error("下载更新包失败", e);
            Platform.runLater(() -> ErrorUtils.show("更新失败", "下载更新包失败: " + e.getMessage()));
        }
    }

    public void showProgressBar() {
        AutoUpdate.view.getChildren().clear();
        AutoUpdate.view.getChildren().add(progressBarView.getView());
        AutoUpdate.progressStage.sizeToScene();
    }

    @SneakyThrows
    private void download() {
        File dir = new File(System.getProperty("user.home"), ".elnoro/update");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Leftovers from an earlier run are deleted so the folder holds only this run's downloads.
        File[] cacheFiles = dir.listFiles();
        if (cacheFiles != null && cacheFiles.length > 0) {
            log.info("开始清理缓存目录");
            for (File cacheFile : cacheFiles) {
                cacheFile.delete();
            }
        }

        // Local files are keyed by path plus name, with paths normalised to end with a slash; for
        // example, lib and a.jar give lib/a.jar.
        Map<String, FileBean> cache = new HashMap<>();
        for (FileBean file : AutoUpdate.localOptions.getFiles()) {
            if (!file.getPath().endsWith("/")) {
                file.setPath(file.getPath() + "/");
            }
            cache.put(file.getPath() + file.getName(), file);
        }

        List<FileBean> files = AutoUpdate.remoteOptions.getFiles();
        // total sums only the sizes of files that will be downloaded, so progress reaches 1.0 at
        // the last needed byte, provided the sizes match the bytes served.
        long total = 0;
        for (FileBean file : files) {
            if (!file.getPath().endsWith("/")) {
                file.setPath(file.getPath() + "/");
            }
            String key = file.getPath() + file.getName();
            if (cache.containsKey(key) && file.getMd5().equals(cache.get(key).getMd5())) {
                // skip
            } else {
                total += file.getSize();
            }
        }

        long num = 0;
        List<FileBean> jars = new ArrayList<>();
        for (FileBean file : files) {
            // Every remote jar is recorded for the class path, whether it is downloaded or not.
            if (file.getName().endsWith(".jar")) {
                jars.add(file);
            }

            // 检查文件是否已有 跳过
            String key = file.getPath() + file.getName();
            if (cache.containsKey(key) && file.getMd5().equals(cache.get(key).getMd5())) {
                // Removing unchanged entries leaves in cache the local files that are absent from
                // the remote list or have changed, and these are deleted below.
                cache.remove(key);
                continue;
            }
            log.info("download-file: {}", file.getName());

            // A random ten-letter name keeps apart downloads of same-named files from different
            // paths.
            String name = RandomStringUtils.randomAlphabetic(10);
            File target = new File(dir, name);
            URL url = new URL(file.getUrl());
            URLConnection connection = url.openConnection();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = Files.newOutputStream(target.toPath())) {
                int read;
                byte[] buf = new byte[65536];
                while ((read = input.read(buf)) > -1) {
                    output.write(buf, 0, read);
                    num = num + read;
                    // Progress is bytes so far over total; for example, 30,000 of 120,000 gives
                    // 0.25, shown as 25.0%.
                    double progress = num * 1.0 / total;
                    progressBarView.updateProgress(progress, "正在下载更新文件[" + file.getName() + "] - " +
                            Math.ceil(progress * 100) + "%");
                }
                // A set temp file marks this entry for the move step below.
                file.setTempFile(target);
            }
        }

        File elnoroDir = new File(System.getProperty("user.home"), ".elnoro");

        // 删除无用文件
        for (FileBean file : cache.values()) {
            File delete = new File(elnoroDir, file.getPath() + file.getName());
            if (!delete.delete()) {
                log.error("删除文件失败，有进程在使用. {}", delete.getAbsolutePath());
                throw new RuntimeException("删除文件失败，有进程在使用");
            }
        }

        // 移动文件
        for (FileBean file : files) {
            if (file.getTempFile() == null) {
                continue;
            }
            File target = new File(elnoroDir, file.getPath() + file.getName());
            if (!target.getParentFile().exists()) {
                target.getParentFile().mkdirs();
            }
            // An existing target is deleted first because renameTo can fail onto an existing file.
            if (target.exists()) {
                target.delete();
            }
            if (!file.getTempFile().renameTo(target)) {
                log.error("移动文件失败. {} to {}", file.getTempFile().getAbsolutePath(), target.getAbsolutePath());
                throw new RuntimeException("移动文件失败");
            }
            file.getTempFile().deleteOnExit();
        }

        // 写入文件
        jars = JSONObject.parseArray(JSONObject.toJSONString(jars), FileBean.class);
        AutoUpdate.remoteOptions.setJars(jars);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(System.getProperty("user.home"), ".elnoro/update.json")))) {
            writer.write(JSONObject.toJSONString(AutoUpdate.remoteOptions));
        }
        // The saved remote manifest becomes the local one, so RunApp builds its class path from
        // these jars and the next check compares against it.
        AutoUpdate.localOptions = AutoUpdate.remoteOptions;
        AutoUpdate.appBean = AutoUpdate.remoteOptions.getApp();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(System.getProperty("user.home"), ".elnoro/app.json")))) {
            writer.write(JSONObject.toJSONString(AutoUpdate.remoteOptions.getApp()));
        }

        new RunApp().start();
    }

}
