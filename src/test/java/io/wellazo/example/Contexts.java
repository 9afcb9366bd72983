/*
 * Test helper that drives the example application through JVM system properties. run resets the
 * static PostgresqlPropertyConfig.map and every known setting, applies the given "key=value"
 * pairs, then builds and closes the Spring context via Example.main. refusal wraps run, expecting
 * context creation to fail, and returns the message of the SystemException underneath. freePort
 * and layout prepare a port and an application folder for those runs.
 */
package io.wellazo.example;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.wellazo.core.exception.SystemException;
import io.wellazo.postgresql.config.PostgresqlPropertyConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.BeanCreationException;

/**
 * 测试辅助: 以 -D 系统属性为参数运行示例应用
 */
final class Contexts {

    /**
     * System properties are JVM-wide, so each key any test sets is listed here and cleared before
     * every run; otherwise one test's settings would leak into the next.
     */
    private static final String[] SETTINGS = {"postgresql.embbed.enable", "postgresql.db.port", "postgresql.database",
            "postgresql.db.version", "postgresql.db.username", "postgresql.db.password", "postgresql.db.address",
            "app.name", "APP_HOME"};

    /** Runs Example with only these "key=value" settings, on an empty PostgresqlPropertyConfig.map. */
    static void run(String... settings) {
        // The map is static and outlives each context, so it is emptied first to let assertions
        // see only this run's entries.
        PostgresqlPropertyConfig.map.clear();
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        for (String setting : settings) {
            // Limit 2 keeps any further '=' in the value, e.g. "a=b=c" sets a to "b=c"; a setting
            // without '=' yields one element and pair[1] throws.
            String[] pair = setting.split("=", 2);
            System.setProperty(pair[0], pair[1]);
        }
        Example.main(new String[0]);
    }

    /** The message of the SystemException that stops the context with these settings. */
    static String refusal(String... settings) {
        // Spring wraps bean failures in layers of exceptions; the most specific cause is the
        // innermost one, which must be the module's SystemException.
        Throwable cause = assertThrows(BeanCreationException.class, () -> run(settings)).getMostSpecificCause();
        return assertInstanceOf(SystemException.class, cause).getMessage();
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick an unused port; the socket closes on return, so the port is only
        // likely, not guaranteed, to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Lays out app/embbed/pgsql-VERSION with bin, share and a copy of the start scripts; returns the APP_HOME setting. */
    static String layout(Path app, String version, Path bin, Path share) throws IOException {
        Path dir = app.resolve("embbed/pgsql-" + version);
        Files.createDirectories(app.resolve("bin"));
        Files.createDirectories(dir.resolve("start"));
        Files.createSymbolicLink(dir.resolve("bin"), bin);
        Files.createSymbolicLink(dir.resolve("share"), share);
        // The relative path resolves against the working directory, so this needs the project root
        // as the current folder.
        try (DirectoryStream<Path> scripts = Files.newDirectoryStream(Paths.get("src/main/embbed/start"))) {
            for (Path script : scripts) {
                Files.copy(script, dir.resolve("start").resolve(script.getFileName()));
            }
        }
        // The path is not normalised: for app /t/app this returns "APP_HOME=/t/app/bin/..", which
        // resolves only because bin was created above.
        return "APP_HOME=" + app.resolve("bin/..");
    }
}
