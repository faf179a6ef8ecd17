package se.lanteno.dynapp.view.auth;

/**
 * Chooses the form in which a backend result is delivered to the receiver.
 */
public enum ResultFormat {
    /** The raw result of the request **/
    RAW,
    /** The result as a string **/
    STRING
}
