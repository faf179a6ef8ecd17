/*
 * Keeps login credentials per realm in a process-wide singleton: a map in memory in front of the
 * persister from PersistFactory. Reads check the map first and fall back to loading the realm's
 * bytes from storage into the map. Writes update the map at once and persist in the background.
 * Each Credential is turned into bytes as three length-prefixed strings, and getAuthHeader builds
 * a Basic Authorization header from the stored fields.
 */
package se.lanteno.dynapp.view.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import se.lanteno.dynapp.PersistFactory;

public class CredentialStore implements CredentialProvider {

	private static CredentialStore instance;
	private static final String LOG_TAG = "c";

    private HashMap<String, Credential> credentials = new HashMap<>();
    private Context context;

    private CredentialStore(Context context) {
        this.context = context;
    }

    /**
     * The context given on the first call is kept for good; later calls return the same instance
     * whatever context they pass.
     */
    public static CredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new CredentialStore(context);
        }
        return instance;
    }

    /**
     * Returns false and leaves the map unchanged when the persister has nothing for the realm, so
     * a missing realm is looked up in storage again on every call.
     */
    private boolean loadFromStorage(String realm) {
        long t0 = System.currentTimeMillis();
        byte[] bytes = PersistFactory.getPersister(context).load(context, realm);
        if (bytes != null) {
            Credential c = new Credential();
            c.fromBytes(bytes);
            credentials.put(realm, c);
            Log.i(LOG_TAG, "Time to load cred:" + (System.currentTimeMillis() - t0));
            return true;
        }
        return false;
    }

    @Override
    public void store(String username, String password, String domain, String realmHint) {
        // A null realm hint stores nothing, so the all-null call CredentialsDialog makes on cancel
        // ends here.
        if (realmHint == null) {
            return;
        }
        Credential cred = new Credential();
        cred.username = username;
        cred.domain = domain;
        cred.password = password;
        saveCredential(realmHint, cred);
    }

    @Override
    public String getUsername(String realm) {
        Credential cred = getCredential(realm);

        if (cred != null) {
            return cred.username;
        }

        // An unknown realm gives an empty string, never null, so callers can test the result with
        // TextUtils.isEmpty.
        return "";
    }

    @Override
    public String getPassword(String realm) {
        Credential cred = getCredential(realm);

        if (cred != null) {
            return cred.password;
        }

        return "";
    }

    public Credential getCredential(String realm) {
        if (hasCredential(realm)) {
            return credentials.get(realm);
        }
        return null;
    }

    /**
     * With no credential for the realm all three fields are empty strings, so a header is still
     * returned. The fields are joined into one string, Base64-encoded without line breaks and
     * prefixed with "Basic ".
     */
    public Header getAuthHeader(String realm) {
        Credential cred = getCredential(realm);
        if (cred == null) {
            cred = new Credential(); // This creates an empty auth header
            cred.username = "";
            cred.password = "";
            cred.domain = "";
        }
        String authString = cred.username + "\\" + cred.password + ":" + cred.domain;
        String authEncoded = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
        return new BasicHeader("Authorization", "Basic " + authEncoded);
    }


    /**
     * On a storage hit the realm is put into the map, so getCredential and later calls find it in
     * memory.
     */
    public boolean hasCredential(String realm) {

        if (credentials.containsKey(realm)) {
            return true;
        } else if (loadFromStorage(realm)) {
            return true;
        }
        return false;
    }


    /**
     * The map is updated synchronously, so a read straight after this call sees the new value even
     * before the background store has finished.
     */
    public void saveCredential(String realm, Credential user) {
        credentials.put(realm, user);

        // The bytes are built here on the calling thread, so the background task only writes an
        // array that is already fixed.
        PendingSave task = new PendingSave(context, realm, user.toBytes());

        new AsyncTask<PendingSave, Void, Void>() {
            @Override
            protected Void doInBackground(PendingSave... saves) {
                PendingSave save = saves[0];
                PersistFactory.getPersister(context).store(save.context, save.key, save.data);
                return null;
            }
        }.execute(task);
    }

    private static class PendingSave {
        private Context context;
        private String key;
        private byte[] data;

        PendingSave(Context context, String key, byte[] data) {
            this.context = context;
            this.key = key;
            this.data = data;
        }
    }

    /**
     * This is an inner class, not a static one, so it can only be created through a store
     * instance, as new Credential() inside the store does.
     */
    public class Credential {
        private String username;
        private String password;
        private String domain;


        private String readString(DataInputStream stream) throws IOException {
            // Each string is a two-byte signed length followed by that many bytes, decoded as
            // UTF-8; reading fewer bytes than the length throws.
            short length = stream.readShort();
            byte[] buffer = new byte[length];
            int read = stream.read(buffer);
            if (read < length) {
                throw new IOException("Unexpected end of buffer");
            }
            return new String(buffer, "UTF-8");
        }

        /**
         * Writes username, password and domain in that order, each as a short byte count followed
         * by the bytes. A two-byte username is written as the short 2 and then its two bytes, four
         * bytes in all. Returns null if writing fails.
         */
        public byte[] toBytes() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bos);
            try {
                dataOutputStream.writeShort(username.getBytes().length);
                dataOutputStream.write(username.getBytes());
                dataOutputStream.writeShort(password.getBytes().length);
                dataOutputStream.write(password.getBytes());
                dataOutputStream.writeShort(domain.getBytes().length);
                dataOutputStream.write(domain.getBytes());

                return bos.toByteArray();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not create or write credentials", e);
            }
            return null;
        }

        public void fromBytes(byte[] bytes) {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dataInputStream = new DataInputStream(bis);
            try {
                username = readString(dataInputStream);
                password = readString(dataInputStream);
                domain = readString(dataInputStream);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not read credentials", e);
            }
        }
    }
}
