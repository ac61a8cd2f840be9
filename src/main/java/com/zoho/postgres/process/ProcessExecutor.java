/*
 * Starts one external process from settings gathered by the Builder: the command, up to three
 * loggers, extra environment variables, values to mask and the script flag. execute must run
 * before dump, because dump reads the streams of the process that execute stored. dump drains the
 * output and error streams at the same time, logs each line with masked values replaced, and
 * raises a shared flag when a line matches an error message. close deletes the temporary script
 * when there is one; it does not stop the process.
 */
package com.zoho.postgres.process;

import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a command with extra environment variables. In script mode the command is written as one line into a
 * temporary script that is run by the shell (cmd on Windows), so that pipelines such as "a | b" work.
 */
public class ProcessExecutor implements AutoCloseable {

    /**
     * Written in place of each value to mask, in every logged line.
     */
    private static final String MASK = "*****";

    private final List<String> command;
    private final Logger processLogger;
    private final Logger inputStreamLogger;
    private final Logger errorStreamLogger;
    private final Properties environmentProps;
    private final List<String> valuesToMask;
    private final boolean writeToFile;
    /**
     * Set only by execute in script mode, and deleted by close.
     */
    private Path script;
    /**
     * Null until execute runs, so calling dump earlier fails.
     */
    private Process process;

    private ProcessExecutor(Builder builder) {
        this.command = builder.command;
        this.processLogger = builder.processLogger;
        this.inputStreamLogger = builder.inputStreamLogger;
        this.errorStreamLogger = builder.errorStreamLogger;
        this.environmentProps = builder.environmentProps;
        this.valuesToMask = builder.valuesToMask;
        this.writeToFile = builder.writeToFile;
    }

    public Process execute() throws IOException {
        // Without script mode, the argument list goes straight to ProcessBuilder, so no shell
        // interprets pipes or variables.
        List<String> processCommand = command;
        if (writeToFile) {
            boolean windows = OSCheckUtil.isWindows();
            List<String> words = new ArrayList<>();
            for (String arg : command) {
                words.add(quote(arg, windows));
            }
            script = Files.createTempFile("pgmigrate", windows ? ".bat" : ".sh");
            // All words go onto one line, so an argument "|" stays bare and the shell reads it as
            // a pipe: [a, |, b] becomes the line "a | b".
            Files.write(script, Collections.singletonList(String.join(" ", words)), StandardCharsets.UTF_8);
            processCommand = windows ? Arrays.asList("cmd", "/c", script.toString()) : Arrays.asList("sh", script.toString());
        }
        // Logs the command as given, not the script wrapper, and log masks the values listed in
        // valuesToMask.
        log(processLogger, "Executing command :: " + String.join(" ", command));
        ProcessBuilder processBuilder = new ProcessBuilder(processCommand);
        if (environmentProps != null) {
            // The variables are added to the environment that the child inherits, and a key that
            // already exists is overwritten. stringPropertyNames also includes keys from the
            // Properties defaults.
            for (String key : environmentProps.stringPropertyNames()) {
                processBuilder.environment().put(key, environmentProps.getProperty(key));
            }
        }
        process = processBuilder.start();
        return process;
    }

    // an argument with white space is written in double quotes unless it is quoted already
    private static String quote(String arg, boolean windows) {
        // Length above 1 keeps a lone double quote from counting as already quoted.
        boolean quoted = arg.length() > 1 && arg.startsWith("\"") && arg.endsWith("\"");
        // (?s) lets .* span line breaks, so matches works for multi-line arguments. An argument
        // without white space is returned bare, so the shell still expands a $ or reads a | in it.
        if (quoted || !arg.matches("(?s).*\\s.*")) {
            return arg;
        }
        // On Unix, the characters ", \, $ and ` get a backslash inside the double quotes, so the
        // shell takes them literally: a $HOME becomes "a \$HOME". On Windows, the argument is only
        // wrapped.
        return windows ? "\"" + arg + "\"" : "\"" + arg.replaceAll("([\"\\\\$`])", "\\\\$1") + "\"";
    }

