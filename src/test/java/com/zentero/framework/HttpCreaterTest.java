/*
 * Tests HttpCreater's POST against a local com.sun.net.httpserver server on a free port. The
 * server puts the received request body into its reply, so the form encoding can be checked. post
 * records the callback's state, its JSON and whether it ran on the main thread, then spins the
 * main looper until the callback has fired. await and serve are public and static because
 * QcoinActivityTest uses them too.
 */
package com.zentero.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpCreaterTest {

    /** 跑主线程消息直到条件成立（最多10秒） */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Under Robolectric, the main looper only runs queued messages when it is idled, so a
        // result posted from the request thread would never arrive without the idle call; the
        // assertion fails the test once 10 seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Zero means that no callback has arrived yet. post waits for a nonzero value, so a callback
     * that reports 0 would wait until await fails.
     */
    int state;
    JSONObject json;
    boolean onMain;

    void post(String url) throws Exception {
        // LinkedHashMap keeps insertion order, so the body must list b before a. The values need
        // UTF-8 percent-encoding: 中 becomes %E4%B8%AD and & becomes %26.
        LinkedHashMap params = new LinkedHashMap();
        params.put("b", "中");
        params.put("a", "1&");
        new HttpCreater().create(Robolectric.setupActivity(Activity.class), HttpRequestMode.POST, url, params, null,
                (s, j) -> { state = s; json = j; onMain = Looper.myLooper() == Looper.getMainLooper(); }).start();
        await(() -> state != 0);
    }

    public static String serve(String reply) throws Exception {
        // Port 0 lets the system pick a free port, and the returned URL reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each BODY in the reply is replaced by the received request body, which the tests
            // then read back from the parsed JSON.
            byte[] out = reply.replace("BODY", body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
    }

    @Test
    public void postsFormInOrderAndParsesReplyOnUiThread() throws Exception {
        post(serve("{\"body\":\"BODY\"}"));
        assertEquals(HttpLoadThread.STATE_SUCCESS, state);
        assertTrue(onMain);
        assertEquals("b=%E4%B8%AD&a=1%26", json.getString("body"));
    }

    @Test
    public void notJsonGivesNullObject() throws Exception {
        // A reply that is not JSON still counts as success, with a null JSON object.
        post(serve("<html>"));
        assertEquals(HttpLoadThread.STATE_SUCCESS, state);
        assertNull(json);
    }

    @Test
    public void refusedConnectionReportsFailure() throws Exception {
        int port;
        // The socket is opened only to get a free port and is closed at once, so nothing listens
        // there and the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        post("http://127.0.0.1:" + port + "/x");
        assertEquals(HttpLoadThread.STATE_FAILED, state);
        assertNull(json);
    }
}
