package soltalio.organizer.activity.settings.about;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.base.BaseActivity;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import java.util.ArrayList;

import app.settings.list.IconNameInfoItem;
import app.settings.list.IconNameValueItem;
import app.settings.list.LimitedVersionItem;
import app.settings.list.SettingsAdapter;
import app.settings.list.SettingsItem;
import app.settings.list.SwitchItem;
import app.settings.list.WebItem;

import app.util2.ContextUtils;

import theme.Colors;

/**
 * The "About app" screen opened from the settings list: the app's name and installed version, a
 * row to write to the support address and a row to rate the app in the store.
 */
public class AboutSettingsActivity extends BaseActivity {

  ListView listView;
  SettingsAdapter adapter;
  final ArrayList items = new ArrayList(3);

  @Override
  protected int getScreenName() {
    return 12;
  }

  /**
   * Rows are told apart by flags: 1 the version (no action), 2 write to us, 3 rate.
   */
  void handleItemClick(int position) {
    SettingsItem currItem = (SettingsItem) items.get(position);
    if (currItem.viewType == 2) {
      IconNameInfoItem infoItem = (IconNameInfoItem) currItem;
      switch (infoItem.flags) {
        case 2: {
          Organizer.sendFeedback(this);
          break;
        }
        case 3: {
          Organizer.openPlayStore(this);
          break;
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finishWithTransition(true);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detailed_settings);

    IconNameValueItem versionItem = new IconNameValueItem(0, R.string.text_app_version, 0, 1);
    versionItem.name = getString(R.string.app_name);
    versionItem.value = ContextUtils.getAppVersionOrEmpty(this);
    versionItem.paddingTopUnits = 1;
    items.add(versionItem);

    items.add(new IconNameInfoItem(0, R.string.title_write_us, 0, R.drawable.ic_action_right, 2));

    IconNameInfoItem rateItem = new IconNameInfoItem(0, R.string.action_rate, 0, R.drawable.ic_action_right, 3);
    rateItem.paddingBottomUnits = 1;
    items.add(rateItem);

    adapter = new SettingsAdapter(this, items);
    // The rows have no switches; only row taps are used.
    adapter.setCallback(new SettingsAdapter.Callback() {
      @Override
      public void onLimitedVersionClicked(LimitedVersionItem item) {
      }

      @Override
      public void onSwitchChanged(SwitchItem switchItem, int position, boolean checked) {
      }

      @Override
      public void onWebChanged(WebItem webItem, int position, boolean checked) {
      }
    });

    listView = (ListView) findViewById(R.id.aos_list_view);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleItemClick(position);
      }
    });

    Colors.styleList(listView);
  }

  @Override
  public void onBackPressed() {
    finishWithTransition(true);
  }
}
