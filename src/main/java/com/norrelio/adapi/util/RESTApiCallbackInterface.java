package com.norrelio.adapi.util;

/**
 * The outcome of one ADAPI call: the HTTP status (-1 when no HTTP answer came) and the body,
 * never null.
 */
public interface RESTApiCallbackInterface
{
    void onSuccess(int status, String response);

    void onError(int status, String response);
}
