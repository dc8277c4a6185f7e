/*
 * Shows a window-modal error dialog over the progress window, then closes that window and ends the
 * process after the user presses OK.
 */
package com.elnoro.client.autoupdate.utils;

import com.elnoro.client.autoupdate.AutoUpdate;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ErrorUtils {

    public static void show(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        //set alert owner
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        // Owner and modality must be set before the dialog is shown.
        stage.initOwner(AutoUpdate.progressStage);
        stage.initModality(Modality.WINDOW_MODAL);

        // Blocks until dismissed and must run on the JavaFX thread; the exit status is 0 even for
        // errors.
        alert.showAndWait();
        AutoUpdate.progressStage.close();
        System.exit(0);
    }
}
