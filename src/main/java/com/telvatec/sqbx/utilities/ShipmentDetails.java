/*
 * Carries sender data through plain getters and setters. Nothing is validated, trimmed or derived,
 * so any value, including null or empty, is stored and returned unchanged.
 */
package com.telvatec.sqbx.utilities;

/**
 * Plain holder for a sender's address and contact values, its number and its from-handheld flag.
 * Strings stay null and numbers stay 0 until set.
 */
public class ShipmentDetails {
    /**
     * The field order differs from the accessor order, and no code here depends on either.
     */
    private String address1;
    private String postalCode;
    private String city;
    private String state;
    private String address2;
    private String contactName;
    private String company;
    private String phone;
    private String email;

    /**
     * senderNo and fromHandheld are written by setters near the top of the class and read by
     * getters at its end.
     */
    private int senderNo;
    /**
     * This is an int rather than a boolean, and the setter stores any int, so callers decide what
     * values other than 0 and 1 mean.
     */
    private int fromHandheld;

    public void setSenderNo(int senderNo) {
        this.senderNo = senderNo;
    }

    public void setFromHandheld(int fromHandheld) {
        this.fromHandheld = fromHandheld;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getSenderNo() {
        return senderNo;
    }

    public int getFromHandheld() {
        return fromHandheld;
    }
}
