package se.lanteno.dynapp.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CollectionUtils {

	/**
	 * Returns a new mutable set of the given items; duplicates are dropped.
	 */
	@SafeVarargs
	public static <T> Set<T> setOf(T... items) {
		return new HashSet<>(Arrays.asList(items));
	}
}
