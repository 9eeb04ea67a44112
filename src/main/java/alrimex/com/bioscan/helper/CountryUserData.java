package alrimex.com.bioscan.helper;

/**
 * One row of the date-range report: a user's id, full name and designation.
 */
public class CountryUserData {
    private String id, fullname, designation;

    public CountryUserData(String id, String fullname, String designation) {
        this.id = id;
        this.fullname = fullname;
        this.designation = designation;
    }

    public String getId() {
        return id;
    }

    public String getFullname() {
        return fullname;
    }

    public String getDesignation() {
        return designation;
    }
}
