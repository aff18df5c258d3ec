/*
 * Shows the user's earned-award count, a collapsible rules text, a show-in-calendar toggle and a
 * line chart comparing the user with all participants, all read from the AwardItem obtained in
 * onCreate. The activity listens to that presenter only between onStart and onStop, and onStart
 * also starts a load when no award list is held and none is pending. Presenter callbacks redraw
 * the chart or show an error toast, and each callback refreshes the loading overlay from
 * hasPendingDispatch. The only state the activity keeps itself is rulesExpanded, which survives
 * recreation through the instance bundle.
 */
package soltalio.organizer.activity.awards;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.components.charting.charts.LineChart;

import app.log.ErrorLogger;

import java.util.ArrayList;

import app.util2.StringFormat;
import app.util2.HandlerUtils;
import app.util2.ContextUtils;

import chart.components.XAxis;
import chart.components.YAxis;
import chart.components.ComponentBase;

import chart.data.ChartData;
import chart.data.Entry;
import chart.data.LineData;
import chart.data.LineDataSet;

import app.awards.AwardItem;

import app.format.ValueFormatter;

import app.base.BaseActivity;

import dialog.DialogHelper;

public class AwardsActivity extends BaseActivity implements AwardItem.AwardListener {

	AwardItem awardsPresenter;
	/**
	 * Whether the rules text is shown; saved under the key "a" and flipped only by toggleRules.
	 */
	boolean rulesExpanded;
	TextView awardsCountTextView;

	Button rulesButton;
	CheckBox showInCalendarCheckBox;
	TextView rulesTextView;

	LineChart lineChart;
	TextView allTextView;

	View progressBackgroundView;
	ProgressBar progressBar;

	@Override
	protected int getScreenName() {
		return 23;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_awards);

		// Must be set before the update calls at the end of onCreate and before onStart, since
		// both read it.
		awardsPresenter = Organizer.getAwardItem(this);

		if (savedInstanceState != null) {
			rulesExpanded = savedInstanceState.getBoolean("a");
		}

		awardsCountTextView = findViewById(R.id.aa_awards_count_text_view);

		rulesButton = findViewById(R.id.aa_rules_button);
		showInCalendarCheckBox = findViewById(R.id.aa_show_in_calendar_check_box);
		rulesTextView = findViewById(R.id.aa_rules_text_view);

		lineChart = findViewById(R.id.aa_line_chart);
		setupChart();

		allTextView = findViewById(R.id.aa_all_text_view);

		progressBackgroundView = findViewById(R.id.aa_progress_background_view);
		progressBar = findViewById(R.id.aa_progress_bar);

