package net.veldanex.ersseli.model;

/**
 * Prices of the cart or of an order being checked out, as the server computes them.
 */
public class Total {

    private double totalPrice;
    private double deliveryPrice;
    private double cashPayment;
    private double walletPayment;

    public Total() {
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public double getDeliveryPrice() {
        return deliveryPrice;
    }

    public double getCashPayment() {
        return cashPayment;
    }

    public double getWalletPayment() {
        return walletPayment;
    }
}
