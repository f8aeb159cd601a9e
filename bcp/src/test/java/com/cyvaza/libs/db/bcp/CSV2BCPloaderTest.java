/*
 * Checks that CSV2BCPloader loads tab-separated rows into the Clientes table of a SQLite database
 * at BCP_DATA_DIR/Ventas.db. It also checks that a row with an extra field makes the load throw,
 * is copied to an errors file, and is logged as SEVERE. Before each test, createTable drops and
 * recreates the table, because the database file lives outside the per-test temporary directory
 * and would otherwise keep rows between tests.
 */
package com.cyvaza.libs.db.bcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSV2BCPloaderTest {

    @TempDir
    Path dir;

    private Connection ventas() throws SQLException {
        // BCP_DATA_DIR must be set, or new File(null) throws NullPointerException; mkdirs lets
        // SQLite create Ventas.db in a fresh directory.
        File data = new File(System.getenv("BCP_DATA_DIR"));
        data.mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + new File(data, "Ventas.db"));
    }

    private File dataFile(String content) throws IOException {
        // ISO-8859-1 writes é as one byte, so loadsRowsIntoTable also checks that the accented
        // name comes back as "José".
        return Files.writeString(dir.resolve("clientes.txt"), content, StandardCharsets.ISO_8859_1).toFile();
    }

    private List<String> clientes() throws SQLException {
        List<String> rows = new ArrayList<>();
        // ORDER BY id makes the list order fixed, so each row compares as "id nombre", e.g. "1
        // Ana".
        try (Connection c = ventas(); ResultSet rs = c.createStatement().executeQuery("SELECT id, nombre FROM Clientes ORDER BY id")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + " " + rs.getString(2));
            }
        }
        return rows;
    }

    @BeforeEach
    void createTable() throws SQLException {
        try (Connection c = ventas()) {
            c.createStatement().execute("DROP TABLE IF EXISTS Clientes");
            c.createStatement().execute("CREATE TABLE Clientes (id INTEGER, nombre TEXT)");
        }
    }

    @Test
    void loadsRowsIntoTable() throws Exception {
        // Rows end in CRLF and fields are tab-separated, the layout the loader is given here.
        new CSV2BCPloader(dataFile("1\tJos\u00e9\r\n2\tAna\r\n"), "Ventas.dbo", "Clientes").loadDataFile();
        assertEquals(List.of("1 Jos\u00e9", "2 Ana"), clientes());
    }

    @Test
    void failsWhenRowHasWrongFieldCount() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        // The handler collects every record published on the loader's logger, so the test can
        // inspect level and parameters.
        Logger.getLogger(CSV2BCPloader.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord r) { logged.add(r); }
            public void flush() { }
            public void close() { }
        });
        File file = dataFile("1\tAna\r\n2\tLuis\textra\r\n");
        assertThrows(RuntimeException.class, () -> new CSV2BCPloader(file, "Ventas.dbo", "Clientes").loadDataFile());
        // Only the bad line lands in the errors file, named after the data file plus
        // ".errors.txt"; readAllLines drops its line ending.
        assertEquals(List.of("2\tLuis\textra"), Files.readAllLines(new File(file + ".errors.txt").toPath()));
        assertEquals(Level.SEVERE, logged.get(0).getLevel());
        assertTrue(List.of(logged.get(0).getParameters()).contains(file));
    }
}
