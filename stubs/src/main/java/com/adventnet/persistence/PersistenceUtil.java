// Stand-in for the host product's framework (persistence utilities): a plain working replacement, PostgreSQL only.
package com.adventnet.persistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceUtil {

    private static final Logger LOGGER = Logger.getLogger(PersistenceUtil.class.getName());

    public static boolean updatePasswordInDBConf(String password) {
        Path conf = Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf");
        try {
            List<String> lines = Files.readAllLines(conf, StandardCharsets.UTF_8);
            List<String> updated = new ArrayList<String>();
            boolean replaced = false;
            for (String line : lines) {
                if (line.matches("\\s*password\\s*[=:].*")) {
                    updated.add("password=" + password);
                    replaced = true;
                } else {
                    updated.add(line);
                }
            }
            if (!replaced) {
                updated.add("password=" + password);
            }
            Files.write(conf, updated, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not update the password in " + conf, e);
            return false;
        }
    }

    public static DBPasswordProvider getDBPasswordProvider(String user) {
        return new DBPasswordProvider();
    }
}
