/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's lights
 * and vibra are devices this host lacks, so each call prints one line.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: lights " + num + " at " + level);
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl: vibra " + freq + " for " + duration + " ms");
    }
}
