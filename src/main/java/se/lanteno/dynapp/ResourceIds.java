package se.lanteno.dynapp;

/**
 * Three consecutive integer constants; each is one more than the previous.
 */
public final class ResourceIds {

	/** A first R ID */
	public static final int FIRST_ID = 2130903040;
	/** A second R ID */
	public static final int SECOND_ID = 2130903041;
	/** A third R ID */
	public static final int THIRD_ID = 2130903042;
    /** Style of the contact dialog */
	public static final int ID = R.style.ContactDialog;
}
