package net.veldanex.ersseli.model;

/**
 * A daira (district) of a wilaya. The town choice also builds one with id 0 and no name, only to hold
 * the chosen wilaya until a daira is picked.
 */
public class Daira {

    private int id;
    private String name;
    private Wilaya wilaya;

    public Daira() {
    }

    public Daira(int id, String name, Wilaya wilaya) {
        this.id = id;
        this.name = name;
        this.wilaya = wilaya;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Wilaya getWilaya() {
        return wilaya;
    }
}
