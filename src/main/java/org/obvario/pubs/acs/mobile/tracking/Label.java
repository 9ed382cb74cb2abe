/*
 * Holds fixed label strings for tracking calls, with EMPTY as the blank label when an event needs
 * none.
 */
package org.obvario.pubs.acs.mobile.tracking;

public class Label {
    public final static String START = "start";
    public final static String END = "end";
    public final static String WAKE = "wake";
    public final static String SLEEP = "sleep";
    public final static String FEED = "feed";
    public final static String EMPTY = "";
}
