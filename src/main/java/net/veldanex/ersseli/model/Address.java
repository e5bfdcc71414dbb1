package net.veldanex.ersseli.model;

/**
 * A delivery address of the user. Its town must carry its daira and wilaya, for the full name.
 */
public class Address {

    private int id;
    private String address;
    private double latitude;
    private double longitude;
    private Town town;

    public Address() {
    }

    public int getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Town getTown() {
        return town;
    }
}
