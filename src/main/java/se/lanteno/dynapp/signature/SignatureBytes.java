/*
 * Holds raw signature bytes that StreamVerifier checks data against.
 */
package se.lanteno.dynapp.signature;

public class SignatureBytes
{
	protected final byte[] bytes;

	public SignatureBytes( byte[] bytes )
	{
		this.bytes = bytes;
	}
}
