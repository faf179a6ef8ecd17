/*
 * Shows a 24-hour TimePickerDialog that starts at the hour and minute newInstance stored in its
 * arguments. It forwards the chosen time to an optional OnTimeChangedListener.
 */
package se.lanteno.dynapp.view.form;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends  DialogFragment implements TimePickerDialog.OnTimeSetListener {
	 private OnTimeChangedListener listener;
	 /**
	  * Arguments are kept by the fragment framework across recreation, which is why the initial
	  * time goes into the bundle.
	  */
	 public static TimePickerFragment newInstance(int hour, int minute) { 
		 	final TimePickerFragment f = new TimePickerFragment();	         
		 	final Bundle args = new Bundle(); 
		 	args.putInt("hour", hour); 
		 	args.putInt("minute", minute); 
		 
		 	f.setArguments(args); 	
		 	return f; 
		 } 	
	 
	 @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState){
		 final Bundle args = getArguments(); 
		 int _hour;
		 int _minute;
		 _hour = args.getInt("hour");
		 _minute = args.getInt("minute");
		 TimePickerDialog tpd = new TimePickerDialog(getActivity(), this, _hour, _minute, true );
		 return tpd;
	 }
	 
	 public void setListener(OnTimeChangedListener listener){
		 this.listener = listener;
	 }
	 
	 public interface OnTimeChangedListener { 
		 public void onTimeChanged(int hourOfDay, int minute); 
	 } 
	 
	 @Override
	 public void onTimeSet(TimePicker view, int hourOfDay, int minute){
		 // Without a listener the chosen time is dropped.
		 if (listener != null) { 
			 listener.onTimeChanged(hourOfDay, minute); 
		 }

	 }
	 

}
