package net.veldanex.ersseli.model;

/**
 * A served town with its phone, map centre, map bounds (north-east and south-west corners) and zoom.
 * A fresh Town has no daira until the town choice sets one.
 */
public class Town {

    private int id;
    private String name;
    private String phone;
    private double latitude;
    private double longitude;
    private double neLatitude;
    private double neLongitude;
    private double soLatitude;
    private double soLongitude;
    private double zoom;
    private Daira daira;

    public Town() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getNeLatitude() {
        return neLatitude;
    }

    public double getNeLongitude() {
        return neLongitude;
    }

    public double getSoLatitude() {
        return soLatitude;
    }

    public double getSoLongitude() {
        return soLongitude;
    }

    public double getZoom() {
        return zoom;
    }

    public Daira getDaira() {
        return daira;
    }

    public void setDaira(Daira daira) {
        this.daira = daira;
    }

    /**
     * "town, daira, wilaya", in the order of the settings summary. Needs the daira and its wilaya.
     */
    public String getFullName() {
        return name + ", " + daira.getName() + ", " + daira.getWilaya().getName();
    }
}
