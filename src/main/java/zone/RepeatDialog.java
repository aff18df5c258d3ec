/*
 * Shows a single-choice list of time zones and reports the tapped row as a code and an id. The
 * constructor builds two parallel lists, ids and labels: position 0 is the default entry with a
 * null id, and the rest are every available zone sorted by raw offset and then by id. onCreate
 * checks the row that matches the zone given, by id first and then by code. codeOf turns a zone
 * into its code through TimeZones, for the labels, the matching and the result alike.
 */
package zone;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TimeZone;

import app.util2.TimeZones;
import soltalio.organizer.R;

/**
 * Picks a task's time zone from a list: first the default zone (code -1, no name), then every
 * zone the system knows, by raw offset and then by id. A zone is reported as its code (raw offset
 * in seconds, moved one second from zero when it keeps daylight saving time, see TimeZones) and
 * its id. The row of the zone given is checked.
 */
public class RepeatDialog extends AlertDialog {

    public interface Listener {
        void onSelected(int timeZoneId, String timeZoneName);
    }

    final int selectedCode;
    final String selectedName;
    final ArrayList<String> ids = new ArrayList<>();
    final ArrayList<String> labels = new ArrayList<>();
    Listener listener;

    public RepeatDialog(Context context, int timeZoneId, String timeZoneName) {
        super(context);
        selectedCode = timeZoneId;
        selectedName = timeZoneName;
        setTitle(R.string.title_time_zone);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The null id at position 0 stands for the default entry. selectedPosition and the click
        // handler both rely on it being the first element.
        ids.add(null);
        labels.add(context.getString(R.string.text_time_zone_default));
        String[] available = TimeZone.getAvailableIDs();
        Arrays.sort(available, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // getTimeZone is called on every comparison. Ties on offset fall back to comparing
                // ids, so the order is fixed, for example two zones with the same raw offset
                // appear alphabetically.
                int offsetA = TimeZone.getTimeZone(a).getRawOffset();
                int offsetB = TimeZone.getTimeZone(b).getRawOffset();
                return offsetA != offsetB ? Integer.compare(offsetA, offsetB) : a.compareTo(b);
            }
        });
        for (String id : available) {
            ids.add(id);
            labels.add(TimeZones.formatTimeZone(codeOf(TimeZone.getTimeZone(id)), false, context) + "  " + id);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    static int codeOf(TimeZone zone) {
        // The offset is whole seconds, for example a raw offset of 3600000 ms becomes 3600 before
        // TimeZones.nudgeOffset adjusts it for daylight saving time.
        return TimeZones.nudgeOffset(zone.getRawOffset() / 1000, zone.useDaylightTime());
    }

    /**
     * A code of -1 picks the default row. Otherwise an exact id match wins wherever it appears;
     * failing that, the first row with an equal code is used, and with neither, row 0.
     */
    int selectedPosition() {
        if (selectedCode == -1) {
            return 0;
        }
        int byCode = -1;
        // Starts at 1 to skip the null id of the default row.
        for (int i = 1; i < ids.size(); i++) {
            if (ids.get(i).equals(selectedName)) {
                return i;
            }
            if (byCode < 0 && codeOf(TimeZone.getTimeZone(ids.get(i))) == selectedCode) {
                byCode = i;
            }
        }
        return Math.max(byCode, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final ListView listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, labels));
        int position = selectedPosition();
        listView.setItemChecked(position, true);
        listView.setSelection(position);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener the tap only closes the dialog. With one, this handler
                // reports the choice and does not dismiss the dialog itself.
                if (listener == null) {
                    dismiss();
                    return;
                }
                String name = ids.get(position);
                // Row 0 reports -1 and a null name. Every other row reports the code derived from
                // its zone and its id.
                listener.onSelected(name != null ? codeOf(TimeZone.getTimeZone(name)) : -1, name);
            }
        });
        setView(listView);
        // setView comes before super.onCreate because AlertDialog installs its content, including
        // this list, during onCreate.
        super.onCreate(savedInstanceState);
    }
}
