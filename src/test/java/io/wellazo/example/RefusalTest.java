/*
 * Checks each startup refusal of the embedded mode by its SystemException message. Each test
 * supplies every setting that earlier checks need, so startup gets one step further: app name,
 * then a free port, then APP_HOME, then the embedded distribution folder, then the init script. A
 * wrong message therefore shows which check ran or failed first.
 */
package io.wellazo.example;

import static io.wellazo.example.Contexts.freePort;
import static io.wellazo.example.Contexts.refusal;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RefusalTest {

    private static final String EMBEDDED = "postgresql.embbed.enable=true";
    private static final String APP = "app.name=shop";
    private static final String PORT = "postgresql.db.port=";

    @Test
    void withoutAppName() {
        assertEquals("Failed to obtain application name!", refusal(EMBEDDED));
    }

    @Test
    void portAlreadyTaken() throws IOException {
        // The socket stays open during the run, so the configured port is taken when the module
        // checks it.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            assertEquals("端口" + port + "存在已启动的数据库或数据库配置端口错误，请更换端口或更换主机启动",
                    refusal(EMBEDDED, APP, PORT + port));
        }
    }

    @Test
    void withoutApplicationHome(@TempDir Path tmp) throws IOException {
        // First with no APP_HOME at all, then with one pointing to a folder that does not exist.
        assertEquals("Failed to obtain application location!", refusal(EMBEDDED, APP, PORT + freePort()));
        assertEquals("application address not found!",
                refusal(EMBEDDED, APP, PORT + freePort(), "APP_HOME=" + tmp.resolve("absent")));
    }

    @Test
    void withoutEmbeddedDistribution(@TempDir Path tmp) throws IOException {
        Files.createDirectories(tmp.resolve("bin"));
        // APP_HOME resolves to an existing folder, but it holds no embbed/pgsql-VERSION
        // distribution.
        assertEquals("db address not found!", refusal(EMBEDDED, APP, PORT + freePort(), "APP_HOME=" + tmp.resolve("bin/..")));
    }

    @Test
    void failingScriptStep(@TempDir Path tmp) throws IOException {
        Path share = Files.createDirectories(tmp.resolve("share"));
        Files.createFile(share.resolve("postgresql.conf.sample"));
        // An empty nobin folder serves as bin, so the distribution exists but its init script
        // cannot run.
        String appHome = Contexts.layout(tmp.resolve("app"), "1", Files.createDirectories(tmp.resolve("nobin")), share);

        assertEquals("exec init script failed!script run Failed", refusal(EMBEDDED, APP, PORT + freePort(), appHome,
                "postgresql.db.version=1", "postgresql.db.address=" + tmp.resolve("data")));
    }
}
