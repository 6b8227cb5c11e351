// Stand-in for Espressif's ESP provisioning library (not served here): the answer to a session
// setup or an endpoint request. Java, so that callers may take the data as nullable or not.
package com.espressif.provisioning.listeners;

public interface ResponseListener {
    void onSuccess(byte[] returnData);

    void onFailure(Exception e);
}
