/*
 * Plain value holder for the email check: public fields, set by the caller, with no checks.
 */
package com.privaria.net.request;

/**
 * Parameters of ApiClient.checkEmailActive; isCreate is 1 to register an address, 0 to reset its
 * password.
 */
public class CheckEmailRequest {
    public String email;
    public String app;
    public String language;
    public int isCreate;
}
