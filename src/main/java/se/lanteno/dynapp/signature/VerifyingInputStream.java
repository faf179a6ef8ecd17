/*
 * Input stream that passes every byte it returns through a streaming StreamVerifier and checks the
 * signature when the wrapped stream reports end of data. A caller therefore learns of a bad
 * signature only by reading until -1, and that read then throws VerificationException.
 */
package se.lanteno.dynapp.signature;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class VerifyingInputStream extends InputStream
{

	private final StreamVerifier verifier;
	private InputStream inStream;

	public VerifyingInputStream( Context context, InputStream inStream, SignatureBytes signatureRecord ) throws IOException
	{
		try
		{
			verifier = new StreamVerifier( context, signatureRecord );
		}
		catch ( GeneralSecurityException gse )
		{
			throw new VerificationException( gse );
		}
		this.inStream = inStream;
	}

	@Override
	public int available() throws IOException
	{
		return inStream.available();
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		if ( inStream != null )
		{
			inStream.close();
		}
	}

	@Override
	public boolean markSupported()
	{
		// Mark and reset would replay bytes the verifier has already consumed.
		return false;
	}

	@Override
	public int read() throws IOException
	{
		int b = inStream.read();
		if ( b != -1 )
		{
			verifier.update( (byte) b );
		}
		else
		{
			verifier.verify();
		}
		return b;
	}

	@Override
	public int read( byte[] b ) throws IOException
	{
		return this.read( b, 0, b.length );
	}

	@Override
	public int read( byte[] b, int off, int len ) throws IOException
	{
		int bytesRead = inStream.read( b, off, len );
		if ( bytesRead == -1 )
		{
			verifier.verify();
		}
		else
		{
			// Only the bytesRead bytes actually filled are fed, not len.
			verifier.updateRange( b, off, bytesRead );
		}
		return bytesRead;
	}
}
