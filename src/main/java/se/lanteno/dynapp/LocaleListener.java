/*
 * Declares a callback that receives the new locale string when the locale changes.
 */
package se.lanteno.dynapp;

public interface LocaleListener {

    public void onLocaleChanged(String locale);

}