    /**
     * Reads the output and the error stream to their end and logs each line. The error flag is set for a line that
     * holds one of the error messages and none of the messages to ignore (case-insensitive).
     */
    public void dump(List<String> errMsgs, List<String> ignoreMsgs, AtomicBoolean errorFlag) throws InterruptedException {
        // The error stream is read on its own thread so both pipes drain together. Reading one
        // after the other could block once the process fills the unread pipe.
        Thread errorReader = new Thread(() -> read(process.getErrorStream(), errorStreamLogger, errMsgs, ignoreMsgs, errorFlag));
        errorReader.start();
        read(process.getInputStream(), inputStreamLogger, errMsgs, ignoreMsgs, errorFlag);
        // Returns once both streams reach their end; the process exit code is not checked here.
        errorReader.join();
    }

    private void read(InputStream stream, Logger logger, List<String> errMsgs, List<String> ignoreMsgs, AtomicBoolean errorFlag) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log(logger, line);
                // Lowercasing with Locale.ENGLISH makes the match case-insensitive and unaffected
                // by the default locale.
                String lowerCaseLine = line.toLowerCase(Locale.ENGLISH);
                // Both reader threads may set the same flag; it is only ever set to true, never
                // cleared. With error message "error" and ignore message "does not exist", the
                // line "ERROR: role x does not exist" leaves the flag unchanged.
                if (errorFlag != null && contains(lowerCaseLine, errMsgs) && !contains(lowerCaseLine, ignoreMsgs)) {
                    errorFlag.set(true);
                }
            }
        } catch (IOException e) {
            // A read failure is only logged, so dump still returns normally.
            log(processLogger, "Exception while reading the process output :: " + e.getMessage());
        }
    }

    private static boolean contains(String line, List<String> messages) {
        // A null list matches nothing: null errMsgs never raises the flag, and null ignoreMsgs
        // ignores no line.
        return messages != null && messages.stream().anyMatch(message -> line.contains(message.toLowerCase(Locale.ENGLISH)));
    }

    private void log(Logger logger, String message) {
        // With no logger, the line is dropped, although read still drains the stream and checks it
        // for errors.
        if (logger != null) {
            for (String value : valuesToMask) {
                // Empty values are skipped because replacing "" would insert the mask between
                // every character.
                if (value != null && !value.isEmpty()) {
                    message = message.replace(value, MASK);
                }
            }
            logger.log(Level.INFO, message);
        }
    }

    @Override
    public void close() throws IOException {
        // Deletes only the script; a running process keeps running.
        if (script != null) {
            Files.deleteIfExists(script);
        }
    }

    public static class Builder {
        private final List<String> command;
        private Logger processLogger;
        private Logger inputStreamLogger;
        private Logger errorStreamLogger;
        private Properties environmentProps;
        /**
         * Empty by default, so nothing is masked unless the caller sets values.
         */
        private List<String> valuesToMask = Collections.emptyList();
        private boolean writeToFile;

        public Builder(List<String> command) {
            this.command = command;
        }

        public Builder setProcessLogger(Logger processLogger) {
            this.processLogger = processLogger;
            return this;
        }

        public Builder setInputStreamLogger(Logger inputStreamLogger) {
            this.inputStreamLogger = inputStreamLogger;
            return this;
        }

        public Builder setErrorStreamLogger(Logger errorStreamLogger) {
            this.errorStreamLogger = errorStreamLogger;
            return this;
        }

        public Builder setEnvironmentProps(Properties environmentProps) {
            this.environmentProps = environmentProps;
            return this;
        }

        public Builder setValuesToMask(List<String> valuesToMask) {
            this.valuesToMask = valuesToMask;
            return this;
        }

        public Builder writeToFile() {
            this.writeToFile = true;
            return this;
        }

        /**
         * The executor holds the same list and Properties objects the builder was given, not
         * copies.
         */
        public ProcessExecutor build() {
            return new ProcessExecutor(this);
        }
    }
}
