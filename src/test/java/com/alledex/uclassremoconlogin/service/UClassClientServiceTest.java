package com.alledex.uclassremoconlogin.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.alledex.uclassremoconlogin.MainActivity;
import com.alledex.uclassremoconlogin.R;
import com.alledex.uclassremoconlogin.ScreenDevice;
import com.alledex.uclassremoconlogin.activity.ShortcutSettingsActivity;
import com.alledex.uclassremoconlogin.activity.UsageStateSettingActivity;
import com.alledex.uclassremoconlogin.connection.PacketWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.RelayServer;
import stubs.TeacherPc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class session as MainActivity starts it, with the relay-server and PC stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class UClassClientServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TeacherPc pc;
    private RelayServer rs;
    private ServiceController<UClassClientService> controller;
    private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() throws IOException {
        // Overlay permission is granted by default; only the permission test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        // Port 0 lets the system pick a free port, read back through getPort.
        pc = new TeacherPc(0);
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) controller.destroy();
        if (rs != null) rs.close();
        pc.close();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    private void startRs(int pcPort, int mode) throws IOException {
        if (rs != null) rs.close();
        // Only teacher t1 is known to the relay, which sends it to the PC on pcPort over the given
        // link mode.
        rs = new RelayServer(0, Collections.singleton("t1"), "127.0.0.1", pcPort, mode);
    }

    private Intent login(String teacherId, int rsPort) {
        // The relay port is passed as a string extra.
        return new Intent(app, UClassClientService.class).putExtra("TeacherId", teacherId)
                .putExtra("LastRsIpAddress", "127.0.0.1").putExtra("LastRsPort", String.valueOf(rsPort));
    }

    /** The screen-capture consent, as the login or UsageStateSettingActivity hands it on. */
    private static Intent consent(Intent intent) {
        // RESULT_OK with non-null data is what ScreenDevice.Manager needs before it hands out a
        // projection.
        return intent.putExtra("ActivityResultCode", Activity.RESULT_OK).putExtra("ActivityResultData", new Intent());
    }

    private UClassClientService start(Intent intent) {
        // Creates the service and delivers one start command with startId 1; later deliveries use
        // 2 and 3.
        controller = Robolectric.buildService(UClassClientService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private UClassClientService start(String teacherId, int rsPort) {
        return start(login(teacherId, rsPort));
    }

    /** A session sharing the screen with the PC over this kind of link, once the PC has taken the link. */
    private UClassClientService startSharing(int mode) throws Exception {
        // Counting links first lets a second session in the same test wait for its own new link.
        int links = pc.getLinks();
        startRs(pc.getPort(), mode);
        UClassClientService service = start(consent(login("t1", rs.getPort())));
        await(() -> service.connectionState.isTeacherConnected() && pc.getLinks() > links);
        return service;
    }

    /** The service gets what the app started for it last, as Android would hand it on. */
    private void deliverStartedService() {
        // Takes the latest service intent the app started and gives it to the existing service as
        // a new start command.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /** A 47x32 picture: on the 470x320 capture each of its pixels is a 10x10 block. */
    private static Bitmap picture(int color) {
        Bitmap picture = Bitmap.createBitmap(47, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    /** The stream codes (103, 109) the PC has got. */
    private int codes() {
        return pc.getReceived(ClientComm.MSG_103) + pc.getReceived(ClientComm.MSG_109);
    }

    /**
     * Runs the session until the PC gets a stream code (10 s at most), the picture changing each step; the
     * clock moves 25 ms a step for the stream ticks, and the PC talks now and then against the read time-out.
     */
    private void shareMoving() throws Exception {
        int before = codes();
        // Ends as soon as either code count grows; each step shows a different near-black colour,
        // so every frame differs from the one before.
        for (long end = System.currentTimeMillis() + 10000, step = 0; codes() == before; step++) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ScreenDevice.show(picture(0xff000000 | (int) step));
            if (step % 10 == 0) pc.send(ClientComm.MSG_0);
            SystemClock.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            // The real sleep gives the capture and link threads time to run after the shadow clock
            // moved.
            Thread.sleep(20);
        }
    }

    /** Makes the next stream tick due and waits until a code written after it (50) reaches the PC. */
    private void flushWriter(UClassClientService service) throws InterruptedException {
        int marks = pc.getReceived(ClientComm.MSG_50);
        SystemClock.sleep(100);
        // MSG_50 is sent after the tick has run, so once it reaches the PC, codes() can be read
        // for that tick.
        service.clientComm.sendCode(ClientComm.MSG_50);
        await(() -> pc.getReceived(ClientComm.MSG_50) > marks);
    }

    private static int frames(UClassClientService service) {
        // frameCount is a private field of the service, read by reflection.
        return ReflectionHelpers.getField(service, "frameCount");
    }

    /** The tick's answer once the service has taken two more frames, the second of the picture shown now. */
    private static int tickAfterFrames(UClassClientService service) throws InterruptedException {
        int seen = frames(service);
        // Two frames rather than one, since a frame already in flight may still hold the previous
        // picture.
        await(() -> frames(service) >= seen + 2);
        return service.getWriteMode();
    }

    /** Runs the main looper, without moving its clock, until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only work that is already due; the time-out is measured on the real clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static int closedPort() throws IOException {
        // Binding to port 0 and closing again leaves a loopback port with nothing listening, so
        // connects to it fail.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void knownTeacherReachesPcOverTcpAndForcedEndStopsService() throws Exception {
        startRs(pc.getPort(), ClientComm.MODE_TCP);
        UClassClientService service = start("t1", rs.getPort());
        // Both sides must agree: the service reports the teacher connected and the PC counts a
        // link.
        await(() -> service.connectionState.isTeacherConnected() && pc.getLinks() > 0);
        assertEquals(ClientComm.MODE_TCP, service.clientComm.getConnectionType());
        pc.send(ClientComm.MSG_TEACHER_FORCED_END);
        // The forced end makes the service stop itself; destroy is then run here, and controller
        // is nulled so tearDown does not destroy twice.
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("app closing", service.connectionState.getStateName());
        controller.destroy();
        controller = null;
        assertFalse(UClassClientService.isRunning());
    }

    @Test
    public void unknownTeacherSeesRsErrorWithIdAndServiceStops() throws Exception {
        startRs(pc.getPort(), ClientComm.MODE_TCP);
        UClassClientService service = start("nobody", rs.getPort());
        await(() -> shadowOf(service).isStoppedBySelf());
        // The unknown id sits between the two halves of the error text, and the PC never gets a
        // link.
        assertEquals(app.getString(R.string.rs_errorcode_5_1) + "nobody" + app.getString(R.string.rs_errorcode_5_2),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, pc.getLinks());
    }

    @Test
    public void noRelayServerShowsFailureAndServiceStops() throws Exception {
        // No relay listens on the port, so the connect fails with the generic relay error.
        UClassClientService service = start("t1", closedPort());
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.rs_errorcode_1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relayAndUdpAnswersReachTeacherConnectedAndStream() throws Exception {
        // Both modes run in one test; startSharing counts the PC's links first so the second
        // session waits for its own.
        for (int mode : new int[] {ClientComm.MODE_RELAY, ClientComm.MODE_UDP}) {
            UClassClientService service = startSharing(mode);
            assertEquals(mode, service.clientComm.getConnectionType());
            shareMoving();
            controller.destroy();
            controller = null;
        }
    }

    @Test
    public void missingPermissionIsAskedFirstAndItsBroadcastBringsTheLogin() throws Exception {
        // Without overlay permission the service opens the permission screen first and stays in
        // "init".
        ShadowSettings.setCanDrawOverlays(false);
        startRs(pc.getPort(), ClientComm.MODE_TCP);
        UClassClientService service = start("t1", rs.getPort());
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(UsageStateSettingActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(UsageStateSettingActivity.TYPE_OVERLAY, asked.getStringExtra("Type"));
        assertEquals("init", service.connectionState.getStateName());

        ShadowSettings.setCanDrawOverlays(true);
        // The service takes this broadcast to mean the permission is granted, and the login goes
        // on.
        app.sendBroadcast(new Intent("com.alledex.uclassremoconlogin_permission_ok"));
        await(() -> service.connectionState.isTeacherConnected());
    }

    @Test
    public void lostLinkReconnectsAndFailedPcConnectStops() throws Exception {
        startRs(pc.getPort(), ClientComm.MODE_TCP);
        UClassClientService service = start("t1", rs.getPort());
        await(() -> service.connectionState.isTeacherConnected());
        // The PC drops its side; the service reconnects, which makes the second link.
        pc.dropTablet();
        await(() -> pc.getLinks() == 2 && service.connectionState.isTeacherConnected());
        controller.destroy();

        // The relay now sends the teacher to a closed port, so the PC connect fails, the service
        // stops and no new link appears.
        startRs(closedPort(), ClientComm.MODE_TCP);
        UClassClientService failing = start("t1", rs.getPort());
        await(() -> shadowOf(failing).isStoppedBySelf());
        assertEquals(2, pc.getLinks());
    }

    @Test
    public void sharingSendsStreamCodesWhileFramesChangeAndNoneWhileStill() throws Exception {
        UClassClientService service = startSharing(ClientComm.MODE_TCP);
        shareMoving();
        ScreenDevice.show(picture(Color.CYAN));
        int[] codes = new int[2];
        // The first tick may still send a code for the change to cyan; the second, with the
        // picture still, must add none.
        for (int tick = 0; tick < 2; tick++) {
            int seen = frames(service);
            await(() -> frames(service) >= seen + 2);
            flushWriter(service);
            codes[tick] = codes();
        }
        assertEquals(codes[0], codes[1]);
    }

    @Test
    public void tickAnswersComeFromTheFramesOwnPixels() throws Exception {
        // Only the consent extras are given; the test reads the ticks through getWriteMode.
        UClassClientService service = start(consent(new Intent(app, UClassClientService.class)));
        Bitmap still = picture(Color.RED);
        ScreenDevice.show(still);
        // The first answer is discarded because it compares against whatever was shown before.
        tickAfterFrames(service);
        assertEquals("same pixels", -1, tickAfterFrames(service));
        assertEquals("no new frame", -1, service.getWriteMode());
        Bitmap corner = still.copy(Bitmap.Config.ARGB_8888, true);
        // (46, 31) is the bottom-right pixel, a 10x10 block in the capture's corner, so only one
        // tile changes and the answer is 1.
        corner.setPixel(46, 31, Color.BLUE);
        ScreenDevice.show(corner);
        assertEquals("one tile: 103", 1, tickAfterFrames(service));
        ScreenDevice.show(picture(Color.GREEN));
        // Every pixel changes, so every tile does and the answer is 2.
        assertEquals("every tile: 109", 2, tickAfterFrames(service));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("screen off stops the ticks", 0, tickAfterFrames(service));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ScreenDevice.show(still);
        // Back from red-free green to red, every tile changes again; the capture stays 470 wide
        // and 320 high.
        assertEquals(2, tickAfterFrames(service));
        assertEquals(470, service.screenCapture.getCaptureWidth());
        assertEquals(320, service.screenCapture.getCaptureHeight());
    }

    @Test
    public void urlSchemeScreenShareStopThenStartStopsAndRestartsTheCodes() throws Exception {
        UClassClientService service = startSharing(ClientComm.MODE_TCP);
        shareMoving();
        for (String command : new String[] {"stop", "start"}) {
            // Each MainActivity launch with this link starts the service with a command, which
            // deliverStartedService then hands to it.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("uclassremoconlogin://run?functype=ScreenShare&funccmd=" + command));
            Robolectric.buildActivity(MainActivity.class, link.setClass(app, MainActivity.class)).setup();
            deliverStartedService();
            if (command.equals("stop")) assertEquals(0, service.getWriteMode());
            // the ticks end on 0; start brings them back
            flushWriter(service);
        }
        // After start, moving pictures must reach the PC as stream codes again.
        shareMoving();
    }

    @Test
    public void withdrawnConsentOrMpRestartAsksAgainAndTheAnswerRestartsTheFrames() throws Exception {
        UClassClientService service = startSharing(ClientComm.MODE_TCP);
        shareMoving();
        // Ends the projection as the system would; the service must open the projection consent
        // screen and its tick answer drops to 0.
        ScreenDevice.stopSharing();
        Intent[] asked = new Intent[1];
        await(() -> (asked[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(UsageStateSettingActivity.class.getName(), asked[0].getComponent().getClassName());
        assertEquals(UsageStateSettingActivity.TYPE_MEDIA_PROJECTION, asked[0].getStringExtra("Type"));
        assertEquals(0, service.getWriteMode());

        Activity consentScreen = Robolectric.buildActivity(UsageStateSettingActivity.class, asked[0]).setup().get();
        // 200 ms lets the consent screen ask for the capture intent, whose result is then fed back
        // as RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(consentScreen).receiveResult(shadowOf(consentScreen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        deliverStartedService();
        shareMoving();

        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // An MP_RESTART while the screen is off asks nothing; the ask comes only once the screen
        // is back on.
        controller.withIntent(new Intent(app, UClassClientService.class).putExtra("MP_RESTART", 1)).startCommand(0, 3);
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UsageStateSettingActivity.TYPE_MEDIA_PROJECTION, shadowOf(app).getNextStartedActivity().getStringExtra("Type"));
    }

    @Test
    public void captureSettingsChangedWhileSharingReachTheCapture() throws Exception {
        UClassClientService service = start(consent(new Intent(app, UClassClientService.class)));
        // Changed while capture runs; OK starts the service with the new settings, which
        // deliverStartedService hands on.
        Activity settings = Robolectric.buildActivity(ShortcutSettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.spinnerScreenCaptureType)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.checkScreenInverse)).setChecked(true);
        settings.findViewById(R.id.btnOK).performClick();
        deliverStartedService();
        ScreenDevice.show(picture(Color.YELLOW));
        assertEquals(2, tickAfterFrames(service));
        assertEquals(2, service.captureType);
        assertEquals(320, service.screenCapture.getCaptureWidth());
        // With type 2 and inverse on, the capture is 320 wide and 470 high, the 470x320 of the
        // other tests turned around.
        assertEquals(470, service.screenCapture.getCaptureHeight());
    }

    @Test
    public void loginAnswerCutShortByTheRelayServerFailsTheLogin() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    // Builds a full [UR00002] answer pointing at the PC, then sends it short by
                    // two bytes.
                    new PacketWriter().writePacket(answer, "[UR00002]127.0.0.1,1,127.0.0.1," + pc.getPort()
                            + ",127.0.0.1," + pc.getPort() + ",1");
                    // the link ends before the answer's last character
                    s.getOutputStream().write(answer.toByteArray(), 0, answer.size() - 2);
                    // shutdownOutput ends the stream so the service's read meets end of input;
                    // readAllBytes holds the socket until the service closes it.
                    s.shutdownOutput();
                    s.getInputStream().readAllBytes();
                } catch (IOException ignored) {
                }
            }).start();
            UClassClientService service = start("t1", server.getLocalPort());
            await(() -> shadowOf(service).isStoppedBySelf());
            assertEquals(app.getString(R.string.rs_errorcode_1), ShadowToast.getTextOfLatestToast());
            // The partial answer fails the login with the relay error, and the PC gets no link.
            assertEquals(0, pc.getLinks());
        }
    }

    /** Stopped in the pause between the writer's start and the reader's, the link starts no reader and ends its writer. */
    @Test
    public void stoppingALinksThreadsEndsItsWriterAndStartsNoReader() throws Exception {
        // All three modes run the same check, each on its own relay and a freshly started service.
        for (int mode : new int[] {ClientComm.MODE_TCP, ClientComm.MODE_RELAY, ClientComm.MODE_UDP}) {
            startRs(pc.getPort(), mode);
            ClientComm comm = start("t1", rs.getPort()).clientComm;
            TcpConnectionManager tcp = ReflectionHelpers.getField(comm, "tcpConnection");
            ConnectionController relay = ReflectionHelpers.getField(comm, "relayConnection");
            UdpConnectionManager udp = ReflectionHelpers.getField(comm, "udpConnection");
            boolean isRelay = mode == ClientComm.MODE_RELAY;
            Thread[] link = new Thread[1], writer = new Thread[1];
            // The relay link keeps its writer in sender, the other two in writeThread; the handler
            // is the last to appear.
            await(() -> (link[0] = mode == ClientComm.MODE_TCP ? tcp.getThread() : isRelay ? relay.getConnectThread() : udp.getThread()) != null
                    && (writer[0] = ReflectionHelpers.getField(link[0], isRelay ? "sender" : "writeThread")) != null
                    && ReflectionHelpers.getField(writer[0], "handler") != null);
            // Each mode's own stop call, given 2.
            if (mode == ClientComm.MODE_TCP) tcp.stopThread(2);
            else if (isRelay) relay.waitOrStop(2);
            else udp.stopThread(2);
            // Joins are bounded at 2 s so a stuck thread fails the assert rather than hanging the
            // test.
            link[0].join(2000);
            writer[0].join(2000);
            assertFalse("writer of mode " + mode, writer[0].isAlive());
            // The relay link's reader is in relayReader, the others' in readThread; a null field
            // means no reader was started.
            assertNull("reader of mode " + mode, ReflectionHelpers.getField(link[0], isRelay ? "relayReader" : "readThread"));
            controller.destroy();
            controller = null;
        }
    }
}
