package stub;

import android.os.Bundle;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Saves;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README example: does for the ad and services SDK what the engine does, against the server
 * stand-in on this machine. The game starts; the engine gives the Communicator its parameters and
 * creates a module (cloud saves) with a listener that prints; the session starts; each frame the
 * engine runs the SDK's callback queue. Once the first refresh has named the saves server, a
 * player connects and writes a save.
 * README: mvn -B -q test-compile exec:exec@start -Dstart.class=stub.Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Example.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (Server server = new Server()) {
            System.setProperty("com.obvovel.adsystem.server", server.address());
            Device device = Device.launch(true);

            Map<Integer, Object> parameters = new HashMap<>();
            parameters.put(66048, "canteen-online-hd");      // app id
            parameters.put(66049, "canteen-secret-1");       // secret key
            parameters.put(66050, "en");                     // language
            parameters.put(66051, 1);                        // retry count
            Communicator.ICommunicator session = new Communicator.ICommunicator() {
                @Override public void OnCommunicatorResponseReceived() { System.out.println("example: refresh answered"); }
                @Override public void OnCommunicatorResponseReceiveFailed() { System.out.println("example: refresh failed"); }
            };
            Communicator communicator = new Communicator(session, parameters);
            boolean[] ready = new boolean[1];
            boolean[] connected = new boolean[1];
            boolean[] done = new boolean[1];
            Saves saves = new Saves(communicator, new Saves.ISaves() {
                @Override public void OnPlayerConnect(String playerId) {
                    System.out.println("example: player " + playerId + " connected");
                    connected[0] = true;
                }
                @Override public void OnPlayerConnectionError() { System.out.println("example: player connection error"); }
                @Override public void OnPlayerDisconnect() { System.out.println("example: player disconnected"); }
                @Override public void OnSavesModuleReady() {
                    System.out.println("example: saves ready");
                    ready[0] = true;
                }
                @Override public void OnSavesStateChanged(Saves.ESaveState state) {
                    System.out.println("example: saves " + state);
                    done[0] |= state == Saves.ESaveState.IDLE && saves().GetTimestamp() > 0;
                }
                @Override public void OnSavesConnectionError() { System.out.println("example: saves connection error"); }
                @Override public void OnSavesConflict(int sid, byte[] remote, int timestamp, String did) { System.out.println("example: conflict with save " + sid); }
                Saves saves() { return (Saves) communicator.GetModule("Saves"); }
            });
            // The user refuses the dialogs the SDK opens (phone state, location, phone state).
            while (Device.answerPermission(device.activity, false) != null) {
            }
            communicator.Start();
            // The first refresh names the saves server; then the game's player connects.
            Device.idleUntil(() -> AdSystem.GetInstance().ExecuteCallbacks() >= 0 && ready[0], 20000);
            saves.SetPlayerId("chef-7");
            Device.idleUntil(() -> AdSystem.GetInstance().ExecuteCallbacks() >= 0 && connected[0], 20000);
            saves.Write("{\"coins\":120}".getBytes());
            Device.idleUntil(() -> AdSystem.GetInstance().ExecuteCallbacks() >= 0 && done[0], 20000);
            System.out.println("example: server holds saves of " + server.saves.keySet());
            communicator.Release();
            device.finish();
            if (!done[0])
                throw new AssertionError("the save was not written");
        }
    }
}
