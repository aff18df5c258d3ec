/*
 * Spinner that also notifies its OnItemSelectedListener when a setSelection call targets the
 * position that is already selected. Both overloads behave the same way. They record whether the
 * position matches before calling super, then invoke the listener with the current view, position
 * and item id.
 */
package soltalio.organizer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // The comparison has to come before super.setSelection, because afterwards the positions
        // would always match and every call would fire the listener.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            /*Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now*/
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            /*Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now*/
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
