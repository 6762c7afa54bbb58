package com.norrelio.adapi.client;

/**
 * An ADAPI client of this device's server, http://localhost:8080/.
 */
public class AdapiClient extends AdapiContext
{
    public AdapiClient()
    {
        super();
    }
}
