/*
 * Stand-in for the Nokia UI API's tone player, which no registry serves: this host has no
 * speaker, so each call prints one line. It keeps the state its callers test.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    private final int length;

    public Sound(byte[] data, int type) {
        length = data.length;
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        // Unlike Nokia's Sound, playing here never ends by itself.
        state = SOUND_PLAYING;
        System.out.println("Sound: play " + length + " bytes of tones, loop " + loop);
    }

    public void stop() {
        state = SOUND_STOPPED;
        System.out.println("Sound: stop");
    }
}
