/*
 * Named URL class loader for the launched application's jars, with a caller-chosen parent.
 */
package com.elnoro.client.autoupdate.run;

import java.net.URL;
import java.net.URLClassLoader;

public class MainAppClassLoader extends URLClassLoader {


    public MainAppClassLoader(URL[] jars, ClassLoader parent) {
        super("main-app-classloader", jars, parent);
    }

}
