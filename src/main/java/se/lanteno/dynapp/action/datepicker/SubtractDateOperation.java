package se.lanteno.dynapp.action.datepicker;

import java.util.Calendar;

/**
 * Moves the date back by whole days, mirroring the add operation.
 */
class SubtractDateOperation implements DateOperation {
	@Override
	public void apply(Calendar calendar, int days) {
		calendar.add(Calendar.DAY_OF_MONTH, -days);
	}

	@Override
	public String name() {
		return "subtract";
	}
}
