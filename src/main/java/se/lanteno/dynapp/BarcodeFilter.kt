/*
 * Decides whether a scanned barcode string passes a set of regular expressions read from JSON. The
 * constructor reads "operator" and "patterns" once. Entries that cannot be read or compiled are
 * logged and skipped, so the list holds only compiled patterns. matches then requires every
 * pattern to be found ("and") or any one ("or"), and it accepts every input when no pattern
 * compiled.
 */
package se.lanteno.dynapp

import timber.log.Timber;

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class BarcodeFilter(config: JSONObject) {

    private var operator: String = "and"

    private val validOperators = setOf("and", "or")

    private val patterns = ArrayList<Pattern>()

    init {
        readOperator(config)
        compilePatterns(config)
    }

    private fun readOperator(config: JSONObject) {
        operator = try {
            val unresolvedOperator = config.getString("operator")
            normalizeOperator(unresolvedOperator)
        } catch (exception: JSONException) {
            // The field still holds its "and" default here, so the log and the fallback both use
            // it.
            Timber.w("Could not resolve operator, using default: %s", operator)
            operator
        }
    }

    private fun compilePatterns(config: JSONObject) {
        val patternJson: JSONArray = try {
            config.getJSONArray("patterns")
        } catch (exception: JSONException) {
            Timber.e("Invalid patterns configuration: %s", config.optString("patterns", null))
            return
        }
        // For an empty array the range is 0..-1 and the loop does not run.
        for (index in 0..(patternJson.length() - 1)) {
            try {
                patterns.add(Pattern.compile(patternJson.getString(index)))
            } catch (exception: JSONException) {
                Timber.e(exception, "Could not read pattern.")
            } catch (exception: PatternSyntaxException) {
                Timber.e(exception, "Invalid pattern syntax.")
            }
        }
    }

    private fun normalizeOperator(operator: String): String {
        val normalizedOperator = operator.toLowerCase(Locale.ROOT)
        // Case is ignored, so "OR" becomes "or", while an unknown value such as "xor" falls back
        // to "and".
        return if (validOperators.contains(normalizedOperator)) normalizedOperator else "and"
    }

    fun matches(rawBarcode: String): Boolean {
        if (patterns.size > 0) {
            var matchCount = 0
            for (pattern in patterns) {
                // find() looks anywhere in the string, so "\\d{3}" matches "AB1234".
                if (pattern.matcher(rawBarcode).find()) {
                    matchCount++
                    if ("or" == operator) {
                        // Raising the count to the size makes the final check pass at the first
                        // hit. In "and" mode, 2 hits out of 3 patterns give 2 >= 3, which is
                        // false.
                        matchCount = patterns.size
                        break
                    }
                }
            }
            return matchCount >= patterns.size
        } else {
            return true
        }
    }

}
