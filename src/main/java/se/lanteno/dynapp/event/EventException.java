/*
 * Checked exception with no message, declared by EventUtil.resolve.
 */
package se.lanteno.dynapp.event;

public class EventException extends Exception {}
