/*
 * Builds the update screen, a label above a progress bar whose text and CSS come from the shared
 * AutoUpdate.appBean, and later refreshes both controls with new values. getView must run before
 * updateProgress, since it creates the controls that updateProgress writes to.
 */
package com.elnoro.client.autoupdate.view;

import com.elnoro.client.autoupdate.AutoUpdate;
import com.elnoro.client.autoupdate.update.bean.AppBean;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class ProgressBarView {

    /* Progress bar */
    private ProgressBar progressBar;
    private Label label;

    /**
     * Each setting falls back to a built-in default when it is null, empty or whitespace only, as
     * StringUtils.isNotBlank decides; appBean itself must be non-null.
     */
    public Parent getView() {
        AppBean appBean = AutoUpdate.appBean;

        progressBar = new ProgressBar();
        progressBar.setPrefHeight(50);
        if (StringUtils.isNotBlank(appBean.getStyleProgressBar())) {
            progressBar.setStyle(appBean.getStyleProgressBar());
        } else {
            progressBar.setStyle("-fx-pref-width: 300px; -fx-pref-height: 50px;");
        }

        if (StringUtils.isNotBlank(appBean.getUpdateMessage())) {
            label = new Label(appBean.getUpdateMessage());
        } else {
            label = new Label("正在升级中...");
        }
        if (StringUtils.isNotBlank(appBean.getStyleUpdateMessage())) {
            label.setStyle(appBean.getStyleUpdateMessage());
        } else {
            label.setStyle("-fx-font-weight: bold;");
        }

        VBox wrapper = new VBox(label, progressBar);
        if (StringUtils.isNotBlank(appBean.getStyleWrapper())) {
            wrapper.setStyle(appBean.getStyleWrapper());
        } else {
            wrapper.setStyle("-fx-spacing: 10; -fx-padding: 25;");
        }

        return wrapper;
    }

    /**
     * 更新进度条
     *
     * @param value   0 - 1
     * @param message
     */
    public void updateProgress(double value, String message) {
        // runLater lets background threads call this; the change is applied later on the JavaFX
        // thread, and rapid calls are applied in order.
        Platform.runLater(() -> {
            progressBar.setProgress(value);
            label.setText(message);
        });
    }
}
