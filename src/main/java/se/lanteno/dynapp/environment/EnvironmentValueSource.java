/*
 * A source of string values looked up by the keys it lists.
 */
package se.lanteno.dynapp.environment;

import java.util.Set;

public interface EnvironmentValueSource {

    Set<String> getKeys();
    String getValue(String key);

}
