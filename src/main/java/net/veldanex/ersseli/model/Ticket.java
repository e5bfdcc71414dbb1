/*
 * Carries one support ticket's id, subject, date, numeric state and replies as read-only fields
 * behind a no-argument constructor.
 */
package net.veldanex.ersseli.model;

import java.util.List;

/**
 * A support ticket with its replies. State indexes the ticket_state array.
 */
public class Ticket {

    private int id;
    private String subject;
    private String date;
    private int state;
    /**
     * Stays null until filled, since the constructor sets nothing, so callers of getReplays must
     * allow for a null list.
     */
    private List<Replay> replays;

    public Ticket() {
    }

    public int getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getDate() {
        return date;
    }

    public int getState() {
        return state;
    }

    public List<Replay> getReplays() {
        return replays;
    }
}
