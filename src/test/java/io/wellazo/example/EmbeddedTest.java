/*
 * Starts a real PostgreSQL server through the example application, using the highest installed
 * major version under /usr/lib/postgresql. layOut builds one application folder and the ordered
 * tests share it, together with a data folder in the same static temporary directory, so the
 * second test restarts the cluster the first one created. The first test runs the first start and
 * checks that a password was stored for the role; the second stops that server with pg_ctl and
 * starts it again on another port. The server left running is stopped after all tests.
 */
package io.wellazo.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedded PostgreSQL on Debian's server binaries: the restart runs on the cluster of the first start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmbeddedTest {

    /**
     * Static so both tests see the same folder and the cluster survives between them.
     */
    @TempDir
    static Path tmp;
    private static Path postgresql;
    private static String appHome;

    @BeforeAll
    static void layOut() throws Exception {
        // the OS user postgres reaches the data folder
        Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rwxr-xr-x"));
        try (Stream<Path> versions = Files.list(Paths.get("/usr/lib/postgresql"))) {
            // Only folders holding bin/initdb count, and names are compared as integers, so 15
            // wins over 13.
            postgresql = versions.filter(version -> Files.exists(version.resolve("bin/initdb")))
                    .max(Comparator.comparing(version -> Integer.valueOf(version.getFileName().toString()))).get();
        }
        String major = postgresql.getFileName().toString();
        appHome = Contexts.layout(tmp.resolve("app"), major, postgresql.resolve("bin"),
                Paths.get("/usr/share/postgresql", major));
    }

    @AfterAll
    static void stop() throws Exception {
        // Fast mode disconnects clients and shuts down without waiting for them.
        pgCtl("stop -m fast");
    }

    @Test
    @Order(1)
    void firstStartCreatesTheDatabaseWithThePassword() throws Exception {
        int port = start();
        try (Connection connection = connect(port)) {
            // A non-null rolpassword for the connecting role shows the first start set the
            // configured password.
            ResultSet password = connection.createStatement()
                    .executeQuery("SELECT rolpassword IS NOT NULL FROM pg_authid WHERE rolname = current_user");
            password.next();
            assertTrue(password.getBoolean(1));
        }
    }

    @Test
    @Order(2)
    void restartStartsTheExistingClusterOnANewPort() throws Exception {
        // Exit code 0 means a running server was stopped, proving the first start left it running
        // after the context closed.
        assertEquals(0, pgCtl("stop"));
        // Connecting on a fresh port with the same password shows the restart reused the existing
        // cluster rather than failing.
        connect(start()).close();
    }

    private static int start() throws Exception {
        // A new port on every start, so the restart cannot succeed by reusing the old one.
        int port = Contexts.freePort();
        Contexts.run("postgresql.embbed.enable=true", "app.name=shop", "postgresql.database=orders",
                "postgresql.db.password=s3cret", "postgresql.db.version=" + postgresql.getFileName(), appHome,
                "postgresql.db.port=" + port,
                "postgresql.db.address=" + tmp.resolve("data"));
        return port;
    }

    private static Connection connect(int port) throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + port + "/orders", "postgres", "s3cret");
    }

    private static int pgCtl(String command) throws Exception {
        // pg_ctl runs as the OS user postgres via su, which needs a test process allowed to switch
        // users; working in tmp keeps the current folder readable by that user.
        return new ProcessBuilder("su", "postgres", "-c",
                postgresql.resolve("bin/pg_ctl") + " " + command + " -D " + tmp.resolve("data"))
                .directory(tmp.toFile()).start().waitFor();
    }
}
