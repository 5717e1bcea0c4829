/*
 * Stand-in for the Nokia Sound API's Sound, which no registry serves. The speaker is a device: this
 * keeps its data, gain and state and tells its listener when it starts and stops playing, but
 * makes no audio, so a sound plays until stop() is called.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private byte[] data;
	private int type;
	private int gain = 255;
	private int state = SOUND_STOPPED;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void setGain(int gain) {
		this.gain = Math.max(0, Math.min(255, gain));
	}

	public int getState() {
		return state;
	}

	public void play(int loop) {
		// Ignores loop, unlike Nokia's Sound, which repeats that many times.
		setState(SOUND_PLAYING);
	}

	public void stop() {
		setState(SOUND_STOPPED);
	}

	private void setState(int newState) {
		state = newState;
		if (listener != null) {
			listener.soundStateChanged(this, newState);
		}
	}
}
