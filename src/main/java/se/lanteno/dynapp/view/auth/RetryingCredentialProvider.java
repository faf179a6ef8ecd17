package se.lanteno.dynapp.view.auth;

/**
 * Keeps the credentials entered in the dialog in the credential store, then runs the request that
 * asked for them again. A cancel hands a null realm, and nothing is run again.
 */
public final class RetryingCredentialProvider implements CredentialProvider {

    private final CredentialStore store;
    private final Runnable retry;

    public RetryingCredentialProvider(CredentialStore store, Runnable retry) {
        this.store = store;
        this.retry = retry;
    }

    @Override
    public void store(String username, String password, String domain, String realmHint) {
        store.store(username, password, domain, realmHint);
        if (realmHint != null) {
            retry.run();
        }
    }

    @Override
    public String getUsername(String realm) {
        return store.getUsername(realm);
    }

    @Override
    public String getPassword(String realm) {
        return store.getPassword(realm);
    }
}
