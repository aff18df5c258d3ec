package picker;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Time picker used by the task and iteration editors: the platform dialog with the hour, minute
 * and 24-hour mode given. Callers add a neutral "clear" button with its own listener.
 */
public class TimeDialog extends TimePickerDialog {

    public TimeDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
