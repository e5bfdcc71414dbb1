package net.veldanex.ersseli.model;

/**
 * A wallet movement. Only an isDeposit of exactly "1" is a deposit; anything else is a payment.
 */
public class Transaction {

    private String date;
    private String isDeposit;
    private double amount;

    public Transaction() {
    }

    public String getDate() {
        return date;
    }

    public String getIsDeposit() {
        return isDeposit;
    }

    public double getAmount() {
        return amount;
    }
}
