/*
 * Plain value holder with public fields for an email registration; nothing is validated here.
 */
package com.privaria.net.request;

/**
 * Parameters of ApiClient.registerEmailAccount.
 */
public class RegisterEmailRequest {
    public String uuid;
    public String passwd;
    public String code;
    public String app;
}
