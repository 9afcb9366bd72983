/*
 * Checks what the module reads into PostgresqlPropertyConfig.map. With no settings the map holds
 * exactly the six defaults. When only the embedded mode is left disabled, it records the given app
 * name, database and port, yet creates no data folder.
 */
package io.wellazo.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.wellazo.postgresql.config.PostgresqlPropertyConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void readsTheSettingsWithTheirDefaults() {
        Contexts.run();

        Map<String, Object> defaults = new HashMap<>();
        defaults.put("postgresqlEnable", false);
        defaults.put("postgresqlPort", 5432);
        defaults.put("postgresqlVersion", "10.23");
        defaults.put("dbAddress", "/opt/appdata");
        defaults.put("username", "postgres");
        defaults.put("password", "CHANGE_ME");
        // Map equality also proves that no other keys, such as apply or postgresqlDatabase, are
        // stored when they are unset.
        assertEquals(defaults, PostgresqlPropertyConfig.map);
    }

    @Test
    void externalDatabaseRunsNothing(@TempDir Path tmp) {
        Path data = tmp.resolve("data");
        Contexts.run("app.name=shop", "postgresql.database=orders", "postgresql.db.port=6543",
                "postgresql.db.address=" + data);

        assertEquals("shop", PostgresqlPropertyConfig.map.get("apply"));
        assertEquals("orders", PostgresqlPropertyConfig.map.get("postgresqlDatabase"));
        // The port setting is stored as an Integer, not the string 6543, so it equals the boxed
        // int.
        assertEquals(6543, PostgresqlPropertyConfig.map.get("postgresqlPort"));
        // Embedded mode is off by default, so nothing is initialised at the configured address.
        assertFalse(Files.exists(data));
    }
}
