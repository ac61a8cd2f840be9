/*
 * Test fixture that lays out a product home with a running PostgreSQL server on a free port. It
 * gives tests helpers to run SQL as produser, resolve paths under the home, read a data folder's
 * system identifier and drive MigrationExample. The constructor picks the port and runs the setup
 * script, so every later call relies on that script having started a server there. sql and query
 * each open and close their own connection.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.zoho.postgres.example.MigrationExample;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.nio.file.Path;
import java.util.Scanner;

/**
 * A product installation laid by stubs/server-home.sh in a test's folder, with its server running; close() stops
 * every server of it.
 */
final class ServerHome implements AutoCloseable {

    static final String POSTGRES_PASSWORD = "pgSecret123";

    final File dir;
    final int port;

    ServerHome(Path tempDir) throws Exception {
        // Binding port 0 lets the OS choose a free port. The socket is closed at once so the
        // server started by the script can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        dir = tempDir.resolve("home").toFile();
        // Runs the setup script with the home folder and port as arguments; a non-zero exit makes
        // shell throw.
        shell("bash stubs/server-home.sh '" + dir + "' " + port);
    }

    static void shell(String command) throws Exception {
        // stderr is merged into stdout so one stream carries all output. The \A delimiter makes
        // Scanner return that output as one token, and it is read before waitFor so the process
        // cannot block on a full pipe.
        Process process = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
        try (Scanner output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            String text = output.hasNext() ? output.next() : "";
            if (process.waitFor() != 0) {
                throw new IllegalStateException("Failed :: " + command + "\n" + text);
            }
        }
    }

    File file(String path) {
        return new File(dir, path);
    }

    Connection connect() throws SQLException {
        // Expects the server on this port to hold database proddb with the produser login.
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + port + "/proddb", "produser", "prodpass");
    }

    void sql(String... statements) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    long query(String sql) throws SQLException {
        // Returns the first column of the first row as a long. A query with no rows leaves no
        // current row, and getLong then throws.
        try (Connection connection = connect(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** A table with a mixed-case name, one with a serial key and an index, one with a foreign key. */
    void createProductTables() throws SQLException {
        // The serial gives items 'x', 'y' and 'z' the ids 1 to 3, so the two orders rows point at
        // 'x' and 'z'.
        sql("CREATE TABLE \"MixedCase\" (id int PRIMARY KEY, name text)",
                "INSERT INTO \"MixedCase\" VALUES (1, 'a'), (2, 'b')",
                "CREATE TABLE items (id serial PRIMARY KEY, label text)",
                "CREATE INDEX items_label_idx ON items (label)",
                "INSERT INTO items (label) VALUES ('x'), ('y'), ('z')",
                "CREATE TABLE orders (id int PRIMARY KEY, item_id int REFERENCES items (id))",
                "INSERT INTO orders VALUES (1, 1), (2, 3)");
    }

    String systemIdentifier(String dbHome) throws Exception {
        return PostgresConfUtil.getSystemIdentifier(file(dbHome));
    }

    /** The config the example fills, on a status cleared of an earlier run's tables. */
    MigrationConfig config(String direction, String currentVersion, String targetVersion) throws Exception {
        // The status comes from a static getStatus, so a second migration in the same JVM would
        // otherwise start with the first one's tables and failure reason.
        MigrationStatus.getStatus().setSkipTables(null);
        MigrationStatus.getStatus().setTables(null);
        MigrationStatus.getStatus().setFailureReason(null);
        return MigrationExample.createConfig(direction, dir, currentVersion, targetVersion, POSTGRES_PASSWORD);
    }

    MigrationResult migrate(String direction, Class<?> handler, String currentVersion, String targetVersion) throws Exception {
        // The handler goes by class name, and each call builds a fresh config through the method
        // above.
        return MigrationExample.migrate(direction, handler.getName(), config(direction, currentVersion, targetVersion));
    }

    @Override
    public void close() throws Exception {
        // Stops, in immediate mode through PostgreSQL 15's pg_ctl as the postgres user, each data
        // folder under pgsql and backup that has a postmaster.pid. The trailing true keeps the
        // exit status 0 when the last folder has no pid file and the [ -f ] test returns 1, which
        // would otherwise make shell throw.
        shell("for d in '" + dir + "'/pgsql/data '" + dir + "'/backup/*/data; do [ -f \"$d/postmaster.pid\" ] && su postgres -c \"/usr/lib/postgresql/15/bin/pg_ctl -D '$d' stop -m immediate\" >/dev/null; done; true");
    }
}
