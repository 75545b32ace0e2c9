/*
 * A named street or object with its type code and segments.
 */
package Plugins.Map_omsk;

public class Street {
    String name;
    byte TypeLine;
    Segment[] segments;
}
