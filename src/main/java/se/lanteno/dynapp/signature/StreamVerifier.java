/*
 * Verifies data against SHA1withRSA signatures using the public key of an X.509 certificate read
 * from the app assets. Either constructor loads the certificate once into a static field that all
 * instances share. The constructor that takes a signature sets up streaming mode: bytes go in
 * through update or updateRange, and verify checks them against the stored signature. The
 * context-only constructor supports verifyDetached, which checks a whole byte array in one call.
 */
package se.lanteno.dynapp.signature;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class StreamVerifier
{
	private static X509Certificate certificate;

	private final Signature streamSignature;
	private final SignatureBytes signature;
	/**
	 * Set after a successful verify and cleared by every update, so repeated verify calls with no
	 * new data succeed without rechecking.
	 */
	private boolean verified = false;

	private static void loadCertificate( Context context ) throws IOException, CertificateException
	{
		// Loaded only on first use, and later calls keep the cached certificate.
		if ( certificate == null )
		{
			final String CERTIFICATE_NAME = "content-signer-certificate.pem";
			AssetManager am = context.getAssets();
			InputStream is = am.open( CERTIFICATE_NAME );
			try
			{
				CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
				certificate = (X509Certificate) cf.generateCertificate( is );
			}
			finally
			{
				is.close();
			}
		}
	}

	public StreamVerifier( Context context ) throws IOException, CertificateException
	{
		loadCertificate( context );
		signature = null;
		streamSignature = null;
	}

	public StreamVerifier( Context context, SignatureBytes signatureRecord ) throws IOException, InvalidKeyException, NoSuchAlgorithmException, CertificateException
	{
		loadCertificate( context );
		this.signature = signatureRecord;
		streamSignature = Signature.getInstance( "SHA1withRSA" );
		streamSignature.initVerify( certificate );
	}

	public void update( byte byteVal ) throws VerificationException
	{
		if ( streamSignature != null )
		{
			try
			{
				streamSignature.update( byteVal );
				verified = false;
			}
			catch ( SignatureException se )
			{
				throw new VerificationException( se );
			}
		}
		else
		{
			throw new IllegalStateException( "Streaming mode not available without signature in constructor." );
		}
	}

	public void updateRange( byte[] b, int offset, int length ) throws VerificationException
	{
		if ( streamSignature != null )
		{
			try
			{
				streamSignature.update( b, offset, length );
				verified = false;
			}
			catch ( SignatureException se )
			{
				throw new VerificationException( se );
			}
		}
		else
		{
			throw new IllegalStateException( "Streaming mode not available without signature in constructor." );
		}
	}

	public void verify() throws VerificationException
	{

		if ( streamSignature != null )
		{
			try
			{
				// Signature.verify resets the engine to its post-initVerify state, so a second
				// check with no new data would test an empty message. The flag returns early
				// instead, which lets a stream report end of data more than once.
				if ( verified )
				{
					return;
				}
				else if ( streamSignature.verify( signature.bytes ) )
				{
					verified = true;
				}
				else
				{
					throw new VerificationException( "Failed to verify signature" );
				}
			}
			catch ( SignatureException se )
			{
				throw new VerificationException( se );
			}
		}
		else
		{
			throw new IllegalStateException( "Streaming mode not available without signature in constructor." );
		}
	}

	public void verifyDetached( byte[] fileBytes, SignatureBytes signatureRecord ) throws VerificationException
	{
		try
		{
			// A fresh Signature per call keeps this independent of streaming state. Every failure,
			// including a mismatch, surfaces as VerificationException with the cause attached.
			Signature sig = Signature.getInstance( "SHA1withRSA" );
			sig.initVerify( certificate );
			sig.update( fileBytes );

			if ( !sig.verify( signatureRecord.bytes ) )
			{
				throw new GeneralSecurityException( "Failed to verify signature" );
			}
		}
		catch ( Exception e )
		{
			throw new VerificationException( e );
		}
	}
}
