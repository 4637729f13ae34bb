/*
 * Checks PlayerActivity's error reporting against an HttpServer on a free loopback port, which
 * turns each request to /client-error into one queued line of the form "METHOD dcportal-header
 * decoded-body". The handler holds each request until callerReturned reaches zero, so a report
 * sent in the background can be told apart from one sent while reportError is still running. One
 * test covers dropping before setup and the once-a-minute cooldown. The other covers the order of
 * a crash report and the earlier default handler.
 */
package net.quamefen.clashgoplugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {
    /**
     * Captured when the test object is built, before setupErrorReporter installs its own default
     * handler, so stop() can put it back for later tests.
     */
    private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * A count of zero makes await return at once, so requests are held only while a test has set a
     * fresh latch; it is volatile because the server thread reads it.
     */
    private volatile CountDownLatch callerReturned = new CountDownLatch(0);
    private HttpServer server;
    private String url;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/client-error", exchange -> {
            String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim(), StandardCharsets.UTF_8);
            try {
                // If reportError sent on the caller's thread, it would block on its own response
                // and the latch would never be counted down in time, so after 3 s the marker is
                // added and the equality assert fails.
                if (!callerReturned.await(3, SECONDS)) {
                    body += " [sent before the caller returned]";
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("dcportal") + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // This is the base URL only, so the reporter must add the /client-error path itself or
        // nothing reaches the handler.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // ErrorReporter keeps its setup and cooldown in static fields for the whole JVM.
        ReflectionHelpers.setStaticField(ErrorReporter.class, "url", null);
        // Zero puts the cooldown in the past, so each test's first report goes out whatever an
        // earlier test sent.
        ReflectionHelpers.setStaticField(ErrorReporter.class, "lastReportTimeMs", 0L);
    }

    @After
    public void stop() {
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    @Test
    public void reportsAfterSetupAtMostOnceAMinute() throws Exception {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Setup has not run yet, so this must send nothing; the first polled line is then the boom
        // report.
        activity.reportError("too early", "at nowhere");
        activity.setupErrorReporter(url, "portal7", "user9");
        callerReturned = new CountDownLatch(1);
        activity.reportError("boom", "at Game.update");
        callerReturned.countDown();
        assertEquals("POST portal7 userId=user9&message=UNITY: boom&stackTrace=at Game.update", received.poll(10, SECONDS));
        activity.reportError("again", "at Game.update");
        // This is sent within a minute of boom, so nothing may arrive during the 1 s wait.
        assertNull(received.poll(1, SECONDS));
    }

    @Test
    public void crashIsReportedBeforeTheEarlierHandlerGetsIt() throws Exception {
        List<String> earlier = new ArrayList<>();
        // peek shows the report still waiting in the queue when the earlier handler runs; null
        // there would mean the handler was called before the report reached the server.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> earlier.add(e.getMessage() + " after " + received.peek()));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        activity.setupErrorReporter(url, "portal7", "user9");
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        worker.start();
        worker.join();
        String report = received.poll(10, SECONDS);
        assertTrue(report, report.startsWith("POST portal7 userId=user9&message=ANDROID: crash&stackTrace="
                + "java.lang.IllegalStateException: crash"));
        // A crash on the main thread, whose process ends right after the handlers.
        ReflectionHelpers.setStaticField(ErrorReporter.class, "lastReportTimeMs", 0L);
        // Called directly on the test thread after the cooldown reset above, so "main after ..."
        // holds only if the report is delivered before this call hands on to the earlier handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("main"));
        String mainReport = received.poll(10, SECONDS);
        assertTrue(mainReport, mainReport.startsWith("POST portal7 userId=user9&message=ANDROID: main&stackTrace="));
        assertEquals(List.of("crash after " + report, "main after " + mainReport), earlier);
    }
}
