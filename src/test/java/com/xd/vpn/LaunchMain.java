/*
 * Runs the app inside a JUnit test under Robolectric so a person can drive it by hand from a
 * terminal. main runs this class through JUnitCore, prints each failure's trace and ends the
 * process with the outcome. run builds one AppHost, maybe stops its config server, starts the app
 * and prints its state, then applies one command per input line to that same host. After each
 * command it reports and resets the count of exit requests the app made.
 */
package com.xd.vpn;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against the config server stand-in and follows commands from
 * standard input, one a line: tap ID_NAME, wait SECONDS, screen, back, quit. With -Dserver=off the
 * config server is stopped before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMain {

    public static void main(String[] args) {
        // Exit code 0 only when run() passed; any failure gives 1.
        Result result = JUnitCore.runClasses(LaunchMain.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        // Only the exact value "off" stops the server; no property, or any other value, leaves it
        // running.
        if (System.getProperty("server", "on").equals("off")) {
            host.server.stop();
            System.out.println("config server stopped");
        } else {
            System.out.println("config server at " + host.server.url());
        }
        host.start();
        // run takes milliseconds, as the wait command shows, so the app gets 16 seconds before the
        // first state line.
        host.run(16000);
        System.out.println("state " + host.activity().vpnState + ":" + host.screen());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Both end of input and a trimmed "quit" end the loop, and either way close() still runs.
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            // An empty line splits to a single "" and falls to the help text.
            String[] command = line.trim().split("\\s+");
            try {
                switch (command[0]) {
                    case "tap":
                        // "tap" with no name indexes past the array; that RuntimeException is
                        // caught below and printed.
                        host.tap(command[1]);
                        host.run(500);
                        break;
                    case "wait":
                        // Seconds become milliseconds: "wait 3" runs 3000 ms; a non-number throws
                        // NumberFormatException, caught below.
                        host.run(Long.parseLong(command[1]) * 1000);
                        break;
                    case "screen":
                        System.out.println("state " + host.activity().vpnState + ":" + host.screen());
                        break;
                    case "back":
                        host.activity().onBackPressed();
                        host.run(500);
                        break;
                    default:
                        System.out.println("commands: tap ID_NAME, wait SECONDS, screen, back, quit");
                }
            } catch (RuntimeException e) {
                // A failing command only prints; checked exceptions are not caught here and end
                // the test.
                System.out.println("error: " + e);
            }
            if (host.exits > 0) {
                System.out.println("the app asked to end its process " + host.exits + " time(s)");
                // Reset so the next report counts only requests made during the next command.
                host.exits = 0;
            }
        }
        host.close();
    }
}
