/*
 * Builds a 300 by 80 pane with 10 pixels of padding that centers an indeterminate progress
 * indicator.
 */
package com.elnoro.client.autoupdate.view;

import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;

public class ProgressIndicatorView {


    public Parent getView() {
        StackPane root = new StackPane(new ProgressIndicator());
        root.setPrefSize(300, 80);
        root.setPadding(new Insets(10));
        return root;
    }
}
