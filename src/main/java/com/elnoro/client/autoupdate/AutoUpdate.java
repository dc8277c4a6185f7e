/*
 * Shows a borderless window with a progress indicator on the JavaFX thread, then starts the update
 * check on a background thread. The static fields hold the settings and window that the check,
 * download and launch threads read and replace later.
 */
package com.elnoro.client.autoupdate;

import com.elnoro.client.autoupdate.update.CheckUpdate;
import com.elnoro.client.autoupdate.update.bean.AppBean;
import com.elnoro.client.autoupdate.update.bean.UpdateBean;
import com.elnoro.client.autoupdate.view.ProgressIndicatorView;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AutoUpdate extends Application {

    /**
     * Filled by the check thread before any download or launch reads it.
     */
    public static AppBean appBean;
    public static UpdateBean localOptions;
    public static UpdateBean remoteOptions;

    public static Stage progressStage;
    public static StackPane view;

    @Override
    public void start(Stage primaryStage) {
        progressStage = new Stage(StageStyle.UNDECORATED);
        view = new StackPane();
        Scene scene = new Scene(view);
        progressStage.setScene(scene);
        view.getChildren().add(new ProgressIndicatorView().getView());
        progressStage.show();

        // 检查补丁更新
        new CheckUpdate().start();
    }
}
