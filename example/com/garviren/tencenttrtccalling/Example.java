/*
 * Drives the two modules from standard input under Robolectric. A reader thread turns each
 * non-blank line into a task on the bridge looper and counts it in `running`. `runCommand` splits
 * the line, parses its JSON and reflectively calls the matching `jsmethod_`. The test thread
 * meanwhile pumps the main looper, so work that the modules post there still runs. It stops once
 * `eof` is set and no command has been in flight for over a second.
 */
package com.garviren.tencenttrtccalling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: does the engine's part and no more. It builds an Activity, a UZWebView and both
 * modules on the main thread, reads lines "Module.method {json}" from standard input, runs each
 * jsmethod on a JS-bridge thread with a Looper while the main looper keeps running, and prints
 * every answer and event as "user ret|err Module.method {json}".
 * Run: java ... com.garviren.tencenttrtccalling.Example USER (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    // A system property, as the test runs in Robolectric's own class loader.
    private static final String user = System.getProperty("example.user", "user");

    /**
     * The argument must become the system property before JUnitCore starts, since `user` is read
     * when Robolectric loads the class.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("example.user", args[0]);
        }
        // The process exits with 0 only when the test passed, and with 1 otherwise.
        System.exit(JUnitCore.runClasses(Example.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // `setup()` takes the activity through its lifecycle to a resumed state, so the modules
        // get a live Activity as context.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView webView = new UZWebView(activity);
        // The part of a command before the dot must equal one of these keys, for example
        // "RYTrtcCalling" in "RYTrtcCalling.login {}".
        final Map<String, UZModule> modules = new HashMap<>();
        modules.put("RYTrtcCalling", new RYTrtcCalling(webView));
        modules.put("RYCallingModule", new RYCallingModule(webView));

        // Posted commands run one at a time, in input order, on this looper rather than on the
        // main thread.
        HandlerThread bridge = new HandlerThread("js-bridge");
        bridge.start();
        final Handler bridgeHandler = new Handler(bridge.getLooper());
        // Counts commands posted but not yet finished. It is raised before the post, so the main
        // loop never sees zero while a command is still queued.
        final AtomicInteger running = new AtomicInteger();
        // Set once reading ends, whether by end of input or by a read error, so the main loop can
        // end in both cases.
        final AtomicBoolean eof = new AtomicBoolean();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        final String command = line.trim();
                        // Blank lines are skipped without being counted.
                        if (command.isEmpty()) {
                            continue;
                        }
                        running.incrementAndGet();
                        bridgeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    runCommand(command, modules, activity);
                                } finally {
                                    // The count drops in `finally`, so a command that throws past
                                    // `runCommand` still lets the loop end.
                                    running.decrementAndGet();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the loop and after any caught exception alike.
                eof.set(true);
            }
        }).start();

        // The driver can start sending commands once this line appears.
        print(user + " ready");
        // Keeps the UI looper turning; ends a second after the input ends and the last call returns.
        long quietSince = 0;
        while (true) {
            // Runs the tasks due on the paused main looper. Without this, anything posted to the
            // main thread, such as the calling component's state changes and events, would never
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            if (eof.get() && running.get() == 0) {
                // Zero marks "not quiet yet". Once `eof` is true and nothing runs, the condition
                // stays true, because no new commands can arrive. For example, if it first holds
                // at t=5000 ms, the loop breaks at the first check after t=6000 ms.
                if (quietSince == 0) {
                    quietSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - quietSince > 1000) {
                    break;
                }
            }
            // The 10 ms pause keeps the loop from spinning while the looper is empty.
            Thread.sleep(10);
        }
        // Quitting the bridge looper lets its thread end; by now no command is pending.
        bridge.quit();
    }

    /**
     * Synchronized so that lines printed from the bridge and main threads never interleave.
     */
    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /**
     * For "RYTrtcCalling.login {"userId":"a"}", `name` is "RYTrtcCalling.login", the module key is
     * "RYTrtcCalling" and the method is `jsmethod_login`. With no space the params are {}. With no
     * dot the module is null and the command fails. With several dots the module is the text
     * before the first dot.
     */
    private static void runCommand(String command, Map<String, UZModule> modules, Activity activity) {
        int space = command.indexOf(' ');
        final String name = space < 0 ? command : command.substring(0, space);
        int dot = name.indexOf('.');
        try {
            // Malformed JSON throws here and is reported on the "failed" line.
            JSONObject params = new JSONObject(space < 0 ? "{}" : command.substring(space + 1));
            UZModule module = dot < 0 ? null : modules.get(name.substring(0, dot));
            if (module == null) {
                throw new IllegalArgumentException("no module in " + name);
            }
            // Each answer is printed, whether it is a single reply or one of a stream of events.
            UZModuleContext context = new UZModuleContext(params, activity, new UZModuleContext.Callback() {
                @Override
                public void onAnswer(boolean ok, JSONObject answer, boolean keep) {
                    print(user + " " + (ok ? "ret " : "err ") + name + " " + answer);
                }
            });
            // `getMethod` finds only public methods taking exactly one UZModuleContext; otherwise
            // NoSuchMethodException ends up on the "failed" line.
            module.getClass().getMethod("jsmethod_" + name.substring(dot + 1), UZModuleContext.class).invoke(module, context);
        } catch (Exception e) {
            // For a reflective call the cause is the exception the module method threw, so it is
            // printed in place of the InvocationTargetException wrapper.
            print(user + " failed " + command + ": " + (e.getCause() != null ? e.getCause() : e));
        }
    }
}