		// Views are filled from the presenter's current data right away; the chart is rebuilt
		// again when onAwardAdded reports result 2.
		updateCountText();
		updateRulesButton();
		updateCalendarCheckBox();
		populateChart();
		updateProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		awardsPresenter.removeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		awardsPresenter.addListener(this);
		// A load starts only when the presenter holds no award list and none is in flight, so
		// coming back to the screen with data already loaded does not fetch again.
		if (!awardsPresenter.hasPendingDispatch() && awardsPresenter.getAwards() == null) awardsPresenter.dispatchAwards();
	}

	@Override
	protected void onStop() {
		super.onStop();
		awardsPresenter.removeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("a", rulesExpanded);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_awards, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				ErrorLogger.logEvent(74);
				finishWithTransition(true);
				return true;
			}
			case R.id.maa_refresh: {
				ErrorLogger.logEvent(75);

				if (ContextUtils.isNetworkConnected(this)) {
					// A refresh tapped while a dispatch is pending is dropped rather than queued.
					if (!awardsPresenter.hasPendingDispatch()) awardsPresenter.dispatchAwards();
				} else {
					Toast.makeText(this, R.string.text_error_no_connection, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAwardAdded(AwardItem spammer, int result) {
		// Zero means no toast; result 2 and any code not listed below leave it at zero.
		@StringRes int errorText = 0;
		switch (result) {
			case 2: {
				populateChart();
			}
			break;
			case 3: {
				errorText = R.string.text_error_no_connection;
			}
			break;
			case 0: {
				errorText = R.string.text_error_unknown_error;
			}
			break;
			case 4: {
				errorText = R.string.text_error_server_under_maintenance;
			}
			break;
		}
		// The toast is skipped when the activity is not in its active state, but the progress
		// overlay is still updated below.
		if (errorText != 0 && isActiveState()) {
			Toast.makeText(AwardsActivity.this, errorText, Toast.LENGTH_LONG).show();
		}
		updateProgress();
	}

	@Override
	public void onAwardsChanged(AwardItem spammer) {
		updateProgress();
	}

	@Override
	public void onOverdue(AwardItem wordItem, @Nullable Integer count, String errorMessage) {
	}

	public void onRulesButtonClick(View view) {
		// Logs the state before the toggle, 1 if the rules were open.
		ErrorLogger.logEvent(74, rulesExpanded ? 1 : 0);
		AwardsActivity activity = this;
		// The toggle runs after a short posted delay instead of inside the click handler.
		HandlerUtils.postShortDelayed(() -> {
			activity.toggleRules();
		});
	}

	public void onShowInCalendarCheckBoxClick(View view) {
		ErrorLogger.logEvent(75);

		// When the presenter refuses the new value, the box is reset to the stored setting so it
		// does not show an unsaved value, and an error-code dialog follows.
		if (!awardsPresenter.setShowInCalendar(showInCalendarCheckBox.isChecked())) {
			updateCalendarCheckBox();
			DialogHelper.showErrorCode("4-12", this);
		}
	}

	private void toggleRules() {
		rulesExpanded = !rulesExpanded;
		updateRulesButton();
	}

	void updateCountText() {
		awardsCountTextView.setText(StringFormat.format("x %d", awardsPresenter.countEarnedAwards()));
	}

	void updateCalendarCheckBox() {
		showInCalendarCheckBox.setChecked(awardsPresenter.isShowInCalendar());
	}

	/**
	 * Rebuilds the whole chart: data set 0 holds one point per x from 0 to axisMax taken from the
	 * rankings, and each marker (you, your maximum, leader) is a separate data set with a single
	 * point.
	 */
	void populateChart() {
		// Rankings are consumed in list order and an entry is used only when its day equals the
		// current x, so the list must be ascending by day with distinct days; the last entry is
		// taken as the leader.
		ArrayList<AwardItem.Award> rankings = awardsPresenter.getAwards();

		final int myCount = awardsPresenter.countEarnedAwards();
		final int myDay = awardsPresenter.getAwardCount();

		ChartData chartData = new LineData();

		chartData.addDataSet(createHighlightMarker());

		final int rankCount = rankings != null ? rankings.size() : 0;
		final int leaderCount = rankCount > 0 ? rankings.get(rankCount - 1).day : 0;
		final int maxUserCount = Math.max(Math.max(myDay, myCount), leaderCount);
		// Adds headroom of 20% of the largest value, at least 2. Example: myCount 3, myDay 5 and
		// last ranking day 10 give maxUserCount 10 and axisMax 10 + max(2, 2) = 12; maxUserCount 4
		// gives round(0.8) = 1, so axisMax 4 + 2 = 6.
		final int axisMax = maxUserCount + Math.max(2, Math.round(maxUserCount * 0.2f));
		// The "you" marker sits at the user's count, capped at the leader's day when rankings
		// exist; with myCount 3 and leader 10 it stays at 3.
		int nonZeroCount = myCount;
		if (rankCount > 0) {
			nonZeroCount = Math.min(nonZeroCount, leaderCount);
		}

		// Tracks the tallest ranking count for the y-axis maximum; starting at 1 keeps that
		// maximum at least 1.2 even with no rankings.
		int subscriptionCount = 1;
		// Labels are drawn at half the height of the value at the user's position
		float labelPosition = 0.5f;

		int rankIndex = 0;
		for (int currentCount = 0; currentCount <= axisMax; currentCount++) {
			chartData.addLabel(String.valueOf(currentCount));
			if (rankIndex < rankCount) {
				int userCount = 0;
				// An x with no ranking entry is plotted at height 0 and does not advance the
				// cursor.
				if (rankings.get(rankIndex).day == currentCount) {
					userCount = rankings.get(rankIndex).count;
					rankIndex += 1;
				}
				chartData.addEntry(new Entry(userCount, currentCount), 0);
				if (userCount > subscriptionCount)
					subscriptionCount = userCount;
				// This is reached only inside the rankings branch, so without rankings the default
				// 0.5 is kept.
				if (currentCount == nonZeroCount)
					labelPosition = userCount * 0.5f;
			} else if (rankIndex >= rankCount) {
				chartData.addEntry(new Entry(0f, currentCount), 0);
			}

			if (currentCount == nonZeroCount) {
				chartData.addDataSet(createLabel(getString(R.string.title_you), themeManager.getTheme().primaryColor));
				// The marker entry goes to the data set just added by addDataSet, which is index
				// getDataSetCount() - 1.
				chartData.addEntry(new Entry(labelPosition, nonZeroCount), chartData.getDataSetCount() - 1);
			}

			if (currentCount == myDay && myDay > myCount) {
				// The text appears only when the gap to the user's count is more than a twentieth
				// of axisMax, otherwise the marker gets an empty label; with axisMax 12 a gap of 1
				// gives 20 > 12 and shows it, with axisMax 100 a gap of 5 gives 100, not greater,
				// and hides it.
				String txt = (myDay - myCount) * 20 > axisMax
						? getString(R.string.title_your_maximum)
						: "";

				// This marker reuses labelPosition, the half-height found at the user's count, not
				// the height at myDay.
				chartData.addDataSet(createLabel(txt, themeManager.getTheme().primaryColor));
				chartData.addEntry(new Entry(labelPosition, myDay), chartData.getDataSetCount() - 1);
			}

			if (currentCount == leaderCount && leaderCount > myCount) {
				String txt = (leaderCount - myCount) * 20 > axisMax
						? getString(R.string.title_leader)
						: "";

				chartData.addDataSet(createLabel(txt, themeManager.getTheme().accentColor));
				// The leader marker is drawn at half the last ranking's count, at the leader's
				// day.
				chartData.addEntry(new Entry(rankings.get(rankings.size() - 1).count * 0.5f, leaderCount), chartData.getDataSetCount() - 1);
			}
		}

		YAxis axis = lineChart.getAxisLeft();
		if (axis != null) {
			// The left axis is hidden by setupChart but still gets its maximum here, 20% above the
			// tallest ranking count.
			axis.setAxisMaximum(subscriptionCount * 1.2f);
		}

		// The caption names all participants only when rankings exist; otherwise the chart shows
		// the user alone.
		allTextView.setText(rankCount > 0 ? R.string.title_all_participants : R.string.title_you);

		lineChart.setData(chartData);
		lineChart.invalidate();
	}

	/**
	 * Shows the overlay exactly while the presenter reports a pending dispatch.
	 */
	void updateProgress() {
		final boolean loading = awardsPresenter.hasPendingDispatch();

		progressBackgroundView.setVisibility(loading ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	void updateRulesButton() {
		Drawable drawable = ContextCompat.getDrawable(this, rulesExpanded ? R.drawable.ic_action_collapse_task : R.drawable.ic_action_expand_task);

		rulesButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		rulesTextView.setVisibility(rulesExpanded ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds a one-point marker data set: a colored circle whose value label is replaced by the
	 * fixed text, since the formatter ignores the value; an empty text leaves only the circle.
	 */
	LineDataSet createLabel(String text, @ColorInt int color) {
		LineDataSet hl = new LineDataSet(null, "");
		hl.addCircleColor(color);
		hl.setCircleRadius(6.0f);
		hl.setValueTextColor(Color.BLACK);

		hl.setTextSize(12f);

		hl.setValueFormatter(new ValueFormatter() {
			@Override
			public String format(float value) {
				return text;
			}
		});
		return hl;
	}

	/**
	 * Builds data set 0, the ranking curve, with circles and value labels turned off so only the
	 * line and its translucent primary-color fill are drawn.
	 */
	LineDataSet createHighlightMarker() {
		LineDataSet hl = new LineDataSet(null, "");
		hl.setDrawCircles(false);
		hl.setDrawValues(false);
		hl.setDrawFilled(true);
		hl.setHighlightEnabled(true);
		hl.setCubicIntensity(0.2f);
		hl.setFillColor(themeManager.getTheme().primaryColor);
		hl.setLineWidth(2.0f);
		hl.setFillAlpha(40);
		hl.setColor(Color.argb(255, 255, 205, 67));
		return hl;
	}

	/**
	 * Applies static styling once; the legend and both vertical axes are hidden, leaving the
	 * bottom x axis with grid lines and the markers' own labels.
	 */
	void setupChart() {
		lineChart.setDescription("");
		lineChart.setBackgroundColor(Color.WHITE);
		lineChart.setGridBackgroundColor(Color.WHITE);
		lineChart.setDrawBorders(true);
		lineChart.setNoDataTextDescription("");
		lineChart.setNoDataText("");
		lineChart.setDescriptionTextSize(12.0f);

		ComponentBase legend = lineChart.getLegend();
		if (legend != null) {
			legend.setEnabled(false);
		}

		XAxis draftTable = lineChart.getXAxis();
		if (draftTable != null) {
			draftTable.setLabelCount(5);
			draftTable.setDrawGridLines(true);
			draftTable.setPosition(XAxis.XAxisPosition.BOTTOM);
		}

		ComponentBase axisLeft = lineChart.getAxisLeft();
		if (axisLeft != null) {
			axisLeft.setEnabled(false);
		}
		ComponentBase axisRight = lineChart.getAxisRight();
		if (axisRight != null) {
			axisRight.setEnabled(false);
		}
	}
}
