/*
 * Plain data holder for a placed order: Gson fills it from server JSON through the no-argument
 * constructor, and it is read through getters only, with no setters. Fields map to JSON keys by
 * name, so renaming one, such as deleverdate, stops that value from being read.
 */
package net.veldanex.ersseli.model;

/**
 * A placed order. State is an integer string: 0 pending, 1 confirmed, 2 ready to deliver, 3 canceled,
 * 4 delivered.
 */
public class Order {

    private int id;
    private Address address;
    private double total;
    private double dprice;
    private double extra;
    private double wallet;
    private String date;
    private String deleverdate;
    private String delevertime;
    /**
     * Kept as text, so it is compared as a string such as "3", not as a number.
     */
    private String state;

    public Order() {
    }

    public int getId() {
        return id;
    }

    public Address getAddress() {
        return address;
    }

    public double getTotal() {
        return total;
    }

    public double getDprice() {
        return dprice;
    }

    public double getExtra() {
        return extra;
    }

    public double getWallet() {
        return wallet;
    }

    public String getDate() {
        return date;
    }

    public String getDeleverdate() {
        return deleverdate;
    }

    public String getDelevertime() {
        return delevertime;
    }

    public String getState() {
        return state;
    }
}
