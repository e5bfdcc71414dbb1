package net.veldanex.ersseli.model;

/**
 * A wilaya (province), the top level of the town choice.
 */
public class Wilaya {

    private int id;
    private String name;

    public Wilaya() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
