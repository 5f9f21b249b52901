/*
 * Plays one background music track through a single, lazily created MediaPlayer, and ties audio
 * focus to the music volume. playBg stores the file and loop flag, then playBgFromPosition resets
 * the player, sets the data source from an absolute path or an asset, and calls prepareAsync.
 * onPrepared applies looping, mutes and seeks to the stored position; onSeekComplete then starts
 * playback at the stored volume. The callbacks and several methods synchronize on
 * m_mediaPlayerSync, because the focus listener restarts music from its own thread. s_GearAudio is
 * the instance set by init and cleared by exit.
 */
package com.seldera.gear;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class GearAudio implements
MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnInfoListener,
MediaPlayer.OnPreparedListener,
MediaPlayer.OnSeekCompleteListener
{
	/**
	 * GearActivity's view must already exist, since the AudioManager is taken from its context.
	 * m_bgVolume starts at 0, so music stays silent until setVolumeBg runs after a player exists.
	 */
	public GearAudio(){
		s_GearAudio = this;
		m_bgVolume = 0;
		m_bgPos = 0;
		m_bgFn = null;
		m_bgLoop = false;

		m_audioManager = (AudioManager) GearActivity.getView().getContext().getSystemService( Context.AUDIO_SERVICE);

		reset();
	}

	//// Start //////////////////////////////////////////////////////////////////// : Audio focus listener
	private void
	requestAudioFocus(){
		// The flag makes repeated requests and releases do nothing; it is set whatever
		// requestAudioFocus returns.
		if (m_hasAudioFocus)
			return;
		m_hasAudioFocus = true;
		m_audioManager.requestAudioFocus( m_audioFocusListener,
		                                  AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}//requestAudioFocus

	private void
	releaseAudioFocus(){
		if (!m_hasAudioFocus)
			return;
		m_hasAudioFocus = false;
		m_audioManager.abandonAudioFocus( m_audioFocusListener);
	}//releaseAudioFocus

	/**
	 * Transient loss pauses the music and stamps the time. Regaining focus restarts the music on a
	 * new thread, no sooner than 2 s after that pause. Full loss gives focus up and clears the
	 * flag, so the next onPlayStatusChanged with volume above zero requests it again.
	 */
	private AudioManager.OnAudioFocusChangeListener m_audioFocusListener = new AudioManager.OnAudioFocusChangeListener(){
		private long lastPauseTime = 0;
		@Override public void onAudioFocusChange(int focusChange){
			switch (focusChange){
				case AudioManager.AUDIOFOCUS_GAIN:
					// Restart the music from the current position, at least 2 seconds after the last pause
					new Thread()
					{
						@Override public void run(){ 
							try{
								// Example: paused at T and regained at T+500 ms, the thread sleeps
								// 1500 ms. If no pause was ever stamped, lastPauseTime is 0,
								// elapsed is huge and there is no sleep.
								long elapsedTime = (System.currentTimeMillis() - lastPauseTime);
								if (elapsedTime < 2000){
									long toSleep = 2000 - elapsedTime;
									Thread.sleep(toSleep);
								}
								if (GearActivity.isInForeground()){
									if (s_GearAudio != null){
										// While paused, getPositionBg returns m_bgPos/1000
										// seconds, so multiplying by 1000 gives back the stored
										// milliseconds, for example 12.345 s to 12345 ms. The
										// track is then prepared again from that point.
										s_GearAudio.playBgFromPosition((int)(1000 * s_GearAudio.getPositionBg()));
									}
								}
							} catch (Exception e){
								e.printStackTrace();
							}
						}
					}.start();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (s_GearAudio != null){
						s_GearAudio.pauseBg();
						lastPauseTime = System.currentTimeMillis();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					if (m_audioManager != null)
						m_audioManager.abandonAudioFocus( this);
					m_hasAudioFocus = false;
					break;
			}
		}
	};
	//// End //////////////////////////////////////////////////////////////////// : Audio focus listener

	final private String m_mediaPlayerSync = new String();
	private MediaPlayer m_mediaPlayer = null;
	/**
	 * True from prepareAsync until onPrepared, onError or releasePlayer. While it is set,
	 * playBgFromPosition does not restart the player and onCompletion does nothing.
	 */
	private boolean m_isPreparing = false;
	/**
	 * Set by pauseBg; cleared by resumeBg and by a successful playBgFromPosition. While set,
	 * onSeekComplete does not start playback.
	 */
	private boolean m_bgPaused = false;
	private AudioManager m_audioManager = null;

	private boolean m_hasAudioFocus = false;

	//// Start //////////////////////////////////////////////////////////////////// : native init
	public native void nativeSetupJNI();

	public static GearAudio s_GearAudio;

	/**
	 * The instance is registered before nativeSetupJNI runs.
	 */
	public static void init(){
		s_GearAudio = new GearAudio();
		s_GearAudio.nativeSetupJNI();
	}
	/**
	 * Audio focus is given up first. Any exception during release is only printed; the singleton
	 * is cleared regardless.
	 */
	public static void exit(){
		if (s_GearAudio != null){
			s_GearAudio.releaseAudioFocus();
			try{
				s_GearAudio.m_mediaPlayer.release();
				s_GearAudio.m_mediaPlayer = null;
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		s_GearAudio = null;
	}
	//// End //////////////////////////////////////////////////////////////////// : native init


	//// Start //////////////////////////////////////////////////////////////////// : MediaPlayer stuff
	final private static String TAG = "GearAudioCanteen";

	public void reset(){
		m_audioManager.unloadSoundEffects();
	}
	
	/**
	 * Returns the player to its idle state without releasing it; playBgFromPosition reuses the
	 * same object.
	 */
	public void releasePlayer(){
		logMessage("YYY reset player");
		if (m_mediaPlayer != null){
			try{
				// A reset drops a pending prepare, so the next play prepares again
				m_isPreparing = false;
				m_mediaPlayer.reset();
			}
			catch(IllegalStateException e){
				logMessage(e.toString());
			}
		}
	}//releasePlayer

	public void immediateStopBg(MediaPlayer player){
		synchronized(m_mediaPlayerSync){
			// Acts only if the given player is still the current one.
			if (m_mediaPlayer == player){
				releasePlayer();
			}
		}
	}//immediateStopBg

	@Override public void onCompletion(MediaPlayer player){
		synchronized(m_mediaPlayerSync){
			logMessage("YYY onCompletion, loop? " + m_bgLoop);
			if (m_mediaPlayer == null)
				return;
			if (m_isPreparing)
				return;
			// Only looping players restart, and they go through a full prepare from 50 ms.
			if (!m_mediaPlayer.isLooping())
				return;
			try{
				playBgFromPosition(50);
			}
			catch(Exception e){
				logMessage(e.toString());
			}
		}
	}//onCompletion

	@Override public boolean onError(MediaPlayer player, int what, int extra){
		logMessage("YYY OnError what:" + what + " extra:"+extra);
		// A failed prepare never reaches onPrepared, so the flag is cleared here
		synchronized(m_mediaPlayerSync){
			m_isPreparing = false;
		}
		// The track is retried unless the music is paused or stopBg has cleared m_bgFn. Returning
		// true marks the error as handled, so MediaPlayer does not also call onCompletion.
		if (!isPausedBg() && m_bgFn != null){
			try{
				playBgFromPosition(50);
			}
			catch(Exception e){
				logMessage(e.toString());
			}
		}
		return true;
	}//onError

	@Override public boolean onInfo(MediaPlayer player, int whatInfo, int extra){
		// All info events are accepted and ignored.
		return true;
	}//onInfo

	// Set looping, mute and seek to the stored position; playback starts in onSeekComplete
	@Override
	public void onPrepared (MediaPlayer mp){
		synchronized(m_mediaPlayerSync){
			try{
				if (m_isPreparing){
					m_isPreparing = false;
					logMessage("YYY onPrepared");
					m_mediaPlayer.setLooping(m_bgLoop);
					// Stays muted until onSeekComplete restores m_bgVolume.
					m_mediaPlayer.setVolume(0, 0);
					m_mediaPlayer.seekTo(m_bgPos);
				}
			}
			catch(Exception e){
				logMessage(e.toString());
			}
		}
	}	

	@Override
	public void onSeekComplete(final MediaPlayer mp){
		logMessage("YYY onSeekComplete");
		synchronized(m_mediaPlayerSync){
			try{
				// Every completed seek starts playback and restores the stored volume, unless the
				// music was paused meanwhile; resumeBg starts it then. The only seek issued here
				// is the one in onPrepared.
				if (!m_bgPaused){
					m_mediaPlayer.start();
					m_mediaPlayer.setVolume(m_bgVolume, m_bgVolume);
				}
			}
			catch(Exception e){
				logMessage(e.toString());
			}
		}
	}

	public boolean playBgFromPosition( int pos){
		try{
			// Runs first, so audio focus follows the current volume: zero releases focus, anything
			// higher requests it.
			onPlayStatusChanged();
			synchronized(m_mediaPlayerSync){
				if (m_mediaPlayer == null){
					m_mediaPlayer = new MediaPlayer();

					m_mediaPlayer.setOnCompletionListener(this);
					m_mediaPlayer.setOnErrorListener(this);
					m_mediaPlayer.setOnInfoListener(this);
					m_mediaPlayer.setOnPreparedListener(this);
					m_mediaPlayer.setOnSeekCompleteListener(this);

					m_mediaPlayer.setDisplay(null);
				}
				// While a prepare is pending, the call changes nothing and pos is dropped; the
				// pending prepare still seeks to the earlier m_bgPos.
				if (!m_isPreparing){
					m_mediaPlayer.reset();
					// A leading slash means a filesystem path; anything else is opened as an asset
					// with its offset and length. A null m_bgFn, as after stopBg, throws here, and
					// the method returns false.
					if (m_bgFn.startsWith("/")){
						m_mediaPlayer.setDataSource(m_bgFn);
					}
					else {
						AssetFileDescriptor afd = GearActivity.getInstance().getAssets().openFd(m_bgFn);
						m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						// setDataSource has already taken the descriptor's contents, so it can be
						// closed here.
						afd.close();
					}
					logMessage("YYY prepareAsync called");
					m_bgPos = pos;
					m_isPreparing = true;
					m_mediaPlayer.prepareAsync();
				}
			}
		}
		catch(Exception e){
			logMessage(e.toString());
			return false;
		}
		// Cleared only when setup succeeded, so a failed call leaves a paused state untouched.
		m_bgPaused = false;
		return true;
	}//playBgFromPosition

	public boolean playBg( String fn, boolean loop){
		logMessage("YYY play bg "+fn);
		m_bgFn = fn;
		m_bgLoop = loop;
		return playBgFromPosition(0);
	}//playBg

	public float getPositionBg(){
		// Returns seconds. While paused it gives the stored position; with no player, or one not
		// playing (including during a prepare), it gives 0.
		if (m_bgPaused)
			return ((float)(m_bgPos))/1000;
		synchronized(m_mediaPlayerSync){
			if (m_mediaPlayer == null)
				return 0;
			if (!m_mediaPlayer.isPlaying())
				return 0;
			return ((float)(m_mediaPlayer.getCurrentPosition()))/1000;
		}
	}//getPositionBg

	public boolean isPlayingBg(){
		synchronized(m_mediaPlayerSync){
			try{
				return m_mediaPlayer != null && m_mediaPlayer.isPlaying();
			}
			catch(IllegalStateException e){
				logMessage(e.toString());
			}
			return false;
		}
	}//isPlayingBg

	public boolean isPausedBg(){
		return m_bgPaused;
	}//isPausedBg

	private float m_bgVolume;
	public void setVolumeBg(float v){
		synchronized(m_mediaPlayerSync){
			if (m_mediaPlayer == null)
				return;
		}

		// Reached only once a player exists, so a volume set before the first playBg is lost.
		// Clamped to 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
		v = Math.min(1.f, Math.max(0.f, v));
		m_bgVolume = v;

		onPlayStatusChanged();

		// While paused the value is only stored; resumeBg applies it.
		if (!m_bgPaused){
			synchronized(m_mediaPlayerSync){
				try{
					m_mediaPlayer.setVolume(v, v);
				}
				catch(Exception e){
					logMessage(e.toString());
				}
			}
		}
	}//setVolumeBg

	private void 
	onPlayStatusChanged(){
		if (m_bgVolume > 0.f){
			requestAudioFocus();
		}
		else {
			releaseAudioFocus();
		}
	}//onPlayStatusChanged

	private int m_bgPos;
	private String m_bgFn;
	private boolean m_bgLoop;

	public void pauseBg(){
		logMessage("YYY pause bg");
		if (m_mediaPlayer != null){
			try{
				// The position is saved before pausing, so getPositionBg and the focus restart can
				// resume from it.
				m_bgPos = m_mediaPlayer.getCurrentPosition();
				m_mediaPlayer.pause();
			}
			catch(IllegalStateException e){
				logMessage(e.toString());
			}
		}
		m_bgPaused = true;
	}//pauseBg

	public void resumeBg(){
		logMessage("YYY resume bg");
		m_bgPaused = false;
		if (m_bgFn == null){
			logMessage("nothing to resume");
			return;
		}
		if (m_mediaPlayer != null){
			try {
				// Restarts the existing player directly, with no new prepare, and reapplies the
				// stored volume.
				m_mediaPlayer.start();
				m_mediaPlayer.setVolume(m_bgVolume, m_bgVolume);
			}
			catch(IllegalStateException e){
				logMessage(e.toString());
			}
		}
	}//resumeBg

	public void stopBg(){
		logMessage("YYY stop bg");
		try{
			m_mediaPlayer.stop();
		}
		catch(Exception e){
			logMessage(e.toString());
		}
		// With m_bgFn cleared, onError no longer retries and resumeBg does nothing; the player
		// itself is not reset.
		m_bgFn = null;
	}//stopBg

	// Logging is disabled
	private void logMessage(final String message){
	}//logMessage
	//// End //////////////////////////////////////////////////////////////////// : MediaPlayer stuff
}
