/*
 * Plain mutable holder for a user's profile: eight String fields, each with a getter and setter
 * that store and return the value as is, with no validation or defaults, so each field stays null
 * until set.
 */
package com.lorranix.android.retro.dao;

public class UserProfile {

    /**
     * Fields have package access, so code in this package can read or write them directly without
     * the accessors.
     */
    String profile_first_name;
    String brand_code;
    String profile_last_name;
    String email;
    String profile_phone;
    String last_updated;
    String username;
    /**
     * Held as a plain String and returned by getPassword exactly as it was set.
     */
    String password;

    public String getBrand_code() {
        return brand_code;
    }

    public String getEmail() {
        return email;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public String getPassword() {
        return password;
    }

    public String getProfile_first_name() {
        return profile_first_name;
    }

    public String getProfile_last_name() {
        return profile_last_name;
    }

    public String getProfile_phone() {
        return profile_phone;
    }

    public String getUsername() {
        return username;
    }

    public void setBrand_code(String brand_code) {
        this.brand_code = brand_code;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLast_updated(String last_updated) {
        this.last_updated = last_updated;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProfile_first_name(String profile_first_name) {
        this.profile_first_name = profile_first_name;
    }

    public void setProfile_last_name(String profile_last_name) {
        this.profile_last_name = profile_last_name;
    }

    public void setProfile_phone(String profile_phone) {
        this.profile_phone = profile_phone;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
