/*
 * Plain value holder with public fields for a password reset by email; nothing is validated here.
 */
package com.privaria.net.request;

/**
 * Parameters of ApiClient.resetEmailAccount.
 */
public class ResetEmailRequest {
    public String uuid;
    public String passwd;
    public String code;
    public String app;
}
