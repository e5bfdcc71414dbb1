package net.veldanex.ersseli.model;

/**
 * A product brand, also offered as a search filter.
 */
public class Brand {

    private int id;
    private String name;

    public Brand() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
