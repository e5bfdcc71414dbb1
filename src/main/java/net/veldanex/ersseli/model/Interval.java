package net.veldanex.ersseli.model;

/**
 * A delivery time slot of a day. Reserved 1 means the slot is full.
 */
public class Interval {

    private String time;
    private int reserved;

    public Interval() {
    }

    public String getTime() {
        return time;
    }

    public int getReserved() {
        return reserved;
    }
}
