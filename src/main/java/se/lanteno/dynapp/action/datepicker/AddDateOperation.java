/*
 * Date operation registered as "add" that moves the calendar forward by whole days, in place.
 */
package se.lanteno.dynapp.action.datepicker;

import java.util.Calendar;

class AddDateOperation implements DateOperation {
	@Override
	public void apply(Calendar calendar, int days) {
		calendar.add(Calendar.DAY_OF_MONTH, days);
	}

	@Override
	public String name() {
		return "add";
	}
}
