/*
 * Builds a class loader over the jars listed in the local settings. Then, on the JavaFX thread, it
 * closes the progress window and calls the main method of the configured main class through that
 * loader.
 */
package com.elnoro.client.autoupdate.run;

import com.elnoro.client.autoupdate.AutoUpdate;
import com.elnoro.client.autoupdate.update.bean.FileBean;
import com.elnoro.client.autoupdate.utils.ErrorUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

import javafx.application.Platform;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunApp extends Thread {

    private static final Logger log = LoggerFactory.getLogger(RunApp.class);

    @Override
    @SneakyThrows
    public void run() {
        log.info("run app");

        // Jar paths are relative to the .elnoro folder in the user's home; path and name are
        // joined directly, so the path is expected to end with a slash.
        File elnoroDir = new File(System.getProperty("user.home"), ".elnoro");
        List<FileBean> jars = AutoUpdate.localOptions.getJars();
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < jars.size(); i++) {
            FileBean jar = jars.get(i);
            urls[i] = new File(elnoroDir, jar.getPath() + jar.getName()).toURI().toURL();
        }
        MainAppClassLoader classLoader = new MainAppClassLoader(urls, ClassLoader.getSystemClassLoader());

        // Runs on the JavaFX thread because closing the progress stage must happen there.
        Platform.runLater(() -> runApp(classLoader, AutoUpdate.appBean.getMainClass()));
    }

    @SneakyThrows
    private void runApp(ClassLoader classLoader, String main) {
        AutoUpdate.progressStage.close();
        AutoUpdate.progressStage = null;
        // With no main class set, falls back to the Spring Boot jar launcher.
        if (StringUtils.isEmpty(main)) {
            main = "org.springframework.boot.loader.JarLauncher";
        }
        Class<?> mainClass = classLoader.loadClass(main);
        // Only the first method named main that is found is invoked, with its single argument
        // passed as null.
        for (Method method : mainClass.getMethods()) {
            if(method.getName().equals("main")){
                try {
                    method.invoke(null, new Object[]{null});
                } catch (Throwable t) {
                    ErrorUtils.show("启用失败", t.getMessage());
                }
                break;
            }
        }
    }
}
