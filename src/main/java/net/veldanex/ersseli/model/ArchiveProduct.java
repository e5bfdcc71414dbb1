package net.veldanex.ersseli.model;

/**
 * One line of a past order. Price, step and amount are the ones kept with the order; only the name and
 * unit are read from the product.
 */
public class ArchiveProduct {

    private Product product;
    private double price;
    private double step;
    private int amount;
    private double extra;

    public ArchiveProduct() {
    }

    public Product getProduct() {
        return product;
    }

    public double getPrice() {
        return price;
    }

    public double getStep() {
        return step;
    }

    public int getAmount() {
        return amount;
    }

    public double getExtra() {
        return extra;
    }
}
