package net.veldanex.ersseli.model;

/**
 * A product of the shop. Price is per step, and amount (the quantity in the cart) and minAmount count
 * steps. A newPrice of 0 means no offer; brand may be null.
 */
public class Product {

    private int id;
    private String name;
    private String unit;
    private double step;
    private int minAmount;
    private double stock;
    private double price;
    private double newPrice;
    private Brand brand;
    private int amount;

    public Product() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public double getStep() {
        return step;
    }

    public int getMinAmount() {
        return minAmount;
    }

    public double getStock() {
        return stock;
    }

    public double getPrice() {
        return price;
    }

    public double getNewPrice() {
        return newPrice;
    }

    public Brand getBrand() {
        return brand;
    }

    public int getAmount() {
        return amount;
    }
}
