/*
 * Tests the network time sources against servers on loopback. A thread made by startNtpServer
 * answers one SNTP request, and a raw socket answers one HTTP request with a fixed Date header.
 * These feed NtpTrustedTime and HttpTrustedTime, each of which must report the server's time. The
 * third test gives NetworkTimeUpdateService an HTTP source that cannot connect, followed by the
 * NTP source. It then polls the value that ShadowSetTime kept from the service's setTime call.
 */
package com.norrelio.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The device clock from NTP and HTTP time servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkTimeTest.ShadowSetTime.class)
public class NetworkTimeTest {

    private static final long HOUR = 60 * 60 * 1000;
    /**
     * Seconds between the NTP epoch (1900) and the Unix epoch (1970): 70 years of 365 days plus 17
     * leap days, which is 25567 × 86400 = 2,208,988,800 seconds.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /** Device stand-in: keeps the time the app sets, which Robolectric's AlarmManager drops. */
    @Implements(AlarmManager.class)
    public static class ShadowSetTime extends ShadowAlarmManager {
        /**
         * This is written by whichever thread calls setTime and polled by the test thread, so
         * volatile makes the write visible. It stays 0 until something is set, and the poll loop
         * treats 0 as "not yet".
         */
        static volatile long sTime;

        @Implementation
        protected void setTime(long millis) {
            sTime = millis;
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** An SNTP server that answers one request with the given time (whole seconds). */
    private static int startNtpServer(long time) throws Exception {
        // Port 0 picks a free port. The socket is bound before the thread starts, so the port can
        // be returned at once and a request sent early is queued rather than lost.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (DatagramSocket s = socket) {
                byte[] buffer = new byte[48];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                // The SNTP reply echoes the client's transmit timestamp (bytes 40–47) as its
                // originate timestamp (bytes 24–31). This copy must happen before bytes 40–47 are
                // overwritten below.
                System.arraycopy(buffer, 40, buffer, 24, 8);
                // Leap indicator 0, version 3 in bits 3–5 and mode 4 (server) in bits 0–2: 4 | 24
                // = 28.
                buffer[0] = 4 | (3 << 3);
                buffer[1] = 1;
                long seconds = time / 1000 + OFFSET_1900_TO_1970;
                for (int i = 0; i < 8; i++) {
                    // The receive (32) and transmit (40) timestamps get the seconds big-endian in
                    // their first four bytes and a zero fraction. For i = 0 the shift is 24,
                    // giving the top byte. The zero fraction is why callers pass whole seconds.
                    buffer[32 + i] = buffer[40 + i] = i < 4 ? (byte) (seconds >> (24 - 8 * i)) : 0;
                }
                s.send(packet);
            } catch (Exception ignored) {
            }
        }).start();
        return socket.getLocalPort();
    }

    @Test
    public void ntpTimeIsTheServersTime() throws Exception {
        // The time is one hour ahead of the local clock, so a reading taken from the local clock
        // fails the assert. It is rounded down to whole seconds to match the zero fraction:
        // 1,000,000,001,234 + 3,600,000 becomes 1,000,003,601,000.
        long time = (System.currentTimeMillis() + HOUR) / 1000 * 1000;
        NtpTrustedTime ntp = new NtpTrustedTime(mContext, "127.0.0.1", startNtpServer(time));
        assertTrue(ntp.forceRefresh());
        assertEquals(time, ntp.currentTimeMillis(), 1000);
    }

    @Test
    public void httpTimeIsTheDateHeader() throws Exception {
        // a plain socket: com.sun.net.httpserver.HttpServer puts its own Date on every answer
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // One read lets the client's request arrive before the reply. Its content is
                    // not checked.
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: Wed, 01 Jul 2026 12:00:00 GMT\r\n"
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }).start();
            HttpTrustedTime http = new HttpTrustedTime(mContext,
                    "http://127.0.0.1:" + server.getLocalPort() + "/#ignoreCertificateErrors", true);
            assertTrue(http.forceRefresh());
            assertEquals(1782907200000L, http.currentTimeMillis(), 1000);
        }
    }

    @Test
    public void clockIsSetFromTheFirstServerThatAnswers() throws Exception {
        long time = (System.currentTimeMillis() + HOUR) / 1000 * 1000;
        // The service is started before its sources are set. Its first source, port 1 on loopback,
        // is expected to refuse the connection, so the clock can only come from the NTP server.
        NetworkTimeUpdateService service = new NetworkTimeUpdateService(mContext);
        service.start();
        service.setTrustedTimeList(Arrays.asList(
                new HttpTrustedTime(mContext, "http://127.0.0.1:1/", false),
                new NtpTrustedTime(mContext, "127.0.0.1", startNtpServer(time))));
        // This waits at most 100 × 100 ms = 10 s for setTime to store a non-zero value.
        for (int i = 0; i < 100 && ShadowSetTime.sTime == 0; i++) {
            Thread.sleep(100);
        }
        // Stopping before the assert means a failing assertion does not leave the service running.
        service.stop();
        assertEquals(time, ShadowSetTime.sTime, 1000);
    }
}
