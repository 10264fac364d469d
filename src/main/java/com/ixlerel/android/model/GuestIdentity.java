package com.ixlerel.android.model;

/**
 * The identity sent as JSON to create a guest token; field names are the JSON keys.
 */
public class GuestIdentity {
    public String application_id;
    public String name;
    public String device_unique_identifier;
    public String platform;
    public String environment;
    public String locale;
}
