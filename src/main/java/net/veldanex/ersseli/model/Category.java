package net.veldanex.ersseli.model;

/**
 * A product category. Id 0 stands for the offers entry.
 */
public class Category {

    private int id;
    private String name;

    public Category() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
