/*
 * Exercises the updater end to end against an in-process HTTP server fed from static state (served
 * file bytes, the published data, a path to fail), with a compiled Hello jar as the application.
 * The server starts once, and the JavaFX toolkit is started once. Before each test, user.home
 * points at a fresh folder whose .elnoro/app.json names the local API URLs. A test calls publish,
 * then runs the updater and waits until Hello's main records its class loader name in the
 * hello.loader property. The server thread writes requests while the test thread reads it, so
 * those fields are concurrent or volatile.
 */
package com.elnoro.client.autoupdate;

import com.alibaba.fastjson.JSONObject;
import com.elnoro.client.autoupdate.update.CheckUpdate;
import com.elnoro.client.autoupdate.update.bean.UpdateBean;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the updater against an update server on 127.0.0.1 at a free port, with user.home in a temporary folder.
 */
class AutoUpdateTest {

    /**
     * Key is the request path "/files/<path><name>", filled by file(); read on server threads,
     * hence the concurrent map.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every path the server saw, in order; cleared before each run so the assertions see one run's
     * calls only.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Set by publish(); served whole for /data, and only its version for any other non-file path.
     */
    private static volatile JSONObject data;
    /**
     * The one path whose reply carries code "500"; null fails nothing.
     */
    private static volatile String failing;
    /**
     * Set once the server is bound; api() and file() build URLs from it, so they only work after
     * startServerAndToolkit.
     */
    private static String base;
    private static byte[] helloJar;

    @TempDir
    Path home;

    @BeforeAll
    static void startServerAndToolkit(@TempDir Path build) throws Exception {
        // Port 0 lets the system choose a free port, read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            if (path.equals("/data")) {
                // a busy JavaFX thread, as on a slow machine: the download must not run ahead of the progress bar
                Platform.runLater(() -> LockSupport.parkNanos(500_000_000L));
            }
            byte[] body = served.get(path);
            // Every path outside /files/ gets the envelope {"code","object"}: after
            // publish("1.0.1", ...), a request for /version returns
            // {"code":"200","object":{"version":"1.0.1"}}.
            if (!path.startsWith("/files/")) {
                JSONObject object = path.equals("/data") ? data : new JSONObject().fluentPut("version", data.get("version"));
                body = new JSONObject().fluentPut("code", path.equals(failing) ? "500" : "200").fluentPut("object", object).toJSONString().getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // the application the updater starts: not on the test's class path
        Path source = Files.writeString(build.resolve("Hello.java"), "public class Hello { public static void main(String[] args) {"
                + " System.setProperty(\"hello.loader\", Hello.class.getClassLoader().getName()); } }");
        // A return of 0 means the compile succeeded; Hello stores its class loader's name in
        // hello.loader, which the tests poll and check.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", build.toString(), source.toString()));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The jar holds just Hello.class at its root and no manifest; the class to run comes from
        // main_class in the published app object.
        try (JarOutputStream out = new JarOutputStream(jar)) {
            out.putNextEntry(new ZipEntry("Hello.class"));
            out.write(Files.readAllBytes(build.resolve("Hello.class")));
        }
        helloJar = jar.toByteArray();

        // Keeps the toolkit alive when no window is left, so later tests can still post work to
        // it.
        Platform.setImplicitExit(false);
        // Platform.startup may be called only once per JVM, hence its place in the BeforeAll
        // method.
        Platform.startup(() -> { });
    }

