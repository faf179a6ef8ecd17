package se.lanteno.dynapp.resources;

/**
 * Ids for R.string.
 */
public final class StringIds {
  /**
   * First id of the R.string range; no end bound is defined here.
   */
  public static final int stringStart = 2131755127;
  
}
