package ru.zenrenix.taxophone.provider.client_info_provider.models;

/** The signed-in client as the service knows it. */
public class ClientInfo {

    private long id;
    private String name;
    private String phone;
    private String mail;
    private boolean mailConfirmed;
    private String birthday;
    private double rating;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The phone's 11 digits. */
    public String getPhone() {
        return phone;
    }

    public String getMail() {
        return mail;
    }

    public boolean isMailConfirmed() {
        return mailConfirmed;
    }

    /** dd.MM.yyyy, or null. */
    public String getBirthday() {
        return birthday;
    }

    public double getRating() {
        return rating;
    }
}
