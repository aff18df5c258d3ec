/*
 * Adapts a list of IntState items to list rows, choosing each row's layout from the item's code:
 * code 1 gets the wizard layout and code 0 the subscription layout. The code also serves as the
 * view type, so the list only hands back a recycled view that was inflated for the same code. The
 * create methods therefore inflate only when no view is given.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import soltalio.organizer.R;

import java.util.ArrayList;

import state.IntState;

public class UsageItemAdapter extends ArrayAdapter {

    final LayoutInflater inflater;

    public UsageItemAdapter(final Context context, final ArrayList items) {
        super(context, 0, items);
        inflater = LayoutInflater.from(getContext());
    }

    View createSubscriptionView(final int position, View view, final ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.list_item_common_usage_subscription, parent, false);
        return view;
    }

    View createWizardView(final int position, View view, final ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.list_item_common_usage_wizard, parent, false);
        return view;
    }

    /**
     * Every item must be an IntState, or the cast throws, and its code must lie in 0 to 3 to fit
     * the type count below.
     */
    @Override
    public int getItemViewType(final int position) {
        return ((IntState)getItem(position)).code;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        switch (((IntState)getItem(position)).code) {
            case 1:
                view = createWizardView(position, view, parent);
                break;
            case 0:
                view = createSubscriptionView(position, view, parent);
                break;
            default:
                break;
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public boolean isEnabled(final int position) {
        return true;
    }
}
