/*
 * A holder for one GPS fix in public fields. coordType names which of the three coordinate
 * constants applies, and toString prints every field except coordType.
 */
package com.media.tool;

public class GPSData {
    private static final String TAG = "MT_GPSData";
    public int time;
    public double latitude;
    public double longitude;
    public int altitude;
    public int angle;
    public int speed;
    public static int COORD_TYPE_GPS = 0;
    public static int COORD_TYPE_BD0911 = 1;
    public static int COORD_TYPE_AMAP = 2;
    /**
     * Defaults to 0, the same value as COORD_TYPE_GPS.
     */
    public int coordType;

    public String toString() {
        String str = "[" +
                "time = " + time + ", " +
                "latitude = " + latitude + ", " +
                "longitude = " + longitude + ", " +
                "altitude = " + altitude + ", " +
                "angle = " + angle + ", " +
                "speed = " + speed + "]";
        return str;
    }
}
