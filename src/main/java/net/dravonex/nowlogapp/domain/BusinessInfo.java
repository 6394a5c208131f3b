/*
 * Plain holder for the business's name, two address lines, city, phone number and email address,
 * each read and replaced through its own getter and setter. Nothing here validates, trims or
 * formats the values.
 */
package net.dravonex.nowlogapp.domain;

/**
 * Business details printed on the report. Every field is "" until set.
 */
public class BusinessInfo {
    private String name;
    private String address_1;
    private String address_2;
    private String city;
    private String phone_number;
    private String email_address;

    /**
     * Starting every field at "" lets callers join or measure the values without null checks; a
     * setter given null brings null back.
     */
    public BusinessInfo() {
        this.name = "";
        this.address_1 = "";
        this.address_2 = "";
        this.city = "";
        this.phone_number = "";
        this.email_address = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress_1() {
        return address_1;
    }

    public void setAddress_1(String address_1) {
        this.address_1 = address_1;
    }

    public String getAddress_2() {
        return address_2;
    }

    public void setAddress_2(String address_2) {
        this.address_2 = address_2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getEmail_address() {
        return email_address;
    }

    public void setEmail_address(String email_address) {
        this.email_address = email_address;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order inside single quotes, so a fresh object gives
        // BusinessInfo{name='', address_1='', ...}; a null field prints as null.
        return "BusinessInfo{" +
                "name='" + name + '\'' +
                ", address_1='" + address_1 + '\'' +
                ", address_2='" + address_2 + '\'' +
                ", city='" + city + '\'' +
                ", phone_number='" + phone_number + '\'' +
                ", email_address='" + email_address + '\'' +
                '}';
    }
}
