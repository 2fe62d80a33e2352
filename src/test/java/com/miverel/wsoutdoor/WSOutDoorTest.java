/*
 * Runs WSOutDoor end to end against the stub SOAP server, which startServer launches once per
 * class as a separate Java process and stopServer ends. Each test fills params, then send builds a
 * WSOutDoor whose Receiver stores the reply or error text in result. Robolectric does not run
 * started services by itself, so send keeps taking each started Intent, runs SOAPHelper on it and
 * idles the main looper until result is set or 30 seconds pass.
 */
package com.miverel.wsoutdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSOutDoorTest {

    private static Process server;
    private static String host;
    private final HashMap<String, String> params = new HashMap<>();
    private String result;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WSOutDoorServer.java", "0").start();
        String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The server's first output line ends in its port, as in "Listening on port N"; the text
        // after the last space is taken, so port 54321 gives localhost:54321.
        host = "localhost:" + ready.substring(ready.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void sendHandsTheFunctionReplyToOnDataReceived() throws Exception {
        // Kolkata is 5 h 30 min off UTC, and the server accepts only identifiers naming a recent
        // UTC ten-minute slot, so this fails if the identifier's time followed the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        params.put("ville", "Lyon");
        params.put("nom", "Ana");
        // The server lists parameters sorted by name, so nom comes first although ville was put in
        // first.
        assertEquals("Hello(nom=Ana, ville=Lyon)", send(host));
    }

    @Test
    public void sendHandsAFailureToOnErrorReceived() throws Exception {
        // Binding port 0 and closing it leaves a port with no listener, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertTrue(send("localhost:" + closed.getLocalPort()).startsWith("error java.net.ConnectException"));
    }

    private String send(String server) throws Exception {
        new WSOutDoor(RuntimeEnvironment.getApplication(), server, "Hello", params, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                result = data;
            }

            @Override
            public void onErrorReceived(String error) {
                result = "error " + error;
            }
        }).send();
        // Android's part: runs each started service
        long end = System.currentTimeMillis() + 30000;
        while (result == null && System.currentTimeMillis() < end) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                Robolectric.buildService(SOAPHelper.class, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Stays null if 30 seconds pass with no reply, which makes the caller's assertion fail.
        return result;
    }
}
