package net.veldanex.ersseli.model;

/**
 * A logged-in customer as the login and user endpoints send it. In a support reply, a null User marks a
 * system message.
 */
public class User {

    private String token;
    private String name;
    private String username;
    private String phone;
    private Town town;
    private int gender;
    private String birthday;
    private String email;

    public User() {
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }

    public Town getTown() {
        return town;
    }

    public int getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getEmail() {
        return email;
    }
}
