/*
 * One street polyline on one level, with unsigned 16-bit coordinates.
 */
package Plugins.Map_omsk;

public class Segment {
    short   streetIndex;
    short   marker;
    short   maxLength;
    byte    firstPoint;
    byte    level;
    short[] x;
    short[] y;
};
