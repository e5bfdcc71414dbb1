package net.veldanex.ersseli.model;

/**
 * A product family inside a category. The products list adds an "All" entry with id 0 itself.
 */
public class Family {

    private int id;
    private String name;

    public Family() {
    }

    public Family(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
