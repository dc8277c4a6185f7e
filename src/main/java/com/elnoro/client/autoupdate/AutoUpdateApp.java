/*
 * Keeps the command-line arguments in a static field, then starts the JavaFX application with
 * them.
 */
package com.elnoro.client.autoupdate;

import javafx.application.Application;

public class AutoUpdateApp {

    public static String[] args;

    public static void main(String[] args) {
        AutoUpdateApp.args = args;
        Application.launch(AutoUpdate.class, args);
    }

}
