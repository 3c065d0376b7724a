/*
 * Boots MainActivity through its whole visible lifecycle, then replays the channel calls listed in
 * the calls system property and prints each reply. Each call is split into a channel/method word
 * and key=value arguments, then sent through DartSide, so the replies match what the Dart side
 * would receive.
 */
package com.torvotia.app;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does, then sends the calls given in -Dcalls as the Dart side would,
 * printing each reply. Calls are separated by ';', each "channel/method key=value ...";
 * true and false arrive as Boolean, other values as String. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().get();
        // With no property the split gives one empty word, which the check below skips; "a/b
        // x=1;c/d" gives two calls.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            // Skips empty calls, such as the one left after a trailing ';'.
            if (words[0].isEmpty()) continue;
            // lastIndexOf keeps any slash inside the channel name, so
            // "blackcat/screenshot_event/m" splits into channel "blackcat/screenshot_event" and
            // method "m"; a word with no slash gives -1, and the substring below then throws.
            int slash = words[0].lastIndexOf('/');
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                // The limit of 2 keeps later '=' in the value, so "q=a=b" maps q to "a=b"; a word
                // without '=' maps to "".
                String[] pair = words[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                // Only the exact lowercase words become Boolean; "True" and "1" stay Strings.
                arguments.put(pair[0], value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
            }
            Object reply = DartSide.call(activity, words[0].substring(0, slash), words[0].substring(slash + 1), arguments);
            System.out.println(words[0] + " " + arguments + " -> " + reply);
        }
    }
}
