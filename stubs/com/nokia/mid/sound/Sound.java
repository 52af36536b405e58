/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves: a tone of a given
 * frequency and length. The emulated phone has no buzzer, so play does nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(int freq, long duration) {
    }

    public void play(int loop) {
    }
}
