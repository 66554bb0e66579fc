package com.torrotro.deployit;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program's main class (what server.sh runs) in its own JVM, with the given directory as server home; its output
 * is collected and its prompts can be answered line by line.
 */
class JavaProcess {

    private final Process process;
    private final StringBuffer output = new StringBuffer();
    private int answered;

    JavaProcess(File home, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).directory(home).redirectErrorStream(true).start();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    InputStream in = process.getInputStream();
                    for (int n; (n = in.read(buffer)) > 0;) {
                        output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    }
                } catch (IOException ignore) {
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    String output() {
        return output.toString();
    }

    /** Waits until the output (after the part already answered) holds the text. */
    JavaProcess await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (output.indexOf(text, answered) < 0) {
            if (!process.isAlive()) {
                Thread.sleep(300);
                if (output.indexOf(text, answered) >= 0) {
                    break;
                }
                fail("No '" + text + "' in the output:\n" + output);
            }
            if (System.currentTimeMillis() > end) {
                process.destroyForcibly();
                fail("No '" + text + "' in the output:\n" + output);
            }
            Thread.sleep(50);
        }
        return this;
    }

    /** Waits for the question, then types the answer once its prompt is shown. */
    JavaProcess answer(String question, String line) throws IOException, InterruptedException {
        await(question);
        int at = output.indexOf(question, answered);
        long end = System.currentTimeMillis() + 30000;
        while (output.indexOf("]: ", at) < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        answered = output.length();
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        return this;
    }

    int exitCode() throws InterruptedException {
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("Still running:\n" + output);
        }
        Thread.sleep(200);
        return process.exitValue();
    }

    /** Sends SIGTERM, as Ctrl-C or kill would (Process.destroy would also close the output before it is read). */
    void stop() throws Exception {
        Object handle = Process.class.getMethod("toHandle").invoke(process);
        Class.forName("java.lang.ProcessHandle").getMethod("destroy").invoke(handle);
    }
}
