/*
 * Stores credentials under a realm hint and reads the username and password back by realm.
 */
package se.lanteno.dynapp.view.auth;

public interface CredentialProvider {
    void store(String username, String password, String domain, String realmHint);

    String getUsername(String realm);

    String getPassword(String realm);
}
