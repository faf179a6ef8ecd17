/*
 * Declares a string key-value store with opening, closing, writes, commit and defaulted reads.
 */
package se.lanteno.dynapp;

public interface KeyValueStore {

    void open();
    void close();
    void put(String key, String value);
    void clear();
    void commit();
    String get(String key, String defaultValue);
}
