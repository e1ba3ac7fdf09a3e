package com.larvalabs.instagram;

public class Credentials {

    // TODO: Sign key and put the client id and client secret in here when you register your application.
    public static final String KEYSTORE_PASSWORD = "";
    /**
     * These are compile-time constants, so classes using them must be recompiled after a change.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";

    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

}
