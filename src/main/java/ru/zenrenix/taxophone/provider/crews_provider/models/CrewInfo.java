package ru.zenrenix.taxophone.provider.crews_provider.models;

import com.google.gson.annotations.SerializedName;

/** A crew (driver and car) as the taxi service reports it. */
public class CrewInfo {

    /** The geo area names it id, the order area crew_id. */
    @SerializedName(value = "id", alternate = "crew_id")
    private int id;
    /** The crew type the crew works as. */
    private int crewGroupId;
    private String driverName;
    private String driverPhone;
    private String car;
    private double latitude;
    private double longitude;

    public int getId() {
        return id;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getCar() {
        return car;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** One crew is one id. */
    @Override
    public boolean equals(Object other) {
        return other instanceof CrewInfo && id == ((CrewInfo) other).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
