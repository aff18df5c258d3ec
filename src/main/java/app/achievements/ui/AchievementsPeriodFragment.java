/*
 * Shows one achievements period page, where the period index from the fragment arguments picks a
 * title string and how many of six star views are shown. onCreate reads the index, and the
 * Fragment lifecycle runs it before onCreateView.
 */
package app.achievements.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import soltalio.organizer.R;

public class AchievementsPeriodFragment extends Fragment {
    /**
     * Period index 0 to 6, read from argument "a"; it defaults to 0 when the key is absent.
     */
    int period;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slide_achievements_period, container, false);
        TextView text = view.findViewById(R.id.sap_name_text_view);
        // An index outside 0 to 6 leaves the title text as the layout inflated it.
        switch(period){
            case 0:
                text.setText(R.string.title_day);
                break;
            case 1:
                text.setText(R.string.title_week);
                break;
            case 2:
                text.setText(R.string.title_month);
                break;
            case 3:
                text.setText(R.string.title_quarter);
                break;
            case 4:
                text.setText(R.string.title_year);
                break;
            case 5:
                text.setText(R.string.title_5_years);
                break;
            case 6:
                text.setText(R.string.title_all_time);
                break;
        }
        // Star k is visible when period is at least k. Period 3 shows stars 1 to 3 and hides 4 to
        // 6, and period 0 shows none.
        view.findViewById(R.id.sap_star_view_1).setVisibility(period >= 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sap_star_view_2).setVisibility(period >= 2 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sap_star_view_3).setVisibility(period >= 3 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sap_star_view_4).setVisibility(period >= 4 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sap_star_view_5).setVisibility(period >= 5 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sap_star_view_6).setVisibility(period >= 6 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here; the pager adapter sets arguments on every fragment
        // it creates.
        period = getArguments().getInt("a", 0);
    }
}
