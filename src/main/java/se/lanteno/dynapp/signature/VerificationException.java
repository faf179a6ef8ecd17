/*
 * Verification failure typed as IOException so it can propagate from stream reads.
 */
package se.lanteno.dynapp.signature;

import java.io.IOException;

public class VerificationException extends IOException
{

	public VerificationException( String msg )
	{
		super( msg );
	}

	public VerificationException( Exception e )
	{
		super( e.getMessage() );
		initCause( e );
	}
}
