/*
 * Robolectric tests of GearAudio's background music, with ShadowMediaPlayer standing in for
 * playback. Each test maps the asset's file descriptor to a key of the form "asset@offset" and
 * registers a 60-second track under that key, so the player GearAudio creates from the asset finds
 * the registered media. The first test follows play, pause, resume, stop and audio focus changes
 * with the volume; the second stops or pauses a track before its prepare completes. Both tests
 * launch a device, so end() always has one to finish.
 */
package com.seldera.gear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.Device;

@RunWith(RobolectricTestRunner.class)
public class GearAudioTest {
    Device device;

    @After public void end() throws InterruptedException {
        device.finish();
    }

    @Test public void backgroundMusicPlaysFromAnAssetWithFocusFollowingTheVolume() throws Exception {
        device = Device.launch(true);
        device.showSurface(640, 480);
        // Any descriptor maps to the same "asset@offset" form, and the offset is read from the
        // same asset, so the keys on both sides match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = device.activity.getAssets().openFd("Sounds/silence.wav").getStartOffset();
        // 60000 ms long and 0 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new ShadowMediaPlayer.MediaInfo(60000, 0));
        GearAudio audio = GearAudio.s_GearAudio;
        AudioManager audioManager = (AudioManager) device.activity.getSystemService(Context.AUDIO_SERVICE);

        assertTrue(audio.playBg("Sounds/silence.wav", true));
        Device.idleUntil(audio::isPlayingBg, 2000);
        assertTrue(audio.isPlayingBg());
        // A volume above zero requests full audio focus (AUDIOFOCUS_GAIN).
        audio.setVolumeBg(1.7f);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        // Two seconds of device time pass, so the position read after pausing is above zero.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        audio.pauseBg();
        assertTrue(audio.isPausedBg());
        assertFalse(audio.isPlayingBg());
        float position = audio.getPositionBg();
        assertTrue(position > 0);
        audio.resumeBg();
        assertTrue(audio.isPlayingBg());

        // Volume 0 abandons focus.
        audio.setVolumeBg(0);
        assertTrue(shadowOf(audioManager).getLastAbandonedAudioFocusListener() != null);
        audio.stopBg();
        assertFalse(audio.isPlayingBg());
        // An asset that is not there makes playBg return false.
        assertFalse(audio.playBg("Sounds/missing.wav", false));
    }

    @Test public void musicStoppedOrPausedWhilePreparingAndFocusAtExit() throws Exception {
        device = Device.launch(true);
        device.showSurface(640, 480);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = device.activity.getAssets().openFd("Sounds/silence.wav").getStartOffset();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player GearAudio creates, so the test can stop that exact instance.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        GearAudio audio = GearAudio.s_GearAudio;
        AudioManager audioManager = (AudioManager) device.activity.getSystemService(Context.AUDIO_SERVICE);

        // Stopped before the prepare completes: the next track still plays.
        assertTrue(audio.playBg("Sounds/silence.wav", true));
        // Stopped while the completion of its prepare is still queued; idling the looper then
        // delivers that completion.
        audio.immediateStopBg(player[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(audio.playBg("Sounds/silence.wav", true));
        Device.idleUntil(audio::isPlayingBg, 2000);
        assertTrue(audio.isPlayingBg());

        // Paused before the prepare completes: silent until resumed.
        audio.stopBg();
        assertTrue(audio.playBg("Sounds/silence.wav", true));
        // Paused before the looper delivers the prepare completion, which must then leave it
        // silent.
        audio.pauseBg();
        ShadowLooper.idleMainLooper();
        assertFalse(audio.isPlayingBg());
        audio.resumeBg();
        assertTrue(audio.isPlayingBg());

        // A volume of 1 holds focus, so exit() has focus to abandon.
        audio.setVolumeBg(1);
        GearAudio.exit();
        assertTrue(shadowOf(audioManager).getLastAbandonedAudioFocusListener() != null);
    }
}
