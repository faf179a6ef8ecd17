/*
 * Callback that receives a numeric result code and a message.
 */
package se.lanteno.dynapp;

public interface ResultListener {

    public void onResult(int resultCode, String message);
}
