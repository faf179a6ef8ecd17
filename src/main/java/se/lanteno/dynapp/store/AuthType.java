package se.lanteno.dynapp.store;

/**
 * The way we should authenticate when accessing a store.
 */
public enum AuthType {
    /**
     * Only DYNAPP adds headers here: the basic-auth and installation headers. USER and NONE add
     * none in buildRequest.
     */
    DYNAPP, USER, NONE
}
