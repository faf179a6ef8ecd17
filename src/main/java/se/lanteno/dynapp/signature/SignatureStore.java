/*
 * Persists signatures as strings in a named key-value store and hands them back as decoded bytes
 * for verification. Outside a batch, each putSignature wraps its put in close, put, commit and
 * open. Between startBatch and endBatch the store stays closed and putSignature only puts, so
 * batched entries are committed only by a call to commit. replaceAll clears every entry and
 * commits the new map in one pass.
 */
package se.lanteno.dynapp.signature;

import android.content.Context;
import android.util.Base64;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.KeyValueStore;
import se.lanteno.dynapp.KeyValueStoreLoader;

public class SignatureStore
{
	/**
	 * Single shared instance, created with the first Context passed to getInstance.
	 */
	private static SignatureStore instance;

	private final KeyValueStore store;
	private boolean batching;

	private SignatureStore( Context context )
	{
		store = KeyValueStoreLoader.getProvider( context ).create( context, "SignatureStore" );
	}

	public synchronized static SignatureStore getInstance( Context context )
	{
		if ( instance == null )
		{
			instance = new SignatureStore( context );
		}
		return instance;
	}

	public synchronized void startBatch()
	{
		store.close();
		batching = true;
	}

	public synchronized void replaceAll( JSONObject jsonSignatureMap ) throws JSONException
	{
		store.clear();
		Iterator<String> keys = jsonSignatureMap.keys();
		store.close();
		while ( keys.hasNext() )
		{
			String key = keys.next();
			String signature = jsonSignatureMap.getString( key );
			store.put( key, signature );
		}
		store.commit();
		store.open();
	}

	public synchronized void endBatch()
	{
		store.open();
		batching = false;
	}

	public SignatureBytes getSignature( String name ) throws VerificationException
	{
		String encoded = store.get( name, null );
		if ( encoded != null )
		{
			// Stored strings are Base64, and a name with no entry throws VerificationException
			// rather than returning null.
			byte[] bytes = Base64.decode( encoded, Base64.NO_PADDING );
			return new SignatureBytes( bytes );
		}
		else
		{
			throw new VerificationException( "Signature missing for " + name );
		}
	}

	public synchronized void putSignature( String name, String signature )
	{
		if ( batching )
		{
			store.put( name, signature );
		}
		else
		{
			store.close();
			store.put( name, signature );
			store.commit();
			store.open();
		}
	}

	public void commit()
	{
		store.commit();
	}
}
