// Stand-in for the host product's framework (PostgreSQL configuration utilities): a plain working replacement, PostgreSQL only.
package com.adventnet.db.adapter.postgres;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class PostgresConfUtil {

    private static final String SYSTEM_ID_LABEL = "Database system identifier:";

    public enum HBAFields {
        TYPE, DATABASE, USER, ADDRESS, AUTH_MODE
    }

    public static String getSystemIdentifier(File dbHome) throws Exception {
        String pgControlData = new File(new File(dbHome, "bin"), "pg_controldata").getPath();
        String dataDir = new File(dbHome, "data").getPath();
        ProcessBuilder builder = new ProcessBuilder(pgControlData, dataDir);
        builder.redirectErrorStream(true);
        builder.environment().put("LC_ALL", "C");
        Process process = builder.start();
        process.getOutputStream().close();
        String identifier = null;
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                if (line.startsWith(SYSTEM_ID_LABEL)) {
                    identifier = line.substring(SYSTEM_ID_LABEL.length()).trim();
                }
            }
        }
        int exitCode = process.waitFor();
        if (identifier == null) {
            throw new Exception("No system identifier from pg_controldata (exit code " + exitCode + "): " + output);
        }
        return identifier;
    }
}
