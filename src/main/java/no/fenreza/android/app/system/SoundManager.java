/*
 * Plays short sound resources, one network audio stream and text-to-speech, with sound and stream
 * playback gated by a priority compared against enabledPriority. One MediaPlayer holds the current
 * sound and is rewound or replaced on each play. The stream player is prepared asynchronously, and
 * onPrepared, onError and onCompletion move streamState and report every change to the stream
 * listener. Text-to-speech must be enabled first; text sent while the engine is still starting is
 * held and spoken once it is ready. clear releases all three.
 */
package no.fenreza.android.app.system;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import java.io.IOException;
import java.util.Locale;

import no.fenreza.lib.log.Logger;

public class SoundManager 
implements MediaPlayer.OnCompletionListener, 
		MediaPlayer.OnErrorListener, 
		MediaPlayer.OnPreparedListener,
		FunctionManager {
	
	private Context context;
	private Logger log;
	private AudioManager audioManager;
	
	private int enabledPriority = 0;
	private boolean userVolumControl = true;
	private SoundControlListener controlListener = null;
	
	private int currentSoundRes = 0;
	private MediaPlayer currentSound = null;
	
	private MediaPlayer streamPlayer = null;
	private int streamPriority = -1;
	/**
	 * Set to 0 after stop or completion, 3 while preparing, 5 once prepared, and 1 or 2 after an
	 * error.
	 */
	private int streamState = 0;
	private SoundStreamListener streamListener = null;
	
	private TextToSpeech speechEngine;
	private boolean ttsReady;
	private String ttsCache = null;
	/**
	 * On success it sets speech rate 0.7 and the default locale; a missing or unsupported language
	 * leaves the engine not ready. In both of those outcomes the cached text is cleared, and it is
	 * spoken first when the engine is ready.
	 */
	TextToSpeech.OnInitListener ttsListener = new TextToSpeech.OnInitListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onInit(int status) {
			if(status == TextToSpeech.ERROR) {
				ttsReady = false;
				log.warn("Text-to-speech initialisation failed");
			}
			else {
				Locale loc = Locale.getDefault();
				speechEngine.setSpeechRate(0.7f);
				int result = speechEngine.setLanguage(loc);
				if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					ttsReady = false;
					log.warn("Text-to-speech doesn't support language $", loc.getDisplayLanguage(), 0);
				}
				else {
					ttsReady = true;
					log.info("Text-to-speech initialized, language $", loc.getDisplayLanguage(), 0);
					if(ttsCache != null) {
						// QUEUE_FLUSH drops anything already queued on the engine.
						speechEngine.speak(ttsCache, TextToSpeech.QUEUE_FLUSH, null);
					}
				}
				ttsCache = null;
			}
		}
	};
	
	public interface SoundControlListener {
	}
	
	public interface SoundStreamListener {
		public void onStateChange(int newState);
	}
	
	public SoundManager(Context context, Logger log) {
		this.context = context;
		this.log = log;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	
	public void onStart() {
	}
	
	@Override
	public void onExit() {
		clear();
		controlListener = null;
	}
	
	public void playSound(int resid, int priority) {
		// A stream of -1 keeps the player's default stream type, and the sound does not loop.
		playSound(resid, priority, -1, false);
	}
	
	public void playSound(int resid, int priority, int stream, boolean repeat) {
		// Requests below enabledPriority are dropped without any log.
		if(priority >= enabledPriority) {
			if(currentSound != null) {
				if(currentSoundRes == resid)
					currentSound.seekTo(0);
				else {
					currentSound.release();
					currentSound = null;
				}
			}
			if(currentSound == null) {
				currentSound = MediaPlayer.create(context, resid);
				if(stream != -1) {
					currentSound.setAudioStreamType(stream);
				}
				currentSound.setOnCompletionListener(this);
			}
			// Set on every call, so a reused player takes the new repeat flag.
			currentSound.setLooping(repeat);
			currentSound.start();
		}
	}
	
	
	// --------------------------------
	// Streaming sound
	// --------------------------------
	
	public void initStreaming(int priority, SoundStreamListener listener) {
		// Kept for onPrepared, which checks it before starting playback.
		streamPriority = priority;
		streamListener = listener;
	}
	
	
	/**
	 * An existing player is stopped if playing and reset to idle so a new data source can be set;
	 * otherwise a new player is built with this object as its prepared, error and completion
	 * listener.
	 */
	public void playStream(String url) {
		if(streamPlayer != null) {
			if(streamPlayer.isPlaying())
				streamPlayer.stop();
			streamPlayer.reset();
		}
		if(streamPlayer == null) {
			streamPlayer = new MediaPlayer();
			streamPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			streamPlayer.setOnPreparedListener(this);
			streamPlayer.setOnErrorListener(this);
			streamPlayer.setOnCompletionListener(this);
		}
		log.info("SoundManager playing stream $", url, 0);
		try {
			streamPlayer.setDataSource(url);
			streamPlayer.prepareAsync();
			// Playback starts later in onPrepared; state 3 is reported meanwhile.
			streamState = 3;
			if(streamListener != null)
				streamListener.onStateChange(streamState);
		} catch (IllegalArgumentException e) {
			streamError("Media URL not accepted - " + url, e, 1);
		} catch (IllegalStateException e) {
			streamError("MediaPlayer method called in wrong state", e, 1);
		} catch (IOException e) {
			streamError("Failed connecting to media stream - " + url, e, 2);
		}
	}
	
	/**
	 * Releases and nulls the player, so the next playStream builds a fresh one. onError calls it
	 * with a null exception.
	 */
	private void streamError(String msg, Exception e, int newState) {
		log.error(msg, e);
		streamPlayer.release();
		streamPlayer = null;
		streamState = newState;
		if(streamListener != null)
			streamListener.onStateChange(streamState);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		log.debug("MediaPlayer ready, starting playback");
		// A stream below enabledPriority is prepared but not started, yet state 5 is still
		// reported.
		if(streamPriority >= enabledPriority)
			streamPlayer.start();
		streamState = 5;
		if(streamListener != null)
			streamListener.onStateChange(streamState);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		streamError("MediaPlayer error - what=" + what + " - extra=" + extra, null, 2);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Both players share this listener, so identity decides which one finished.
		if(mp == streamPlayer) {
			log.info("SoundManager finished playing stream");
			streamPlayer.release();
			streamPlayer = null;
			streamState = 0;
			if(streamListener != null)
				streamListener.onStateChange(streamState);
		}
		else if(mp == currentSound) {
			
		}
	}
	
	public void stopStream() {
		// Does nothing when already at 0. After an error the player is already null, but state 0
		// is still reported.
		if(streamState != 0) {
			log.debug("Stopping SoundManager stream play");
			if(streamPlayer != null) {
				if(streamPlayer.isPlaying())
					streamPlayer.stop();
				streamPlayer.release();
				streamPlayer = null;
			}
			streamState = 0;
			if(streamListener != null)
				streamListener.onStateChange(streamState);
		}
	}
	
	
	// --------------------------------
	// Cleanup
	// --------------------------------
	
	
	public void clear() {
		if(currentSound != null) {
			currentSound.release();
			currentSound = null;
			currentSoundRes = 0;
		}
		// Stopping the stream and shutting down speech also happen on onExit, which calls this.
		stopStream();
		disableTextToSpeech();
	}
	
	
	// --------------------------------
	// Text-to-speech
	// --------------------------------

	public void enableTextToSpeech() {
		// The engine is built only once; ttsReady stays false until ttsListener reports the
		// outcome.
		if(speechEngine == null) {
			ttsReady = false;
			log.info("Initializing Text-to-speech");
			speechEngine = new TextToSpeech(context, ttsListener);
		}
	}
	
	public void disableTextToSpeech() {
		if(speechEngine != null) {
			log.info("Turning off Text-to-speech");
			speechEngine.stop();
			speechEngine.shutdown();
			speechEngine = null;
			ttsReady = false;
			ttsCache = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void textToSpeech(String text, int priority) {
		// If the engine exists but isn't ready, the text is cached, replacing any text cached
		// earlier; without an engine the text is dropped with a warning.
		if(ttsReady) {
			speechEngine.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
		else if(speechEngine != null) {
			ttsCache = text;
		}
		else {
			log.warn("Text-to-speech not initialized");
		}
	}	
	
}
