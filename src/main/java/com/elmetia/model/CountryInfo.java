package com.elmetia.model;

/**
 * A country of the phone screens: its name, ISO code and dialling code.
 */
public class CountryInfo {
    public String name;
    /**
     * isoCode is what is kept for the next phone sign-in; dialCode is what the requests send.
     */
    public String isoCode;
    public String dialCode;
}
