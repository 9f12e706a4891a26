package com.alledex.uclassremoconlogin.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alledex.uclassremoconlogin.R;
import com.alledex.uclassremoconlogin.activity.UsageStateSettingActivity;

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

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.RelayServer;
import stubs.TeacherPc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    @Before
    public void setUp() throws IOException {
        ShadowSettings.setCanDrawOverlays(true);
        pc = new TeacherPc(0);
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) controller.destroy();
        if (rs != null) rs.close();
        pc.close();
    }

    private void startRs(int pcPort, int mode) throws IOException {
        if (rs != null) rs.close();
        rs = new RelayServer(0, Collections.singleton("t1"), "127.0.0.1", pcPort, mode);
    }

    private UClassClientService start(String teacherId, int rsPort) {
        Intent intent = new Intent(app, UClassClientService.class).putExtra("TeacherId", teacherId)
                .putExtra("LastRsIpAddress", "127.0.0.1").putExtra("LastRsPort", String.valueOf(rsPort));
        controller = Robolectric.buildService(UClassClientService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Runs the main looper, without moving its clock, until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void knownTeacherReachesPcOverTcpAndForcedEndStopsService() throws Exception {
        startRs(pc.getPort(), ClientComm.MODE_TCP);
        UClassClientService service = start("t1", rs.getPort());
        assertTrue(UClassClientService.isRunning());
        await(() -> service.connectionState.isTeacherConnected());
        assertEquals(ClientComm.MODE_TCP, service.clientComm.getConnectionType());
        pc.send(ClientComm.MSG_TEACHER_FORCED_END);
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
        assertEquals(app.getString(R.string.rs_errorcode_5_1) + "nobody" + app.getString(R.string.rs_errorcode_5_2),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, pc.getLinks());
    }

    @Test
    public void noRelayServerShowsFailureAndServiceStops() throws Exception {
        UClassClientService service = start("t1", closedPort());
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.rs_errorcode_1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relayAndUdpAnswersReachTeacherConnected() throws Exception {
        for (int mode : new int[] {ClientComm.MODE_RELAY, ClientComm.MODE_UDP}) {
            int links = pc.getLinks();
            startRs(pc.getPort(), mode);
            UClassClientService service = start("t1", rs.getPort());
            await(() -> service.connectionState.isTeacherConnected());
            assertEquals(mode, service.clientComm.getConnectionType());
            assertEquals(links + 1, pc.getLinks());
            controller.destroy();
            controller = null;
        }
    }

    @Test
    public void missingPermissionIsAskedFirstAndItsBroadcastBringsTheLogin() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        startRs(pc.getPort(), ClientComm.MODE_TCP);
        UClassClientService service = start("t1", rs.getPort());
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(UsageStateSettingActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(UsageStateSettingActivity.TYPE_OVERLAY, asked.getStringExtra("Type"));
        assertEquals("init", service.connectionState.getStateName());

        ShadowSettings.setCanDrawOverlays(true);
        app.sendBroadcast(new Intent("com.alledex.uclassremoconlogin_permission_ok"));
        await(() -> service.connectionState.isTeacherConnected());
    }

    @Test
    public void lostLinkReconnectsAndFailedPcConnectStops() throws Exception {
        startRs(pc.getPort(), ClientComm.MODE_TCP);
        UClassClientService service = start("t1", rs.getPort());
        await(() -> service.connectionState.isTeacherConnected());
        pc.dropTablet();
        await(() -> pc.getLinks() == 2 && service.connectionState.isTeacherConnected());
        controller.destroy();

        startRs(closedPort(), ClientComm.MODE_TCP);
        UClassClientService failing = start("t1", rs.getPort());
        await(() -> shadowOf(failing).isStoppedBySelf());
        assertEquals(2, pc.getLinks());
    }
}
