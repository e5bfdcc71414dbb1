package net.veldanex.ersseli.model;

/**
 * A reply in a support ticket. A null user means a system reply; ticket is the ticket's id.
 */
public class Replay {

    private User user;
    private String date;
    private String message;
    private int seen;
    private int ticket;

    public Replay() {
    }

    public User getUser() {
        return user;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public int getSeen() {
        return seen;
    }

    public int getTicket() {
        return ticket;
    }
}
