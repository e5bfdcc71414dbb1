package net.veldanex.ersseli.model;

import java.util.List;

/**
 * A delivery day with its time slots. The server always sends intervals, empty or not.
 */
public class DeliverDate {

    private String date;
    private List<Interval> intervals;

    public DeliverDate() {
    }

    public String getDate() {
        return date;
    }

    public List<Interval> getIntervals() {
        return intervals;
    }
}
