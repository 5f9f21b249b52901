package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import stub.Device;
import stub.Server;

/** What the SDK's tests share: the game launched, the server stand-in, the engine's part. */
abstract class SdkTest {
    Device device;
    Server server;
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before public void start() throws Exception {
        server = new Server();
        System.setProperty(Connection.SERVER_PROPERTY, server.address());
        device = Device.launch(true);
    }

    @After public void end() throws InterruptedException {
        device.finish();
        server.close();
        System.clearProperty(Connection.SERVER_PROPERTY);
    }

    /** Waits for the event, running the SDK's callback queue as the engine does every frame. */
    boolean happened(String event) {
        boolean happened = Device.idleUntil(() -> AdSystem.GetInstance().ExecuteCallbacks() >= 0 && events.contains(event), 10000);
        if (!happened)
            System.out.println("missing \"" + event + "\" after " + events);
        return happened;
    }

    /** What the engine hands the Communicator. */
    static Map<Integer, Object> parameters(String key) {
        Map<Integer, Object> parameters = new HashMap<>();
        parameters.put(66048, "canteen-online-hd");
        parameters.put(66049, key);
        parameters.put(66050, "en");
        parameters.put(66051, 1);
        parameters.put(66304, 1);       // DLC min version
        parameters.put(66305, 650);     // app version code
        parameters.put(67328, "en");    // house ad languages
        return parameters;
    }

    /** A module as the engine's are: it hears the refreshes. */
    class Probe extends Module {
        Probe(Communicator communicator) {
            super(communicator, "Probe");
            PostInit();
        }

        @Override public void Refresh(int id, JSONObject data) { events.add("refresh " + id + " " + data.optInt("Refresh")); }
        @Override public void RefreshFailed(int id) { events.add("failed " + id); }
        @Override public void RefreshFromCache(JSONObject data, long at, long uptime) { events.add("cache " + data.optInt("Refresh")); }
        @Override public void OnLanguageChanged(String language) { events.add("language " + language); }
    }

    boolean firstSession = true;

    /** Held here: the SDK keeps modules and listeners weakly, so their creator keeps them. */
    final List<Object> kept = new ArrayList<>();

    Communicator communicator(String key) {
        Communicator.ICommunicator listener = new Communicator.ICommunicator() {
            @Override public void OnCommunicatorResponseReceived() { events.add("received"); }
            @Override public void OnCommunicatorResponseReceiveFailed() { events.add("receive failed"); }
        };
        kept.add(listener);
        Communicator communicator = new Communicator(listener, parameters(key));
        kept.add(new Probe(communicator));
        // The user refuses what is asked: the device's phone state (asked once, at start), then
        // the session's location and phone state, which the device id waits for.
        if (firstSession)
            assertEquals(Manifest.permission.READ_PHONE_STATE, Device.answerPermission(device.activity, false));
        firstSession = false;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, Device.answerPermission(device.activity, false));
        assertEquals(Manifest.permission.READ_PHONE_STATE, Device.answerPermission(device.activity, false));
        return communicator;
    }

}
