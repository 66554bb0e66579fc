package com.torrotro.license.v1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The content of a version 1 license file: the "key: value" lines Licensed-To and Expires-After (a date yyyy-MM-dd,
 * the last day on which the license is valid).
 */
public class License {

    public static final String LICENSED_TO = "Licensed-To";
    public static final String EXPIRES_AFTER = "Expires-After";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private String licensedTo;
    private String expiresAfterText;
    private Date expiresAfter;

    /**
     * @return false for a key that a version 1 license does not have.
     */
    public boolean setProperty(String key, String value) {
        if (LICENSED_TO.equals(key)) {
            licensedTo = value;
        } else if (EXPIRES_AFTER.equals(key)) {
            expiresAfterText = value;
        } else {
            return false;
        }
        return true;
    }

    /**
     * @throws NullPointerException when a key is missing.
     * @throws IllegalArgumentException when a value is not valid.
     */
    public void validate() {
        if (licensedTo == null) {
            throw new NullPointerException(LICENSED_TO + " is missing");
        }
        if (expiresAfterText == null) {
            throw new NullPointerException(EXPIRES_AFTER + " is missing");
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        try {
            expiresAfter = format.parse(expiresAfterText.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(EXPIRES_AFTER + " is not a date of the form " + DATE_FORMAT + ": " + expiresAfterText);
        }
    }

    /**
     * True from the day after the Expires-After date on.
     */
    public boolean isExpired(Date now) {
        return now.getTime() >= expiresAfter.getTime() + 24L * 60 * 60 * 1000;
    }

    public String getLicensedTo() {
        return licensedTo;
    }
}
