/*
 * Exercises the Saves, DLC, Friends, ObvovelInterstitial and ObvovelOfferwall modules against the
 * test server, using SdkTest's launch, Communicator setup and event polling. Each test turns
 * listener callbacks into strings in events, drives the module through its public calls, and waits
 * on happened(). Modules and listeners go into kept. writeFromAnotherDevice() posts a save
 * straight to the server to stage cloud-save conflicts. button() finds a dialog button by its text
 * so a test can press it. DATA points at the server's file folder, so downloaded DLC can be
 * compared byte for byte.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Device;

@RunWith(RobolectricTestRunner.class)
public class SdkModulesTest extends SdkTest {
    /**
     * The folder the server serves DLC from; tests read the expected file bytes here.
     */
    static final File DATA = new File("stubs/server/data/files");

    /** Another device of the same player writes its save straight to the server. */
    void writeFromAnotherDevice(String player, byte[] save, int replacing) throws Exception {
        // Sends a save the way a second device would: zlib-compressed with Deflater's defaults,
        // Base64-encoded, and tagged with the save id it replaces and the MD5 of the encoded text.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        Deflater deflater = new Deflater();
        deflater.setInput(save);
        deflater.finish();
        // Each deflate call fills up to 256 bytes and returns the count written, and the loop
        // drains the output until finished() reports true.
        byte[] buffer = new byte[256];
        while (!deflater.finished())
            compressed.write(buffer, 0, deflater.deflate(buffer));
        // An empty save is sent as an empty string rather than as a compressed empty stream. The
        // conflict that follows then carries zero bytes.
        String data = save.length == 0 ? "" : Base64.encode(compressed.toByteArray());
        JSONObject msg = new JSONObject().put("cm", "save").put("uid", player).put("save", data)
            .put("sid", String.valueOf(replacing)).put("sh", stub.Server.md5(data));
        // A synchronous request on the test thread that bypasses the Communicator. A null reply
        // fails the test.
        assertNotNull(new Connection(new URL[]{new URL(server.address() + "/UDS/update_hd.php")}).SyncRequest(new Request.Data(msg)));
    }

    @Test public void cloudSavesConnectWriteMeetAConflictAndResolveIt() throws Exception {
        // A one-element array lets the anonymous listener hand the conflicting bytes back to the
        // test.
        byte[][] remote = new byte[1][];
        Saves saves = new Saves(communicator("canteen-secret-1"), new Saves.ISaves() {
            @Override public void OnPlayerConnect(String playerId) { events.add("connect " + playerId); }
            @Override public void OnPlayerConnectionError() { events.add("connection error"); }
            @Override public void OnPlayerDisconnect() { events.add("disconnect"); }
            @Override public void OnSavesModuleReady() { events.add("ready"); }
            @Override public void OnSavesStateChanged(Saves.ESaveState state) { events.add("state " + state); }
            @Override public void OnSavesConnectionError() { events.add("saves error"); }
            @Override public void OnSavesConflict(int sid, byte[] bytes, int timestamp, String did) {
                remote[0] = bytes;
                events.add("conflict " + sid);
            }
        });
        kept.add(saves);
        // The module reports ready after the first refresh, and only then is the player set.
        saves.Communicator().Start();
        assertTrue(happened("ready"));
        saves.SetPlayerId("chef-7");
        assertTrue(happened("connect chef-7"));
        saves.Write("{\"coins\":120}".getBytes());
        saves.Flush();
        // Waits up to 20 s while running callbacks. A timestamp with nothing pending means the
        // upload finished, and the server then holds sid 1.
        assertTrue(Device.idleUntil(() -> AdSystem.GetInstance().ExecuteCallbacks() >= 0 && saves.GetTimestamp() > 0 && !saves.IsSavePending(), 20000));
        assertEquals(1, server.saves.get("chef-7").getInt("sid"));

        // The player's other device saves over sid 1; this device's next write is stale.
        writeFromAnotherDevice("chef-7", "{\"coins\":200}".getBytes(), 1);
        saves.Write("{\"coins\":130}".getBytes());
        saves.Flush();
        // The conflict reports the server's current sid, 2, together with the other device's
        // bytes.
        assertTrue(happened("conflict 2"));
        assertArrayEquals("{\"coins\":200}".getBytes(), remote[0]);
        assertTrue(saves.IsConflictPending());
        // The merged save answers conflict 2. Once it is uploaded, the server's sid moves on to 3.
        saves.ResolveConflict(2, "{\"coins\":330}".getBytes(), true, false);
        assertTrue(Device.idleUntil(() -> AdSystem.GetInstance().ExecuteCallbacks() >= 0 && server.saves.get("chef-7").optInt("sid") == 3, 20000));
        assertFalse(saves.IsConflictPending());

        // The other device wiped the save: the conflict carries an empty save.
        events.clear();
        // The wipe replaces sid 3, so the next conflict reports sid 4 with an empty array.
        writeFromAnotherDevice("chef-7", new byte[0], 3);
        saves.Write("{\"coins\":340}".getBytes());
        saves.Flush();
        assertTrue(happened("conflict 4"));
        assertEquals(0, remote[0].length);

        // Clearing the player id disconnects and produces the "disconnect" callback.
        saves.UnsetPlayerId();
        assertTrue(happened("disconnect"));
    }

    @Test public void dlcListComesFromAssetsThenTheServerAndFilesDownload() throws Exception {
        DLC.IDLC listener = new DLC.IDLC() {
            @Override public void OnDlcListLoadedFromCache() { events.add("cached list"); }
            @Override public void OnDlcListUpdated() { events.add("list updated"); }
            @Override public void OnDlcFileUpdateStart(int id, long size) { events.add("start " + id); }
            @Override public void OnDlcFileUpdateProgress(int id, long current, long total) { }
            @Override public void OnDlcFileUpdateComplete(int id, String path) { events.add("complete " + id); }
            @Override public void OnDlcIsFileUpToDate(int id, boolean upToDate) { events.add("up to date " + id + " " + upToDate); }
            @Override public void OnDlcFileUpdateUpToDate(int id) { events.add("already " + id); }
            @Override public void OnDlcFileUpdateCanceled(int id) { events.add("canceled " + id); }
            @Override public void OnDlcFileUpdateFailed(int id, DLC.EDlcError error) { events.add("failed " + id + " " + error); }
        };
        kept.add(listener);
        Communicator communicator = communicator("canteen-secret-1");
        // The DLC module gets only the base parameters; the refresh supplies its list.
        DLC dlc = new DLC(communicator, listener, parameters("canteen-secret-1"));
        kept.add(dlc);
        // The device's free storage.
        org.robolectric.shadows.ShadowStatFs.registerStats(dlc.GetPathToDlcFolder(), 100000, 50000, 50000);
        // A list is available before the Communicator starts, and the file checked below is
        // already in it.
        assertTrue(happened("cached list"));
        assertTrue(dlc.DlcFileExists("soups.json"));
        communicator.Start();
        assertTrue(happened("list updated"));
        // The refresh asked the server for the DLC list with a request whose command is "DLC".
        assertEquals("DLC", server.requests.stream().filter(r -> "DLC".equals(r.optString("cm"))).findFirst().get().getString("cm"));

        byte[] soups = Files.readAllBytes(new File(DATA, "dlc/menus/soups.json").toPath());
        // Returns a task id that the callbacks report back, and this id is used to match the
        // events.
        int id = dlc.UpdateDlcFile("soups.json", false);
        assertTrue(happened("complete " + id));
        // The folder path is joined with the name directly, so it already ends with a separator.
        File saved = new File(dlc.GetPathToDlcFolder() + "soups.json");
        assertArrayEquals(soups, Files.readAllBytes(saved.toPath()));
        events.clear();
        id = dlc.UpdateDlcFile("soups.json", false);
        // A second update of an unchanged file reports "already" instead of downloading it again.
        assertTrue(happened("already " + id));
        id = dlc.DlcFileUpToDate("soups.json");
        assertTrue(happened("up to date " + id + " true"));

        // A download broken off earlier resumes from what it had.
        byte[] stoves = Files.readAllBytes(new File(DATA, "dlc/kitchen/stoves.json").toPath());
        // A ".tmp" file holding the first 20 bytes stands in as a download that stopped partway.
        File partial = new File(dlc.GetPathToDlcFolder() + "stoves.json.tmp");
        Files.write(partial.toPath(), Arrays.copyOf(stoves, 20));
        events.clear();
        id = dlc.UpdateDlcFile("stoves.json", false);
        assertTrue(happened("complete " + id));
        assertArrayEquals(stoves, Files.readAllBytes(new File(dlc.GetPathToDlcFolder() + "stoves.json").toPath()));

        // A broken partial file fails its MD5 on the first mirror; the second starts over.
        Files.write(partial.toPath(), "garbage".getBytes());
        events.clear();
        // The partial file now holds "garbage", which fails its MD5 check on the first mirror. The
        // download then starts over from the second mirror and still completes.
        id = dlc.UpdateDlcFile("stoves.json", true);
        assertTrue(happened("complete " + id));
        assertArrayEquals(stoves, Files.readAllBytes(new File(dlc.GetPathToDlcFolder() + "stoves.json").toPath()));

        events.clear();
        id = dlc.UpdateDlcFile("stoves.json", true);
        // Cancelling right after the start still produces a "canceled" callback for that task.
        dlc.CancelDlcUpdate(id);
        assertTrue(happened("canceled " + id));
        // A name missing from the list gets -1 and starts no task.
        assertEquals(-1, dlc.UpdateDlcFile("missing.json", false));
        communicator.Release();
    }

    @Test public void friendsInviteShareProgressAndFindChallengers() {
        Friends.IFriends listener = new Friends.IFriends() {
            @Override public void OnFriendsInviteResponseReceived(int task, Map<String, Friends.EInviteStatus> result) { events.add("invite " + task + " " + new java.util.TreeMap<>(result)); }
            @Override public void OnFriendsInviteFailed(int task) { events.add("invite failed " + task); }
            @Override public void OnFriendsProgressReceived(int task, Map<String, byte[]> result) {
                events.add("progress " + task + " " + result.keySet() + " " + new String(result.getOrDefault("fb-1", new byte[0])));
            }
            @Override public void OnFriendsProgressFailed(int task) { events.add("progress failed " + task); }
            @Override public void OnFriendsChallengersReceived(int task, String[] result) { events.add("challengers " + task + " " + Arrays.toString(result)); }
            @Override public void OnFriendsChallengersFailed(int task) { events.add("challengers failed " + task); }
        };
        kept.add(listener);
        Communicator communicator = communicator("canteen-secret-1");
        Friends friends = new Friends(communicator, listener);
        kept.add(friends);
        // The player's own id is set under index 0, and the invite and challenger calls below use
        // it.
        friends.SetId(0, "fb-1");
        // Each id gets a status: its own id is SELF, the repeated fb-3 is DUPLICATE, and the rest
        // are OK. The TreeMap sorts the keys so the logged text is stable.
        int task = friends.InviteFriends(0, new String[]{"fb-2", "fb-1", "fb-3", "fb-3"}, 1);
        assertTrue(happened("invite " + task + " {fb-1=SELF, fb-2=OK, fb-3=DUPLICATE}"));
        // fb-2 was already invited above, so asking again yields ALREADY_INVITED.
        task = friends.InviteFriends(0, new String[]{"fb-2"}, 1);
        assertTrue(happened("invite " + task + " {fb-2=ALREADY_INVITED}"));

        // Progress goes up with the next refresh and comes back for anyone who asks.
        friends.SetProgress("level 12".getBytes());
        communicator.Start();
        assertTrue(happened("received"));
        // fb-9 has no stored progress and is left out of the result, which holds only fb-1.
        task = friends.RequestFriendsProgress(new String[]{"fb-1", "fb-9"});
        assertTrue(happened("progress " + task + " [fb-1] level 12"));

        // Switching to fb-2, the player fb-1 invited, makes fb-1 show up as a challenger.
        friends.SetId(0, "fb-2");
        task = friends.GetChallengers();
        assertTrue(happened("challengers " + task + " [fb-1]"));
        communicator.Release();
    }

    /**
     * Depth-first search for a Button whose text equals text. contentEquals is used because
     * getText returns a CharSequence. Returns null when no match is found.
     */
    static android.widget.Button button(View view, String text) {
        if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText()))
            return (android.widget.Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test public void houseInterstitialShowsTheDefaultAndTheCustomAd() {
        // A reflective proxy logs every listener method without writing each one out. It appends
        // the first argument unless there is none, it is null, or it is a Bitmap, so a close logs
        // as e.g. "OnObvovelInterstitialClose NONE".
        ObvovelInterstitial.IObvovelInterstitial listener = (ObvovelInterstitial.IObvovelInterstitial) java.lang.reflect.Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{ObvovelInterstitial.IObvovelInterstitial.class},
            (proxy, method, args) -> {
                events.add(method.getName() + (args == null || args[0] == null || args[0] instanceof android.graphics.Bitmap ? "" : " " + args[0]));
                return null;
            });
        kept.add(listener);
        Communicator communicator = communicator("canteen-secret-1");
        ObvovelInterstitial interstitial = new ObvovelInterstitial(communicator, listener, parameters("canteen-secret-1"));
        kept.add(interstitial);
        communicator.Start();
        assertTrue(happened("OnObvovelInterstitialReloaded"));
        assertTrue(happened("OnObvovelInterstitialCustomReloaded"));
        // The install reward count and the text come from the house-ad data the refresh returned.
        assertEquals(50, interstitial.GetInstallRewardCount());
        assertEquals("Try Canteen Tycoon: build your own food court!", interstitial.GetText());
        interstitial.RequestImageBitmap();
        assertTrue(happened("OnObvovelInterstitialImageBitmapReady"));

        ViewGroup root = AdSystem.GetInstance().GetRootView();
        // Child count before showing, used below to tell whether the dialog view was added or
        // removed.
        int before = root.getChildCount();
        interstitial.SetButtonTexts("Get it", "Later");
        // Hidden before the main thread puts it on screen: it comes and goes, and can show again.
        assertTrue(interstitial.Show());
        // Hiding before the view is attached still reports a close with NONE and leaves the root
        // unchanged. A later Show works again.
        interstitial.Hide();
        assertTrue(happened("OnObvovelInterstitialClose NONE"));
        assertEquals(before, root.getChildCount());
        assertTrue(interstitial.Show());
        assertTrue(happened("OnObvovelInterstitialShow"));
        assertEquals(before + 1, root.getChildCount());
        // Pressing "Later" reports the button as CLOSE and then a close with the same value.
        button(root, "Later").performClick();
        assertTrue(happened("OnObvovelInterstitialButtonPress CLOSE"));
        assertTrue(happened("OnObvovelInterstitialClose CLOSE"));
        // The view is removed asynchronously, so the test polls for up to 3 s before checking the
        // count.
        Device.idleUntil(() -> root.getChildCount() == before, 3000);
        assertEquals(before, root.getChildCount());

        // The custom ad is added to the same root view, one child above the saved count.
        assertTrue(interstitial.ShowCustom());
        assertTrue(happened("OnObvovelInterstitialCustomShow"));
        assertEquals(before + 1, root.getChildCount());
        interstitial.HideCustom();
        assertTrue(happened("OnObvovelInterstitialCustomClose NONE"));
        communicator.Release();
    }

    @Test public void offerwallLoadsGamesWithIconsAndReportsAFailedLoad() {
        ObvovelOfferwall.IObvovelOfferwall listener = new ObvovelOfferwall.IObvovelOfferwall() {
            @Override public void OnObvovelOfferwallLoaded(int count) { events.add("loaded " + count); }
            @Override public void OnObvovelOfferwallLoadFailed() { events.add("load failed"); }
        };
        kept.add(listener);
        Communicator communicator = communicator("canteen-secret-1");
        ObvovelOfferwall offerwall = new ObvovelOfferwall(communicator, listener, parameters("canteen-secret-1"));
        kept.add(offerwall);
        communicator.Start();
        offerwall.RefreshAdsList();
        // The server lists two games, and the count passed to the callback matches GetAdCount.
        assertTrue(happened("loaded 2"));
        assertEquals(2, offerwall.GetAdCount());
        ObvovelOfferwall.GameAd first = offerwall.GetAdByIndex(0);
        assertEquals("Canteen Tycoon", first.gameTitle);
        assertEquals(ObvovelOfferwall.GameAd.TEXTURE_TYPE_PNG, first.textureType);
        // Each game's icon is downloaded to a local file, whose path is in texturePath.
        assertTrue(new File(first.texturePath).isFile());
        assertEquals("https://play.google.com/store/apps/details?id=com.obvovel.bakeryrush", offerwall.GetAdByIndex(1).link.toString());

        // With the server closed, the next refresh of the list fails and is reported through
        // OnObvovelOfferwallLoadFailed.
        server.close();
        offerwall.RefreshAdsList();
        assertTrue(happened("load failed"));
        communicator.Release();
    }
}
