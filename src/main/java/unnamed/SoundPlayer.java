/*
 * Wraps one tone-format Nokia Sound read from GameCanvas2.resourceStream as an int length followed
 * by that many bytes, so the caller must position the stream first. The static currentSound tracks
 * whichever sound the listener last reported as playing. Each play stops it first, so at most one
 * sound started here plays at a time. volume is shared by every instance.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundPlayer implements SoundListener {
	
	private Sound sound;
	private static Sound currentSound;
	
	public static int defaultVolume = 143;
	public static int volume = defaultVolume;
	
	public SoundPlayer() {
		DataInputStream in = GameCanvas2.resourceStream;
		try {
			int size = in.readInt();
			byte[] data = new byte[size];
			in.readFully(data);
			sound = new Sound( data, Sound.FORMAT_TONE );
			sound.setSoundListener( this );
		} catch (Exception e) {
			sound = null;
		}
	}
	
	/**
	 * Clamps the shared volume to 255 as a side effect. It returns false, and nothing plays, if
	 * loading failed or volume is zero or less. Otherwise it stops the current sound and applies
	 * the gain.
	 */
	private boolean canPlay(){
		if( sound == null ){
			return false;
		}if(volume > 255){
			volume = 255;
		}if(volume<=0){
			return false;
		}
		stopCurrent();
		sound.setGain( volume );
		return true;
	}
	
	public static void stopCurrent(){
		if( currentSound == null ){
			return;
		}if( currentSound.getState() == Sound.SOUND_PLAYING ){
			try {
				currentSound.stop();
			} catch (Exception e) {
				// If stop throws, the reference is dropped so later calls no longer try to stop
				// that sound.
				currentSound = null;
			}
		}
	}
	
	public void playOnce(){
		if( canPlay() == false ){
			return;
		}
		try {
			sound.play( 1 );
		} catch (Exception e) {}
	}
	
	public void playLooped(){
		if( canPlay() == false ){
			return;
		}
		try {
			// play(0) repeats the tone until it is stopped; play(1) above plays it once.
			sound.play( 0 );
		} catch (Exception e) {}
	}

	/**
	 * Keeps currentSound pointing at the latest sound to start, and clears it when any sound
	 * reports that it stopped.
	 */
	public void soundStateChanged( Sound changedSound, int state ) {
		switch( state ){
		case Sound.SOUND_PLAYING:
			currentSound = changedSound;
			break;
				
		case Sound.SOUND_STOPPED:
			currentSound = null;
			break;
		}
	}
}
