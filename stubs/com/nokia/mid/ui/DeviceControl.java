/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The emulated
 * phone has no backlight or vibrator to drive, so both calls are accepted and do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
