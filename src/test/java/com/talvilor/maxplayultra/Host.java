/*
 * Turns a test method into an interactive command loop, so an outside process can drive one
 * running app. Each stdin line is mapped to an AppDriver call, and every Throwable, assertion
 * failures included, becomes an error line. That way one bad command never ends the session.
 * restart swaps in the driver it returns, so later commands act on the new one.
 */
package com.talvilor.maxplayultra;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity in Robolectric and reads one command a line from stdin: tap TAG,
 * hold TAG (a tag, or the text of an untagged button), type TAG TEXT (TAG "focused": the field with
 * focus), key NAME, wait SECONDS, shot FILE, text, restart. Each answer ends with "ok" or "error: ...". Not run by mvn test (no Test suffix); build/start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    @Test public void session() throws Exception {
        AppDriver app = new AppDriver();
        app.pace = 50;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        System.out.println("ready");
        for (String line; (line = in.readLine()) != null; ) {
            // The split is capped at three parts, so type keeps the spaces in its text; tap and
            // hold take the whole rest of the line instead, keeping spaces in a button's text.
            String[] word = line.trim().split(" ", 3);
            try {
                switch (word[0]) {
                    case "tap" -> app.tap(line.trim().substring(4));
                    case "hold" -> app.hold(line.trim().substring(5));
                    case "type" -> app.type(word[1], word.length > 2 ? word[2] : "");
                    case "key" -> app.key(word[1]);
                    // Seconds may be fractional and are converted to rounded milliseconds for
                    // idle.
                    case "wait" -> app.idle(Math.round(Double.parseDouble(word[1]) * 1000));
                    case "shot" -> app.shot(word[1]);
                    case "text" -> System.out.print(app.text());
                    case "restart" -> app = app.restart();
                    // Blank lines and a lone "#" word skip the answer entirely, not even "ok",
                    // through continue.
                    case "", "#" -> { continue; }
                    default -> throw new IllegalArgumentException("unknown command " + word[0]);
                }
                System.out.println("ok");
            } catch (Throwable error) {
                System.out.println("error: " + error);
            }
            // Flushes after each answer so the reading process sees it at once.
            System.out.flush();
        }
    }
}
