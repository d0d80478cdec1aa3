// Stand-in for a Paper server, not the real one: the program. It loads the plugin jars named on its command
// line into the current folder's server, then carries out standard input line by line while ticks run.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        for (String jar : args) server.loadJar(new File(jar));

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) input.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            input.add("stop");
        }, "stand-in input");
        reader.setDaemon(true);
        reader.start();

        // Each pass is one tick of 50 ms; "wait <seconds>" holds the input back while ticks go on.
        long waitUntil = 0;
        long nextTick = System.nanoTime();
        while (true) {
            String line;
            while (System.currentTimeMillis() >= waitUntil && (line = input.poll()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                if (trimmed.equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                if (trimmed.startsWith("wait ")) {
                    waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(trimmed.substring(5)) * 1000);
                    continue;
                }
                try {
                    server.handle(line);
                } catch (RuntimeException e) {
                    System.out.println("SERVER: " + e);
                }
            }
            server.tick(1);
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
    }
}
