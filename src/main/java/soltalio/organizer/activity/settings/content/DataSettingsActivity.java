package soltalio.organizer.activity.settings.content;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import app.base.BaseActivity;

import soltalio.organizer.R;

import java.util.ArrayList;

import app.log.ErrorLogger;

import app.settings.list.IconNameValueItem;
import app.settings.list.LimitedVersionItem;
import app.settings.list.SettingsAdapter;
import app.settings.list.SwitchItem;
import app.settings.list.WebItem;

import app.store.DatabaseException;

import theme.Colors;

/**
 * The "Data" screen opened from the settings list: how many sections, categories, tasks, photos,
 * progress entries, efforts and iterations are stored. The counts are read again whenever the
 * stored data has changed since the last read.
 */
public class DataSettingsActivity extends BaseActivity {

  ListView listView;
  SettingsAdapter adapter;
  final ArrayList items = new ArrayList(7);
  final IconNameValueItem sectionsItem = new IconNameValueItem(0, R.string.title_sections, 0, 1);
  final IconNameValueItem categoriesItem = new IconNameValueItem(0, R.string.title_categories, 0, 2);
  final IconNameValueItem tasksItem = new IconNameValueItem(0, R.string.title_tasks, 0, 3);
  final IconNameValueItem photosItem = new IconNameValueItem(0, R.string.title_gallery, 0, 4);
  final IconNameValueItem progressItem = new IconNameValueItem(0, R.string.title_progress, 0, 5);
  final IconNameValueItem effortsItem = new IconNameValueItem(0, R.string.title_efforts, 0, 6);
  final IconNameValueItem iterationsItem = new IconNameValueItem(0, R.string.title_iterations, 0, 7);
  /**
   * Data version the shown counts were read at; -1 until the first successful read.
   */
  int loadedDataVersion = -1;

  @Override
  protected int getScreenName() {
    return 11;
  }

  /**
   * Reads every count in one go. On a database error the rows keep their previous values and the
   * next resume tries again.
   */
  void loadCounts() {
    int dataVersion = database.getDataVersion();
    if (dataVersion == loadedDataVersion) {
      return;
    }
    try {
      sectionsItem.value = Integer.toString(database.getSectionCount());
      categoriesItem.value = Integer.toString(database.getCategoryCount());
      tasksItem.value = Integer.toString(database.getTaskCount(0L));
      photosItem.value = Integer.toString(database.getImageCount());
      progressItem.value = Integer.toString(database.getProgressCount());
      effortsItem.value = Integer.toString(database.getEffortCount());
      iterationsItem.value = Integer.toString(database.getIterationCount());
      loadedDataVersion = dataVersion;
    } catch (DatabaseException e) {
      ErrorLogger.logError(e, 78);
    }
    adapter.notifyDataSetChanged();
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

    sectionsItem.paddingTopUnits = 1;
    items.add(sectionsItem);
    items.add(categoriesItem);
    items.add(tasksItem);
    items.add(photosItem);
    items.add(progressItem);
    items.add(effortsItem);
    iterationsItem.paddingBottomUnits = 1;
    items.add(iterationsItem);

    adapter = new SettingsAdapter(this, items);
    // The rows only show values; there are no switches or actions.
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

    Colors.styleList(listView);
  }

  @Override
  protected void onResume() {
    super.onResume();
    loadCounts();
  }

  @Override
  public void onBackPressed() {
    finishWithTransition(true);
  }
}
