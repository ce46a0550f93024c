package com.calvodex.testsupport;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a command-line tool of the program in a JVM of its own, as its README command does. */
public final class Programs {

    private Programs() {
    }

    /** The exit code and the output of the tool, run on that server home (from its bin folder) with that input. */
    public static Result run(File home, String input, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dserver.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        File bin = new File(home, "bin");
        bin.mkdirs();
        Process process = new ProcessBuilder(command).directory(bin).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    public record Result(int exitCode, String output) {
    }
}
