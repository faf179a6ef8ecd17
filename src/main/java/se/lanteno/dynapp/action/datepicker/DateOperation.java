/*
 * Named day shift applied in place to a Calendar, looked up by name.
 */
package se.lanteno.dynapp.action.datepicker;

import java.util.Calendar;

interface DateOperation {
	void apply(Calendar calendar, int days);

	String name();
}
