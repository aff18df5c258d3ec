/*
 * Lets the user pick a usage plan level on a seek bar (0 to 5 for the number of active features, 6
 * trial period, 7 promo code, 8 subscription) and compares the object counts stored in the
 * database with the limits that level would impose. The screen state lives in selectedLevel, the
 * seven count fields and the two revision stamps. refreshAllViews and the seek bar listener push
 * that state into the views, and refreshIfStale reloads the counts whenever the settings revision
 * or the database data version has grown. The action button applies the choice through
 * billingManager or by toggling feature settings, then finishes with the chosen level as the
 * result.
 */
package soltalio.organizer.activity.wizard;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import soltalio.organizer.R;

import app.base.BaseActivity;

import app.log.ErrorLogger;

import app.store.DatabaseException;

import app.util2.ViewUtils;

//---------------------------------------------------------------------------------------------------------------------------------------------
public class WizardActivity extends BaseActivity
//---------------------------------------------------------------------------------------------------------------------------------------------
{


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected int getScreenName()
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        return 20;
    }


    //---- widgets ----------------------------------------------------------------------------------------------------------------------------

    TextView subscriptionTextView;
    TextView promoTextView;
    TextView trialPeriodTextView;

    TextView limitedVersionTextView;
    TextView featureCountTextView;

    /**
     * The "now" views show the counts last read by loadSnapshot. The "limited" views below show
     * the ceilings those counts are measured against.
     */
    TextView nowSectionCountTextView;
    TextView nowCategoryCountTextView;
    TextView nowTaskCountTextView;
    TextView nowImageCountTextView;
    TextView nowIterationCountTextView;
    TextView nowProgressCountTextView;
    TextView nowEffortCountTextView;

    TextView limitedSectionCountTextView;
    TextView limitedCategoryCountTextView;
    TextView limitedTaskCountTextView;
    TextView limitedImageCountTextView;
    TextView limitedIterationCountTextView;
    TextView limitedProgressCountTextView;
    TextView limitedEffortCountTextView;

    SeekBar usagePlanSeekBar;

    Button actionButton;

    //---- objects ----------------------------------------------------------------------------------------------------------------------------
    //  requestedLevel - passed by the caller; 1..6 marks the count (section, category, task, image, effort, iteration) that is about to grow by one
    //  selectedLevel  - level currently being browsed/selected in the seek bar (0..5 features, 6 trial period, 7 promo code, 8 subscription)

    int requestedLevel;
    int selectedLevel;

    //  Snapshot of object counts from SectionStore - refreshed when the revision of DeviceInfo or SectionStore grows

    int nowSectionCount;
    int nowCategoryCount;
    int nowTaskCount;
    int nowImageCount;
    int nowProgressCount;
    int nowEffortCount;
    int nowIterationCount;

    /**
     * Holds the settings.getRevision() value seen by the last successful loadSnapshot, while
     * lastLoadedRevision holds database.getDataVersion(). needsReload compares both against the
     * live values, and both start at 0 until the first load.
     */
    int lastLoadedCount;
    int lastLoadedRevision;


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate( Bundle savedInstanceState )
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_wizard );

        //---- action bar ----------------------------------------------------------------------------------------------------------------------

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
            actionBar.setCustomView( R.layout.action_bar_wizard );

        //---- get requested level -------------------------------------------------------------------------------------------------------------

        requestedLevel = getIntent().getIntExtra( "a", 0 );

        // requestedLevel, read just above, falls back to 0 when the caller passes no extra, so no
        // count gets the extra one in the over-limit checks. After a recreation the level the user
        // was browsing wins over the live plan level, and the same key "a" is written in
        // onSaveInstanceState.
        selectedLevel = savedInstanceState != null
                ? savedInstanceState.getInt( "a", currentPlanLevel() )
                : currentPlanLevel();

        //---- subscription rows ---------------------------------------------------------------------------------------------------------------

        subscriptionTextView = findViewById( R.id.aw_subscription_text_view );
        promoTextView = findViewById( R.id.aw_promo_text_view );
        trialPeriodTextView = findViewById( R.id.aw_trial_period_text_view );

        //---- features ------------------------------------------------------------------------------------------------------------------------

        limitedVersionTextView = findViewById( R.id.aw_limited_version_text_view );
        featureCountTextView = findViewById( R.id.aw_feature_count_text_view );

        //---- now count texts -----------------------------------------------------------------------------------------------------------------

        nowSectionCountTextView = findViewById( R.id.aw_now_section_count_text_view );
        nowCategoryCountTextView = findViewById( R.id.aw_now_category_count_text_view );
        nowTaskCountTextView = findViewById( R.id.aw_now_task_count_text_view );
        nowImageCountTextView = findViewById( R.id.aw_now_image_count_text_view );
        nowProgressCountTextView = findViewById( R.id.aw_now_progress_count_text_view );
        nowEffortCountTextView = findViewById( R.id.aw_now_effort_count_text_view );
        nowIterationCountTextView = findViewById( R.id.aw_now_iteration_count_text_view );

        //---- limited counts texts ------------------------------------------------------------------------------------------------------------

        limitedSectionCountTextView = findViewById( R.id.aw_limited_section_count_text_view );
        // These fixed ceilings must stay equal to the constants in the over-limit checks of
        // updateRowHighlights (5 sections, 10 categories, 10 images, 20 iterations, 200 progress,
        // 200 effort). If one side changes alone, the red line appears at a number other than the
        // one displayed.
        limitedSectionCountTextView.setText( Integer.toString( 5 ) );

        limitedCategoryCountTextView = findViewById( R.id.aw_limited_category_count_text_view );
        limitedCategoryCountTextView.setText( Integer.toString( 10 ) );

        // The task ceiling is not set here because it depends on selectedLevel.
        // updateLimitedTaskText fills it in on every refresh and on every seek bar move.
        limitedTaskCountTextView = findViewById( R.id.aw_limited_task_count_text_view );
        limitedImageCountTextView = findViewById( R.id.aw_limited_image_count_text_view );
        limitedImageCountTextView.setText( Integer.toString( 10 ) );
        limitedIterationCountTextView = findViewById( R.id.aw_limited_iteration_count_text_view );
        limitedIterationCountTextView.setText( Integer.toString( 20 ) );
        limitedProgressCountTextView = findViewById( R.id.aw_limited_progress_count_text_view );
        limitedProgressCountTextView.setText( Integer.toString( 200 ) );
        limitedEffortCountTextView = findViewById( R.id.aw_limited_effort_count_text_view );
        limitedEffortCountTextView.setText( Integer.toString( 200 ) );

        //---- seekbar -------------------------------------------------------------------------------------------------------------------------

        usagePlanSeekBar = findViewById( R.id.aw_usage_plan_seek_bar );
        // The range 0..8 equals the range of selectedLevel, so a seek bar position and a plan
        // level are always the same integer.
        usagePlanSeekBar.setMax( 8 );

        usagePlanSeekBar.setOnSeekBarChangeListener
                ( new SeekBar.OnSeekBarChangeListener()
                {
                    //---------------------------------------------------------------------------------------------------------------------------------------------
                    @Override
                    public void onProgressChanged( SeekBar seekBar , int progress , boolean userInitiated )
                    //---------------------------------------------------------------------------------------------------------------------------------------------
                    {
                        // updateSeekBarProgress moves the bar in code, and that call arrives here
                        // with userInitiated false, so the guard keeps a programmatic move from
                        // re-running the updates. Counts are not reloaded on a drag because only
                        // the selected level changed, not the data.
                        if ( userInitiated )
                        {
                            selectedLevel = progress;
                            updateTrialStrikeThrough();
                            updateLimitedTaskText();
                            updateFeatureCountText();
                            updateRowHighlights();
                        }
                    }


                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }


                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                }
                );

        //---- action button ------------------------------------------------------------------------------------------------------------------

        // Text and enabled state are set in updateRowHighlights()

        actionButton = findViewById( R.id.aw_action_button );
        // Styles the button with the activity's palette colors. Its label and enabled state are
        // decided later, so the button has no meaningful state until refreshAllViews runs at the
        // end of onCreate.
        ViewUtils.applyPressedBackground( actionButton , R.drawable.background_round_4 , colorPalette.primaryColor , colorPalette.pressedColor );

        //---- show values ---------------------------------------------------------------------------------------------------------------------

        refreshAllViews();
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Returning false tells Android not to display an options menu for this screen. The home
        // button in the action bar is still handled by onOptionsItemSelected.
        return false;
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState( Bundle outState )
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onSaveInstanceState( outState );
        // Only the browsed level is saved. Counts and revision stamps are not saved, so they start
        // at zero after recreation and are reloaded by refreshIfStale in onStart.
        outState.putInt( "a", selectedLevel );
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onDestroy();
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onConfigurationChanged( newConfig );
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onPostCreate( savedInstanceState );
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onStart();
        // On first creation the counts are still zero when onCreate renders, and this is where the
        // real numbers are loaded if either revision has moved past the stored stamp.
        refreshIfStale();
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPostResume()
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onPostResume();
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onResume();
        // This runs right after onStart as well. When nothing changed in between, needsReload
        // finds the stamps current and returns false, so the second call does no database work.
        refreshIfStale();
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onRestoreInstanceState( savedInstanceState );
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onRestart()
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onRestart();
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onPause();
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onStop();
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    public void onActionButtonClick( View actionButton )
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        ErrorLogger.logEvent( 138 );

        // Compares the level chosen on the seek bar with the level the account and settings
        // actually have now, to decide which billing call or feature change to make.
        int level = currentPlanLevel();

        switch ( selectedLevel )
        {
            // Subscription and promo code cause no billing or settings change here. The chosen
            // level is only handed back to the caller in the result intent.
            case 7:
            case 8:
                break;

            // Starts a trial only when the user is not subscribed and billingManager reports one
            // is available. If a trial is already running, the call is still made when it is
            // reported available.
            case 6:
                if ( level != 8 && billingManager.isTrialPeriodAvailable() )
                    billingManager.startTrialPeriod();
                break;

            // A feature-count level (0..5) first ends a running trial or promo, so that
            // currentPlanLevel falls back to the feature count. The features are then adjusted,
            // unless the user is subscribed or the count level already matches.
            default:
                if ( level == 6 || level == 7 )
                    billingManager.stopTrialOrPromo();

                // Example: current level 4 with 4 active features, selected 2, so
                // adjustFeaturesToLevel(2) turns features off from the highest index down until 2
                // remain. Subscribers are never changed here, whatever level they pick.
                if ( level != 8 && selectedLevel != level )
                    adjustFeaturesToLevel( selectedLevel );
                break;
        }

        //---- return to caller ----------------------------------------------------------------------------------------------------------------

        Intent returnIntent = new Intent();
        // The caller reads the chosen level back under key "a". The result is RESULT_OK even when
        // no action was taken, for example for levels 7 and 8.
        returnIntent.putExtra( "a", selectedLevel );
        setResult( RESULT_OK, returnIntent );
        finish();
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onBackPressed();
    }


    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    //---------------------------------------------------------------------------------------------------------------------------------------------
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                // Leaving through the home button reports RESULT_CANCELED, so the caller gets no
                // level. finish() only schedules the close, so the logging call after it still
                // runs.
                setResult( RESULT_CANCELED );
                finish();
                ErrorLogger.logEvent( 69 );
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    int currentPlanLevel()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // 7 promo code, 8 subscription, 6 trial period, else the number of active features (at most 5)
        return billingManager.isLicensed() ? 7
                : billingManager.isSubscribed() ? 8
                : billingManager.isTrialPeriodActive() ? 6
                : settings.getActiveFeatureCount() <= 4 ? settings.getActiveFeatureCount() : 5;
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    int featureLimitForLevel( int level )
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Maps a level to the task ceiling shown and checked for it. Fewer active features allow
        // more tasks: 0 gives 400, 1 gives 200, 2 gives 150, 3 gives 100, 4 gives 50, and 5, 6 and
        // 8 give 20.
        switch ( level )
        {
            case 8:
            case 6:
            case 5:
                return 20;

            case 4:
                return 50;

            case 3:
                return 100;

            case 2:
                return 150;

            case 1:
                return 200;

            case 0:
                return 400;
        }

        // Level 7 and any value outside 0..8 get 0. For 6, 7 and 8 the task check in
        // updateRowHighlights is switched off by needsLimitsDisplay, so that 0 is only shown in
        // the task ceiling text.
        return 0;
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void applyFeatureToggle( boolean value , int index )
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Maps indexes 0..10 to eleven boolean settings, and any other index is ignored. Because
        // of this order, adjustFeaturesToLevel turns features on starting from index 0 and turns
        // them off starting from index 10.
        switch ( index )
        {
            case 0:
                settings.setLoggingEnabled( value );
                break;

            case 1:
                settings.setWifiOnly( value );
                break;

            case 2:
                settings.setSaveOnExit( value );
                break;

            case 3:
                settings.setSoundOn( value );
                break;

            case 4:
                settings.setCrashReporting( value );
                break;

            case 5:
                settings.setAlertsOn( value );
                break;

            case 6:
                settings.setDarkMode( value );
                break;

            case 7:
                settings.setCompactView( value );
                break;

            case 8:
                settings.setPrefetchEnabled( value );
                break;

            case 9:
                settings.setWidgetEnabled( value );
                break;

            case 10:
                settings.setVibrateOn( value );
                break;
        }
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void adjustFeaturesToLevel( int levelNumber )
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Levels 0..4 aim for exactly that many active features, and level 5 (or higher) asks for
        // at least five. Example: level 7 gives targetCount 5 and maximumToDeactivate 11.
        int targetCount = levelNumber <= 4 ? levelNumber : 5;
        // For levels above 4 the ceiling is 11, the total number of toggles, so the deactivation
        // loop below only runs if the settings report more than 11 active.
        int maximumToDeactivate = levelNumber > 4 ? 11 : levelNumber;

        if ( settings.getActiveFeatureCount() < targetCount )
        {
            // The loop condition re-reads getActiveFeatureCount on every pass, so the loop stops
            // as soon as the settings report the target. Example: target 3 with 1 active turns on
            // indexes from 0 upward until the count reads 3. The loop gives up after index 10 even
            // if the target was not reached.
            for ( int idx = 0 ; idx < 11 && settings.getActiveFeatureCount() < targetCount ; idx++ )
            {
                applyFeatureToggle( true , idx );
            }
        } else
        {
            // This branch also runs when the count already equals the target. In that case the
            // inner test fails and nothing is toggled.
            if ( settings.getActiveFeatureCount() > maximumToDeactivate )
            {
                // Turns features off from index 10 downward until the reported count is no higher
                // than the ceiling. Example: 5 active with level 2 switches off the
                // highest-indexed active features until 2 remain.
                for ( int idx = 10 ; idx >= 0 && settings.getActiveFeatureCount() > maximumToDeactivate ; idx-- )
                {
                    applyFeatureToggle( false , idx );
                }
            }
        }
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void refreshIfStale()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // needsReload already reloads the snapshot when it returns true, so only the views are
        // redrawn here. A failed load returns false and leaves the screen as it was.
        if ( needsReload() )
            refreshAllViews();
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    boolean loadSnapshot()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // All seven counts are read into locals before any field is touched. If a
        // DatabaseException is thrown partway, the previous snapshot and both stamps stay as they
        // were, so the next needsReload tries again.
        try
        {
            int secCount = database.getSectionCount();
            int catCount = database.getCategoryCount();
            int taskCount = database.getTaskCount( 0L );
            int imgCount = database.getImageCount();
            int progCount = database.getProgressCount();
            int effCount = database.getEffortCount();
            int iterCount = database.getIterationCount();

            //--------------------------------------------------------------------------------------------------------------------------------------

            nowSectionCount = secCount;
            nowCategoryCount = catCount;
            nowTaskCount = taskCount;
            nowImageCount = imgCount;
            nowProgressCount = progCount;
            nowEffortCount = effCount;
            nowIterationCount = iterCount;

            // The stamps are recorded only after every count has been read, so they never claim a
            // newer state than the counts actually reflect.
            lastLoadedCount = settings.getRevision();
            lastLoadedRevision = database.getDataVersion();
            return true;
        } catch ( DatabaseException ex )
        {
            // The failure is logged, not rethrown, and false tells refreshIfStale not to redraw
            // with the unchanged snapshot.
            ErrorLogger.logError( ex , 77 );
            return false;
        }
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    boolean needsReload()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Reloading is triggered when either source has moved past its stamp. This test has a side
        // effect: it calls loadSnapshot itself, and the result of that load becomes the answer.
        if ( lastLoadedCount < settings.getRevision() || lastLoadedRevision < database.getDataVersion() )
            return loadSnapshot(); else
            return false;
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void updateLimitedTaskText()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Shows the task ceiling for the browsed level, not the current one. Example: dragging to
        // 3 shows 100 even if the account is at level 1.
        limitedTaskCountTextView.setText( Integer.toString( featureLimitForLevel( selectedLevel ) ) );
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void updateCountTexts()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Writes the last loaded snapshot as text. It is called only from refreshAllViews, because
        // seek bar moves do not change the counts.
        nowSectionCountTextView.setText( Integer.toString( nowSectionCount ) );
        nowCategoryCountTextView.setText( Integer.toString( nowCategoryCount ) );
        nowTaskCountTextView.setText( Integer.toString( nowTaskCount ) );
        nowImageCountTextView.setText( Integer.toString( nowImageCount ) );
        nowProgressCountTextView.setText( Integer.toString( nowProgressCount ) );
        nowEffortCountTextView.setText( Integer.toString( nowEffortCount ) );
        nowIterationCountTextView.setText( Integer.toString( nowIterationCount ) );
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void updateTrialStrikeThrough()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Strikes the trial label through when no trial is available. setPaintFlags replaces the
        // whole flag set, so this also clears any bold flag; updateRowHighlights therefore sets
        // bold and strike together afterwards.
        trialPeriodTextView.setPaintFlags( billingManager.isTrialPeriodAvailable() ? 0 : Paint.STRIKE_THRU_TEXT_FLAG );
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void refreshAllViews()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // updateRowHighlights must run after updateTrialStrikeThrough, because it rewrites the
        // trial label's flags with bold combined with strike-through. The seek bar is moved last,
        // and that move does not trigger the listener's updates because it is not user-initiated.
        updateTrialStrikeThrough();
        updateCountTexts();
        updateLimitedTaskText();
        updateFeatureCountText();
        updateRowHighlights();
        updateSeekBarProgress();
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void updateSeekBarProgress()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Puts the thumb on the browsed level, both after onCreate, including a restored level,
        // and after a reload.
        usagePlanSeekBar.setProgress( selectedLevel );
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void updateFeatureCountText()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // Only the feature levels 0..5 have a description. For 6, 7 and 8 the id stays 0.
        int feedbackTextId = 0;

        switch ( selectedLevel )
        {
            case 0:
                feedbackTextId = R.string.text_limited_version_with_0_features;
                break;

            case 1:
                feedbackTextId = R.string.text_limited_version_with_1_features;
                break;

            case 2:
                feedbackTextId = R.string.text_limited_version_with_2_features;
                break;

            case 3:
                feedbackTextId = R.string.text_limited_version_with_3_features;
                break;

            case 4:
                feedbackTextId = R.string.text_limited_version_with_4_features;
                break;

            case 5:
                feedbackTextId = R.string.text_limited_version_with_5_12_features;
                break;
        }

        // An id of 0 clears the text, so the feature line is blank while a trial, promo or
        // subscription level is browsed.
        if ( feedbackTextId != 0 )
            featureCountTextView.setText( feedbackTextId ); else
            featureCountTextView.setText( null );
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------
    void updateRowHighlights()
    //-------------------------------------------------------------------------------------------------------------------------------------------
    {
        // The highlight color marks the row matching selectedLevel, and the regular color is used
        // for all other rows.
        int highlightColor = ContextCompat.getColor( this , R.color.gray_2 );
        int regularColor = ContextCompat.getColor( this , R.color.gray_6 );

        // Each setPaintFlags here replaces the view's whole flag set, so bold is both turned on
        // and turned off by the same call.
        subscriptionTextView.setPaintFlags( selectedLevel == 8 ? Paint.FAKE_BOLD_TEXT_FLAG : 0 );
        subscriptionTextView.setTextColor( selectedLevel == 8 ? highlightColor : regularColor );

        promoTextView.setPaintFlags( selectedLevel == 7 ? Paint.FAKE_BOLD_TEXT_FLAG : 0 );
        promoTextView.setTextColor( selectedLevel == 7 ? highlightColor : regularColor );

        // Bold for the selected trial row and strike-through when no trial is available are
        // combined with OR into one flag set, so neither overwrites the other.
        trialPeriodTextView.setPaintFlags
                (
                        ( selectedLevel == 6 ? Paint.FAKE_BOLD_TEXT_FLAG : 0 )
                                | ( billingManager.isTrialPeriodAvailable() ? 0 : Paint.STRIKE_THRU_TEXT_FLAG )
                );
        trialPeriodTextView.setTextColor( selectedLevel == 6 ? highlightColor : regularColor );

        // The limited-version rows are highlighted for every feature level 0..5 and shown in the
        // regular style for 6, 7 and 8.
        limitedVersionTextView.setPaintFlags
                (
                        selectedLevel == 8
                                || selectedLevel == 7
                                || selectedLevel == 6
                                ? 0
                                : Paint.FAKE_BOLD_TEXT_FLAG
                );
        limitedVersionTextView.setTextColor
                (
                        selectedLevel == 8
                                || selectedLevel == 7
                                || selectedLevel == 6
                                ? regularColor
                                : highlightColor
                );

        featureCountTextView.setPaintFlags
                (
                        selectedLevel == 8
                                || selectedLevel == 7
                                || selectedLevel == 6
                                ? 0
                                : Paint.FAKE_BOLD_TEXT_FLAG
                );
        featureCountTextView.setTextColor
                (
                        selectedLevel == 8
                                || selectedLevel == 7
                                || selectedLevel == 6
                                ? regularColor
                                : highlightColor
                );

        //---- draw lines below limit counts ---------------------------------------------------------------------------------------------------

        boolean needsLimitsDisplay = selectedLevel != 6
                && selectedLevel != 7
                && selectedLevel != 8;

        // Each check adds one when requestedLevel names that count, so the line warns about the
        // item the caller is about to add. Example: 5 sections and requestedLevel 1 give 6 > 5, so
        // the section row gets the red line.
        boolean isSectionNumberOverFeatureLimit =
                needsLimitsDisplay && nowSectionCount + ( requestedLevel == 1 ? 1 : 0 ) > 5;

        boolean isCategoryNumberOverFeatureLimit =
                needsLimitsDisplay && nowCategoryCount + ( requestedLevel == 2 ? 1 : 0 ) > 10;

        // Only this check uses a ceiling that depends on the level. Example: selectedLevel 4 gives
        // a ceiling of 50, so 50 tasks with requestedLevel 3 give 51 > 50 and the row is flagged.
        boolean isTaskNumberOverFeatureLimit =
                needsLimitsDisplay && nowTaskCount
                        + ( requestedLevel == 3 ? 1 : 0 ) > featureLimitForLevel( selectedLevel );

        boolean isImageNumberOverFeatureLimit =
                needsLimitsDisplay && nowImageCount + ( requestedLevel == 4 ? 1 : 0 ) > 10;

        // The progress count never gets the extra one, because no requestedLevel value is tied to
        // it.
        boolean isProgressRankNumberOverFeatureLimit =
                needsLimitsDisplay && nowProgressCount > 200;

        boolean isEffortRankNumberOverFeatureLimit =
                needsLimitsDisplay && nowEffortCount + ( requestedLevel == 5 ? 1 : 0 ) > 200;

        // Iteration uses requestedLevel 6 and effort uses 5, so each requested value from 1 to 6
        // adds one to exactly one count.
        boolean isIterationNumberOverFeatureLimit =
                needsLimitsDisplay && nowIterationCount + ( requestedLevel == 6 ? 1 : 0 )
                        > 20;

        // An opaque light gray fill is used for the limit cells that are not over their limit.
        int grayColor = Color.argb( 255 , 244 , 244 , 244 );

        if ( isSectionNumberOverFeatureLimit )
        {
            nowSectionCountTextView.setBackgroundResource( R.drawable.background_red_line );
            limitedSectionCountTextView.setBackgroundResource( R.drawable.background_red_line_gray_background );
        } else
        {
            // The drawable is cleared first and a flat gray fill is set afterwards. That removes a
            // red line left from an earlier state, and the limit cell keeps a gray background in
            // both states.
            ViewUtils.applyBackground( nowSectionCountTextView , null );
            ViewUtils.applyBackground( limitedSectionCountTextView , null );
            limitedSectionCountTextView.setBackgroundColor( grayColor );
        }

        if ( isCategoryNumberOverFeatureLimit )
        {
            nowCategoryCountTextView.setBackgroundResource( R.drawable.background_red_line );
            limitedCategoryCountTextView.setBackgroundResource( R.drawable.background_red_line_gray_background );
        } else
        {
            ViewUtils.applyBackground( nowCategoryCountTextView , null );
            ViewUtils.applyBackground( limitedCategoryCountTextView , null );
            limitedCategoryCountTextView.setBackgroundColor( grayColor );
        }

        if ( isTaskNumberOverFeatureLimit )
        {
            nowTaskCountTextView.setBackgroundResource( R.drawable.background_red_line );
            limitedTaskCountTextView.setBackgroundResource( R.drawable.background_red_line_gray_background );
        } else
        {
            ViewUtils.applyBackground( nowTaskCountTextView , null );
            ViewUtils.applyBackground( limitedTaskCountTextView , null );
            limitedTaskCountTextView.setBackgroundColor( grayColor );
        }

        if ( isImageNumberOverFeatureLimit )
        {
            nowImageCountTextView.setBackgroundResource( R.drawable.background_red_line );
            limitedImageCountTextView.setBackgroundResource( R.drawable.background_red_line_gray_background );
        } else
        {
            ViewUtils.applyBackground( nowImageCountTextView , null );
            ViewUtils.applyBackground( limitedImageCountTextView , null );
            limitedImageCountTextView.setBackgroundColor( grayColor );
        }

        if ( isProgressRankNumberOverFeatureLimit )
        {
            nowProgressCountTextView.setBackgroundResource( R.drawable.background_red_line );
            limitedProgressCountTextView.setBackgroundResource( R.drawable.background_red_line_gray_background );
        } else
        {
            ViewUtils.applyBackground( nowProgressCountTextView , null );
            ViewUtils.applyBackground( limitedProgressCountTextView , null );
            limitedProgressCountTextView.setBackgroundColor( grayColor );
        }

        if ( isEffortRankNumberOverFeatureLimit )
        {
            nowEffortCountTextView.setBackgroundResource( R.drawable.background_red_line );
            limitedEffortCountTextView.setBackgroundResource( R.drawable.background_red_line_gray_background );
        } else
        {
            ViewUtils.applyBackground( nowEffortCountTextView , null );
            ViewUtils.applyBackground( limitedEffortCountTextView , null );
            limitedEffortCountTextView.setBackgroundColor( grayColor );
        }

        if ( isIterationNumberOverFeatureLimit )
        {
            nowIterationCountTextView.setBackgroundResource( R.drawable.background_red_line );
            limitedIterationCountTextView.setBackgroundResource( R.drawable.background_red_line_gray_background );
        } else
        {
            ViewUtils.applyBackground( nowIterationCountTextView , null );
            ViewUtils.applyBackground( limitedIterationCountTextView , null );
            limitedIterationCountTextView.setBackgroundColor( grayColor );
        }

        //---- set Action button task text and activate ----------------------------------------------------------------------------------------

        int level = currentPlanLevel();
        // If no case below changes them, the button stays disabled and shows the plain OK label.
        boolean actionButtonEnabled = false;
        int actionButtonTextId = R.string.action_ok;

        switch ( selectedLevel )
        {
            // Buying is offered only to someone not yet subscribed. A subscriber sees OK, and the
            // click then only returns the level.
            case 8:
                actionButtonTextId = level != 8 ? R.string.action_buy_subscription : R.string.action_ok;
                actionButtonEnabled = true;
                break;

            // Applying a promo code is offered unless the promo level is already active. As with
            // subscriptions, the click handler makes no billing call for this level.
            case 7:
                actionButtonTextId = level != 7 ? R.string.action_apply_promo_code : R.string.action_ok;
                actionButtonEnabled = true;
                break;

            // With a trial running, the button shows an enabled OK. A subscriber gets a disabled
            // OK. Anyone else is offered a trial, and the button is enabled only when
            // billingManager says a trial is available, matching the strike-through on the trial
            // row.
            case 6:
                switch ( level )
                {
                    case 6:
                        actionButtonEnabled = true;
                        break;

                    case 8:
                        break;

                    default:
                        actionButtonTextId = R.string.action_start_trial_period;
                        actionButtonEnabled = billingManager.isTrialPeriodAvailable();
                        break;
                }
                break;

            // For levels 0..5 a running trial is offered to stop, and a subscriber gets a disabled
            // OK. Otherwise the label follows the direction of the change; with the promo active,
            // current level 7 is above every feature level, so the label says to deactivate.
            default:
                switch ( level )
                {
                    case 6:
                        actionButtonTextId = R.string.action_stop_trial_period;
                        actionButtonEnabled = true;
                        break;

                    case 8:
                        break;

                    // Example: current 2 and selected 4 shows activate, selected 1 shows
                    // deactivate, and selected 2 shows an enabled OK that only returns the level.
                    default:
                        if ( selectedLevel > level )
                            actionButtonTextId = R.string.action_activate_features;
                        else if ( selectedLevel < level )
                            actionButtonTextId = R.string.action_deactivate_features;
                        actionButtonEnabled = true;
                        break;
                }
        }

        actionButton.setText( actionButtonTextId );
        // A disabled button is also dimmed to 40% opacity, so its state can be seen as well as
        // felt.
        actionButton.setAlpha( actionButtonEnabled ? 1.0f : 0.4f );
        actionButton.setEnabled( actionButtonEnabled );
    }
}
