// Stand-in for the host product's framework (PostgreSQL server initializer): a plain working replacement, PostgreSQL only.
package com.adventnet.db.adapter.postgres;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPostgresDBInitializer {

    private static final Logger LOGGER = Logger.getLogger(DefaultPostgresDBInitializer.class.getName());

    private static final long WAIT_MILLIS = 60000L;
    private static final long POLL_MILLIS = 500L;
    private static final int CONNECT_TIMEOUT_MILLIS = 1000;
    private static final List<String> PG_CTL_ERRORS = Arrays.asList("could not", "fatal");

    private String dbHome;

    public DefaultPostgresDBInitializer() {
    }

    public void initialize(Properties props) {
        Object home = props.get("db.home");
        dbHome = home == null ? null : String.valueOf(home);
    }

    public void startDBServer(int port, String host, String user, String password) throws Exception {
        runPgCtl(port, "start");
        if (!isServerStarted(port, host, user)) {
            throw new Exception("PostgreSQL server in " + dbHome + " did not start on " + host + ":" + port);
        }
    }

    public void stopDBServer(int port, String host, String user, String password) throws Exception {
        runPgCtl(port, "stop -m fast");
        if (!isServerStopped(port, host, user)) {
            throw new Exception("PostgreSQL server in " + dbHome + " did not stop on " + host + ":" + port);
        }
    }

    public boolean checkServerStatus(String host, int port, String user) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isServerStarted(int port, String host, String user) {
        return waitForStatus(port, host, user, true);
    }

    public boolean isServerStopped(int port, String host, String user) {
        return !waitForStatus(port, host, user, false);
    }

    public void dump(Process process, Logger logger, List<String> errMsgs, AtomicBoolean errorFlag) {
        Thread out = startReader(process.getInputStream(), logger, errMsgs, errorFlag, "stdout");
        Thread err = startReader(process.getErrorStream(), logger, errMsgs, errorFlag, "stderr");
        try {
            process.waitFor();
            out.join(1000L);
            err.join(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runPgCtl(int port, String action) throws Exception {
        if (dbHome == null) {
            throw new Exception("db.home is not set");
        }
        File dataDir = new File(dbHome, "data");
        String commandLine = shellQuote(new File(new File(dbHome, "bin"), "pg_ctl").getPath())
                + " -w -D " + shellQuote(dataDir.getPath())
                + " -o " + shellQuote("-p " + port) + " " + action;
        List<String> command = new ArrayList<String>();
        if (isRoot()) {
            String owner = Files.getOwner(dataDir.toPath()).getName();
            command.add("su");
            command.add(owner);
            command.add("-c");
            command.add(commandLine);
        } else {
            command.add("/bin/sh");
            command.add("-c");
            command.add(commandLine);
        }
        LOGGER.info("Running: " + command);
        Process process = new ProcessBuilder(command).start();
        process.getOutputStream().close();
        AtomicBoolean errorFlag = new AtomicBoolean(false);
        dump(process, LOGGER, PG_CTL_ERRORS, errorFlag);
        if (errorFlag.get() || process.exitValue() != 0) {
            LOGGER.warning("pg_ctl " + action + " reported a problem (exit code " + process.exitValue() + ")");
        }
    }

    private boolean waitForStatus(int port, String host, String user, boolean wanted) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        boolean running = checkServerStatus(host, port, user);
        while (running != wanted && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            running = checkServerStatus(host, port, user);
        }
        return running;
    }

    private static Thread startReader(final InputStream stream, final Logger logger, final List<String> errMsgs,
                                      final AtomicBoolean errorFlag, final String name) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (logger != null) {
                            logger.info(line);
                        }
                        if (errorFlag != null && errMsgs != null) {
                            String lower = line.toLowerCase(Locale.ENGLISH);
                            for (String msg : errMsgs) {
                                if (msg != null && lower.contains(msg.toLowerCase(Locale.ENGLISH))) {
                                    errorFlag.set(true);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.FINE, "Stopped reading process " + name, e);
                }
            }
        }, "process-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
