/*
 * Person record with a first and last name, both "" until set, on top of the inherited id and
 * timestamps.
 */
package net.dravonex.nowlogapp.domain;

public class User extends SharedVariables {
    private String first_name;
    private String last_name;

    public User() {
        this.first_name = "";
        this.last_name = "";
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    @Override
    public String toString() {
        // Shows the id and both names but leaves out the inherited created_at and updated_at.
        return "User{" +
                "id=" + getId() +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                '}';
    }
}
