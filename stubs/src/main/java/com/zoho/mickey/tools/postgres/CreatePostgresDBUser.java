// Stand-in for the host product's framework (PostgreSQL user creation): a plain working replacement, PostgreSQL only.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.mickey.tools.CreateDBUser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

public class CreatePostgresDBUser implements CreateDBUser {

    private static final Logger LOGGER = Logger.getLogger(CreatePostgresDBUser.class.getName());

    public CreatePostgresDBUser() {
    }

    @Override
    public void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword,
                           String user, String password, String tablespace) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, superUser, superUserPassword)) {
            boolean exists;
            try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
                ps.setString(1, user);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            String role = "\"" + user.replace("\"", "\"\"") + "\"";
            String literal = "'" + password.replace("'", "''") + "'";
            try (Statement statement = connection.createStatement()) {
                if (exists) {
                    statement.execute("ALTER ROLE " + role + " WITH PASSWORD " + literal);
                    LOGGER.info("Role " + user + " exists: password updated");
                } else {
                    statement.execute("CREATE ROLE " + role + " WITH LOGIN CREATEDB PASSWORD " + literal);
                    LOGGER.info("Role " + user + " created");
                }
            }
        }
    }
}
