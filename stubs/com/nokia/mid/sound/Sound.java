/*
 * Stand-in for the Nokia UI API's sound device (com.nokia.mid.sound.Sound), which no package
 * registry serves. It holds only the members GameView calls. This host has no tone device, so
 * a tone is accepted and play() returns at once, leaving the sound stopped.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        // Never SOUND_PLAYING, unlike Nokia's class.
        return SOUND_STOPPED;
    }

    public void play(int loops) {
    }
}
