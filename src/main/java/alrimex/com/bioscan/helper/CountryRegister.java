/*
 * Holds one user's fields as plain strings, plus the fingerprint template as bytes. Every field is
 * set once in the constructor, and only getters follow. toString joins the text fields for
 * searching.
 */
package alrimex.com.bioscan.helper;

/**
 * One user of bioscan.csv, in the order of its columns. The fingerprint template is kept decoded.
 */
public class CountryRegister {
    /**
     * All kept as the strings given, including dob; nothing parses or checks them.
     */
    private String id, name, surname, address, mobile, email, designation, dob, gender;
    private byte[] fingerPrintArray;

    public CountryRegister(String id, String name, String surname, String address, String mobile, String email,
                           String designation, String dob, String gender, byte[] fingerPrintArray) {
        this.id = id;
        this.name = name;
        this.surname = surname;
        this.address = address;
        this.mobile = mobile;
        this.email = email;
        this.designation = designation;
        this.dob = dob;
        this.gender = gender;
        this.fingerPrintArray = fingerPrintArray;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getAddress() {
        return address;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getDesignation() {
        return designation;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] getFingerPrintArray() {
        return fingerPrintArray;
    }

    /**
     * The user's text fields: what the users list filter searches.
     */
    @Override
    public String toString() {
        // The id and the template are left out, so a search cannot match on them. Fields are
        // joined by single spaces, and a null field shows as "null". For example, Ann, Lee, null
        // and so on give "Ann Lee null ...".
        return name + " " + surname + " " + address + " " + mobile + " " + email + " " + designation + " " + dob + " " + gender;
    }
}