    @BeforeEach
    void useTemporaryHome() throws Exception {
        // Moves the updater's .elnoro folder into the per-test temporary folder.
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".elnoro"));
        Files.writeString(home.resolve(".elnoro/app.json"), api().toJSONString());
    }

    @Test
    void settingsFallBackToTheBundledAppJsonAndWriteIt() throws Exception {
        String bundled;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("app.json")) {
            bundled = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("api_version");
        }
        Method loadAppOptions = CheckUpdate.class.getDeclaredMethod("loadAppOptions");
        loadAppOptions.setAccessible(true);
        Path appJson = home.resolve(".elnoro/app.json");
        for (String local : new String[]{null, "{\"main_class\":\"Hello\"}"}) {
            if (local == null) {
                Files.delete(appJson);
            } else {
                Files.writeString(appJson, local);
            }
            loadAppOptions.invoke(new CheckUpdate());
            assertEquals(bundled, AutoUpdate.appBean.getApiVersion());
            assertEquals(bundled, JSONObject.parseObject(Files.readString(appJson)).getString("api_version"));
        }
    }

    @Test
    void firstStartDownloadsEveryFileAndRunsTheApp() throws Exception {
        publish("1.0.0", file("lib/", "hello.jar", "j1", helloJar), file("", "readme.txt", "r1", "one".getBytes()));
        startAndWaitForTheApp();

        assertEquals("main-app-classloader", System.getProperty("hello.loader"));
        assertArrayEquals(helloJar, Files.readAllBytes(home.resolve(".elnoro/lib/hello.jar")));
        assertEquals("one", Files.readString(home.resolve(".elnoro/readme.txt")));
        UpdateBean local = JSONObject.parseObject(Files.readString(home.resolve(".elnoro/update.json")), UpdateBean.class);
        assertEquals("1.0.0", local.getVersion());
        assertEquals(1, local.getJars().size());
        assertEquals("hello.jar", local.getJars().get(0).getName());
        assertEquals("Hello", JSONObject.parseObject(Files.readString(home.resolve(".elnoro/app.json"))).getString("main_class"));
    }

    @Test
    void newVersionDownloadsOnlyChangedFilesAndSameVersionOnlyRuns() throws Exception {
        publish("1.0.0", file("lib/", "hello.jar", "j1", helloJar), file("", "readme.txt", "r1", "one".getBytes()),
                file("", "old.txt", "o1", "old".getBytes()));
        startAndWaitForTheApp();

        publish("1.0.1", file("lib/", "hello.jar", "j1", helloJar), file("", "readme.txt", "r2", "two".getBytes()));
        startAndWaitForTheApp();
        assertEquals(List.of("/version", "/data", "/files/readme.txt"), requests);
        assertEquals("two", Files.readString(home.resolve(".elnoro/readme.txt")));
        assertFalse(Files.exists(home.resolve(".elnoro/old.txt")));

        startAndWaitForTheApp();
        assertEquals(List.of("/version"), requests);
    }

    @Test
    void aFailedApiCallStopsWithoutTouchingTheInstall() throws Exception {
        publish("1.0.0", file("lib/", "hello.jar", "j1", helloJar));
        String appJson = Files.readString(home.resolve(".elnoro/app.json"));
        Path log = home.resolve("updater.log");
        for (String api : new String[]{"/version", "/data"}) {
            failing = api;
            requests.clear();
            // in a JVM of its own: the error dialog ends the JVM when it is closed
            Process updater = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), AutoUpdateApp.class.getName())
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            // Polls for up to 300 × 100 ms, so 30 s, until the failing call arrives.
            for (int i = 0; i < 300 && !requests.contains(api); i++) {
                Thread.sleep(100);
            }
            // Leaves the updater 2 s to act on the 500 reply before it is killed, so any file it
            // wrote would show in the checks.
            Thread.sleep(2000);
            updater.destroy();
            updater.waitFor();
            // Reset so later runs get "200" again.
            failing = null;
            String output = Files.readString(log);
            assertTrue(requests.contains(api), output);
            assertFalse(output.contains("Exception"), output);
            assertEquals(appJson, Files.readString(home.resolve(".elnoro/app.json")));
            assertFalse(Files.exists(home.resolve(".elnoro/update.json")));
        }
    }

    /**
     * Returns a new object on each call, so publish adding main_class does not change the app.json
     * written before each test.
     */
    private static JSONObject api() {
        return new JSONObject().fluentPut("api_version", base + "/version").fluentPut("api_data", base + "/data");
    }

    /**
     * The url is built from the same path and name as the served key, e.g. "lib/" + "hello.jar"
     * gives /files/lib/hello.jar.
     */
    private static JSONObject file(String path, String name, String md5, byte[] bytes) {
        served.put("/files/" + path + name, bytes);
        return new JSONObject().fluentPut("path", path).fluentPut("name", name).fluentPut("md5", md5)
                .fluentPut("size", bytes.length).fluentPut("url", base + "/files/" + path + name);
    }

    /**
     * Replaces data with a new object; no jars list is published, yet the first-start test expects
     * hello.jar under jars in update.json.
     */
    private static void publish(String version, JSONObject... files) {
        data = new JSONObject().fluentPut("version", version).fluentPut("files", files)
                .fluentPut("app", api().fluentPut("main_class", "Hello"));
    }

    /**
     * Clears requests and hello.loader first, so a value left by an earlier run cannot pass the
     * wait; then calls start(null) on the JavaFX thread and polls for up to 30 s.
     */
    private static void startAndWaitForTheApp() throws InterruptedException {
        requests.clear();
        System.clearProperty("hello.loader");
        Platform.runLater(() -> new AutoUpdate().start(null));
        for (int i = 0; i < 300 && System.getProperty("hello.loader") == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(System.getProperty("hello.loader") != null, "the application was not started");
    }
}
