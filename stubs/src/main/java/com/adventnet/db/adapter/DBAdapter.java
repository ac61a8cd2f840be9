// Stand-in for the host product's framework (database adapter): a plain working replacement, PostgreSQL only.
package com.adventnet.db.adapter;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class DBAdapter {

    private static final Logger LOGGER = Logger.getLogger(DBAdapter.class.getName());

    private static final String URL_PREFIX = "jdbc:postgresql://";

    private Properties dbProps;
    private DefaultPostgresDBInitializer dbInitializer;
    private final SQLGenerator sqlGenerator = new SQLGenerator();

    public DBAdapter() {
    }

    public void initialize(Properties dbProps) {
        Properties copy = new Properties();
        copy.putAll(dbProps);
        String url = dbProps.getProperty("url");
        if (url != null) {
            copy.putAll(splitConnectionURL(url));
        }
        this.dbProps = copy;
        this.dbInitializer = new DefaultPostgresDBInitializer();
        this.dbInitializer.initialize(copy);
    }

    public Properties getDBProps() {
        return dbProps;
    }

    public String getDBType() {
        return "postgres";
    }

    public DefaultPostgresDBInitializer getDBInitializer() {
        return dbInitializer;
    }

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    public Map<String, Object> splitConnectionURL(String url) {
        if (url == null || !url.startsWith(URL_PREFIX)) {
            throw new IllegalArgumentException("Not a PostgreSQL JDBC URL: " + url);
        }
        String rest = url.substring(URL_PREFIX.length());
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }
        int slash = rest.indexOf('/');
        String hostPort = slash >= 0 ? rest.substring(0, slash) : rest;
        String dbName = slash >= 0 ? rest.substring(slash + 1) : "";
        String host = hostPort;
        int port = 5432;
        int colon = hostPort.lastIndexOf(':');
        if (colon >= 0 && hostPort.indexOf(']', colon) < 0) {
            host = hostPort.substring(0, colon);
            port = Integer.parseInt(hostPort.substring(colon + 1));
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("Server", host);
        result.put("Port", Integer.valueOf(port));
        result.put("DBName", dbName);
        return result;
    }

    public List<String> getTables(Connection connection, String schema) throws SQLException {
        List<String> tables = new ArrayList<String>();
        String sql = "SELECT table_name FROM information_schema.tables"
                + " WHERE table_schema = ? AND table_type = 'BASE TABLE' ORDER BY table_name";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
        }
        return tables;
    }

    public void validateVersion(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String version = metaData.getDatabaseProductVersion();
        int major = metaData.getDatabaseMajorVersion();
        LOGGER.info("PostgreSQL server version: " + version);
        if (major < 10) {
            throw new SQLException("Unsupported PostgreSQL version " + version + ": 10 or later is required");
        }
    }

    public void createDB(String url, String user, String password) throws SQLException {
        String dbName = (String) splitConnectionURL(url).get("DBName");
        try (Connection connection = DriverManager.getConnection(maintenanceURL(url), user, password)) {
            boolean exists;
            try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
                ps.setString(1, dbName);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            if (exists) {
                LOGGER.info("Database " + dbName + " already exists");
                return;
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE DATABASE " + sqlGenerator.getDBSpecificTableName(dbName)
                        + " OWNER " + sqlGenerator.getDBSpecificTableName(user));
            }
            LOGGER.info("Created database " + dbName);
        }
    }

    public void prepareDatabase(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT current_database()")) {
            if (rs.next()) {
                LOGGER.info("Preparing database " + rs.getString(1));
            }
        }
    }

    public boolean startDB(String url, String user, String password) throws Exception {
        Map<String, Object> parts = splitConnectionURL(url);
        String host = (String) parts.get("Server");
        int port = (Integer) parts.get("Port");
        if (dbInitializer.checkServerStatus(host, port, user)) {
            LOGGER.info("Database server already running on " + host + ":" + port);
            return false;
        }
        dbInitializer.startDBServer(port, host, user, password);
        return true;
    }

    public void shutDownDB(String url, String user, String password) throws Exception {
        Map<String, Object> parts = splitConnectionURL(url);
        dbInitializer.stopDBServer((Integer) parts.get("Port"), (String) parts.get("Server"), user, password);
    }

    private static String maintenanceURL(String url) {
        int start = url.indexOf('/', URL_PREFIX.length());
        if (start < 0) {
            return url + "/postgres";
        }
        int query = url.indexOf('?', start);
        return url.substring(0, start + 1) + "postgres" + (query >= 0 ? url.substring(query) : "");
    }
}
