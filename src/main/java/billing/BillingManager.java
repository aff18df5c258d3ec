/*
 * Tracks the license state kept in SettingsManager, enforces per-kind item quotas when no license
 * is active, and wraps the Play Billing client for subscription queries, product details, the
 * purchase flow and acknowledgement. Every billing request goes through ensureBillingClient, which
 * builds one client lazily, queues callbacks while a connection is being set up, and replays them
 * on the requesting thread through a Handler. Purchases from queries or from the purchase-update
 * listener are acknowledged when needed and turned by applySubscriptions into a dated subscription
 * window saved in the settings. Promo-code results come back through onTaskFinished. Each method
 * that can change the state reads it before and after, and notifies StateListeners only when the
 * two differ.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import adapters.UsageItemAdapter;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import app.time.Clock;
import dialog.DialogHelper;
import app.dispatch.TaskDispatcher;
import app.util.HashUtils;
import app.log.ErrorLogger;
import app.server.CheckPromoCodeTask;
import app.server.NetworkTask;
import app.settings.SettingsManager;
import state.OneState;
import state.ZeroState;
import app.store.Database;
import app.store.DatabaseException;
import app.util2.BillingUtils;
import app.util2.StringFormat;
import app.util2.StringUtils;
import app.util2.UuidUtils;
import app.timezone.DefaultZones;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Central coordinator for licensing and account-related decisions.
 * <p/>
 * It talks to the store billing service, knows the current license state,
 * enforces feature quotas and can verify promo codes with the server.
 */
public class BillingManager implements NetworkTask.TaskListener {
    /**
     * Grace bound used by verifyLicenseIfDue: once the stored expiry date is more than two weeks
     * in the past, the license is cleared.
     */
    public static final long TWO_WEEKS_MILLIS = TimeUnit.DAYS.toMillis(14L);
    /**
     * Minimum gap between two reverification requests sent by verifyLicenseIfDue.
     */
    static final long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1L);
    /**
     * Used twice: verifyLicenseIfDue starts asking the server again one week past expiry, and
     * showOutOfDateDialog warns when the cutoff is less than a week away.
     */
    static final long WEEK_MILLIS = TimeUnit.DAYS.toMillis(7L);
    final Context context;
    final SettingsManager prefs;
    /**
     * Queues server requests; their results come back to this object because it passes itself as
     * the NetworkTask.TaskListener.
     */
    final TaskDispatcher remoteVerifier;
    final Database usageStore;
    /**
     * Supplies the integer day values that are passed to the trial checks in prefs and compared
     * against the promo ranges.
     */
    final Clock quotaProvider;
    /**
     * Registered listeners; they are always notified over a clone, so a listener may add or remove
     * itself during a callback.
     */
    final ArrayList stateListeners =
        new ArrayList<StateListener>(2);
    /**
     * Callbacks waiting for the billing connection; the list is non-empty only while a
     * startConnection call is in flight, and the first entry added triggers that call.
     */
    final ArrayList clientCallbacks =
        new ArrayList<ClientCallback>(2);
    /**
     * Listeners waiting for one shared product-details query; the first one added starts the
     * query, and later ones only wait for it.
     */
    final ArrayList productCallbacks =
        new ArrayList<ProductsListener>(2);
    int lastState;
    /**
     * Set true only after a successful setup result, and reset when the service disconnects, so
     * the next request reconnects.
     */
    boolean clientReady;
    /**
     * Written only by updateEnabled; it stays false until that method runs, and canAdd and
     * showOutOfDateDialog depend on it.
     */
    boolean enabled;
    /**
     * Keeps the out-of-date dialog to at most one showing for the life of this instance.
     */
    boolean dialogShown;
    /**
     * Start time of the last purchase refresh made by refreshPurchasesIfStale; null means no
     * refresh has been made yet.
     */
    Date lastCheck;
    /**
     * Time of the last reverification request, used to send at most one per hour.
     */
    Date lastReminder;
    /**
     * Product details from the first successful query, kept for the life of the object; null until
     * such a query succeeds.
     */
    List cachedProducts;
    /**
     * Built on first use by ensureBillingClient and reused afterwards; the same client reconnects
     * after a disconnect.
     */
    BillingClient billingClient;

    /**
     * Only stores its collaborators; no billing connection is opened until the first billing
     * request.
     */
    public BillingManager(Context appContext, SettingsManager settings,
                          TaskDispatcher dispatcher, Database database,
                          Clock clock) {
        this.context = appContext;
        this.prefs = settings;
        this.remoteVerifier = dispatcher;
        usageStore = database;
        quotaProvider = clock;
    }

    /**
     * Reports the subscription purchases and acknowledges any that are purchased but not yet
     * acknowledged. The listener gets null when the client could not connect or the query failed,
     * and otherwise the list, which may be empty.
     */
    public void queryPurchases(final PurchasesListener listener) {
        ensureBillingClient(new ClientCallback() {
            @Override
            public void onClientReady(BillingClient client) {
                if (client != null) {
                    QueryPurchasesParams params =
                        QueryPurchasesParams
                            .newBuilder()
                            .setProductType("subs")
                            .build();
                    // The Handler binds to the current thread's Looper, so the response leaves the
                    // billing library's thread and the listener runs where the request was made;
                    // the thread must have a Looper.
                    final Handler handler = new Handler();
                    billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result,
                                             List purchases) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    boolean ok = BillingUtils.isOk(result)
                                        && purchases != null;

                                    if (ok) {
                                        for (Purchase purchase : (List<Purchase>) purchases) {
                                            // State 1 is the library's purchased state, so pending
                                            // purchases are left unacknowledged until they
                                            // complete.
                                            if (purchase.getPurchaseState() == 1 &&
                                                !purchase.isAcknowledged()) {
                                                acknowledgePurchase(purchase);
                                            }
                                        }
                                    }

                                    // Null signals failure so callers can tell it apart from an
                                    // empty list, which means no subscriptions.
                                    listener.onPurchases(ok ? purchases : null);
                                }
                            });
                        }
                    });
                } else {
                    // The connection failed, so the listener is answered at once on the calling
                    // thread.
                    listener.onPurchases(null);
                }
            }
        });
    }

    /**
     * Returns the details of the monthly and yearly subscription products. A cached result answers
     * at once. Otherwise the listener is queued, and all queued listeners receive cachedProducts
     * when the single query ends, which is null if it failed; a failure is not cached, so the next
     * call queries again.
     */
    public void requestProducts(final ProductsListener listener) {
        if (cachedProducts != null) {
            listener.onProducts(cachedProducts);
        } else {
            productCallbacks.add(listener);

            // Only the first waiter starts a query; the others ride on the request already in
            // flight.
            if (productCallbacks.size() == 1) {
                ensureBillingClient(new ClientCallback() {
                    @Override
                    public void onClientReady(BillingClient client) {
                        if (client != null) {
                            QueryProductDetailsParams.Product monthProduct =
                                QueryProductDetailsParams.Product
                                    .newBuilder()
                                    .setProductId("organizer.5_effective_features_for_a_month")
                                    .setProductType("subs")
                                    .build();
                            QueryProductDetailsParams.Product yearProduct =
                                QueryProductDetailsParams.Product
                                    .newBuilder()
                                    .setProductId("organizer.5_effective_features_for_a_year")
                                    .setProductType("subs")
                                    .build();
                            // Both products are requested in one call, and the order of the
                            // returned list is whatever the library returns.
                            ArrayList list =
                                new ArrayList<QueryProductDetailsParams.Product>(2);
                            list.add(monthProduct);
                            list.add(yearProduct);
                            QueryProductDetailsParams params =
                                QueryProductDetailsParams
                                    .newBuilder()
                                    .setProductList(list)
                                    .build();
                            final Handler handler = new Handler();
                            billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult result,
                                                             List products) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (BillingUtils.isOk(result) &&
                                                products != null) {
                                                // Only a successful result is cached; on failure the
                                                // waiters get null and the cache stays empty, so the
                                                // next request queries again.
                                                cachedProducts = products;
                                            }

                                            // The flush runs after caching so that every waiting
                                            // listener sees the new list.
                                            flushProductCallbacks();
                                        }
                                    });
                                }
                            });
                        } else {
                            // No client is available, so the waiters are released with the cache
                            // as it stands, which is null in this path.
                            flushProductCallbacks();
                        }
                    }
                });
            }
        }
    }

    /**
     * Nothing to do at start; only finished tasks are handled.
     */
    @Override
    public void onTaskStarted(NetworkTask task) {
    }

    public int getVersion() {
        return lastState;
    }

    /**
     * The state lives in prefs. This class treats 1 as a trial, 2 as a subscription and 3 as a
     * license, and showUpgradeDialog also acts on 0.
     */
    public int getLicenseState() {
        return prefs.getState();
    }

    public int getLicenseType() {
        return prefs.getRemainingSlots();
    }

    public boolean isFeatureAllowed() {
        return prefs.selectAll();
    }

    public boolean isOnboarded() {
        return prefs.isPreviewEnabled();
    }

    public boolean isSubscribed() {
        return getLicenseState() == 2;
    }

    public boolean isTrialPeriodActive() {
        return getLicenseState() == 1;
    }

    public boolean canAdd() {
        return enabled;
    }

    public boolean isTrialExpired() {
        return prefs.isAllSelected();
    }

    /**
     * Any of these three states lifts every quota in the limit getters to the no-limit sentinel.
     */
    public boolean hasAnyLicense() {
        int state = getLicenseState();
        return state == 1 || state == 2 || state == 3;
    }

    public boolean isLicensed() {
        return getLicenseState() == 3;
    }

    /**
     * Asks prefs whether a trial may start for today's day value.
     */
    public boolean isTrialPeriodAvailable() {
        int limit = quotaProvider.today();
        return prefs.canSelectPage(limit);
    }

    /**
     * Each argument is how many new items of one kind the caller wants to add. A kind passes when
     * its stored count plus that amount stays within its limit, and the first kind that fails
     * returns false. Templates and the current kind are always checked; the others only when their
     * settings flag is on. For example, with no license, 4 templates stored and templates = 2, 4 +
     * 2 > 5 gives false.
     */
    public boolean canCreate(int templates, int reports, int current,
                                    int notes, int tasks, int events,
                                    int photos) throws DatabaseException {
        int templateLimit = getTemplateLimit();

        // 1000000000 is the no-limit sentinel; matching it skips the database count entirely.
        if (templateLimit != 1000000000) {
            int actual = usageStore.getSectionCount();
            // The stored count is logged before the comparison, even when the check then passes.
            ErrorLogger.logEvent(2, actual);

            if (actual + templates > templateLimit) {
                return false;
            }
        }

        if (prefs.isDarkMode()) {
            int reportLimit = getReportLimit();

            if (reportLimit != 1000000000) {
                int reportCount = usageStore.getCategoryCount();
                ErrorLogger.logEvent(1, reportCount);

                if (reportCount + reports > reportLimit) {
                    return false;
                }
            }
        }

        // This limit shrinks as more features are active: with no license and 3 active, it is 100,
        // so 100 stored plus current = 1 gives 101 > 100, and the method returns false.
        int currentLimit = getCurrentLimit();

        // Short-circuit: an unlimited limit skips the task-count query, and otherwise the stored
        // count plus the request must not exceed the limit.
        if (currentLimit == 1000000000 ||
            usageStore.getTaskCount(0L) + current <= currentLimit) {
            if (prefs.isVibrateOn()) {
                int noteLimit = getNoteLimit();

                if (noteLimit != 1000000000) {
                    int noteCount = usageStore.getImageCount();
                    ErrorLogger.logEvent(23, noteCount);

                    if (noteCount + notes > noteLimit) {
                        return false;
                    }
                }
            }

            if (prefs.isAlertsOn()) {
                int taskLimit = getTaskLimit();

                if (taskLimit != 1000000000) {
                    int taskCount = usageStore.getEffortCount();
                    ErrorLogger.logEvent(5, taskCount);

                    if (taskCount + tasks > taskLimit) {
                        return false;
                    }
                }
            }

            if (prefs.isPrefetchEnabled()) {
                int photoLimit = getPhotoLimit();

                if (photoLimit != 1000000000) {
                    int photoCount = usageStore.getPhotoCount(null);
                    ErrorLogger.logEvent(22, photoCount);

                    if (photoCount + photos > photoLimit) {
                        return false;
                    }
                }
            }

            if (prefs.isWifiOnly()) {
                int eventLimit = getEventLimit();

                if (eventLimit != 1000000000) {
                    int eventCount = usageStore.getIterationCount();
                    ErrorLogger.logEvent(6, eventCount);

                    if (eventCount + events > eventLimit) {
                        return false;
                    }
                }
            }

            // The file check adds no requested amount: it passes while the stored count is at most
            // the limit.
            if (prefs.isProgressEnabled()) {
                int fileLimit = getFileLimit();

                if (fileLimit != 1000000000) {
                    int fileCount = usageStore.getProgressCount();
                    ErrorLogger.logEvent(4, fileCount);

                    if (fileCount > fileLimit) {
                        return false;
                    }
                }
            }

            return true;
        }

        // Reached only when the current-kind check above failed.
        return false;
    }

    /**
     * Runs canCreate and, on refusal, offers the upgrade dialog with the two given actions. The
     * caller should go ahead only when this returns true. DatabaseException from the count queries
     * propagates before any dialog is shown.
     */
    public boolean tryPerformAction(
        AppCompatActivity activity, int templates, int reports,
        int current, int notes, int tasks, int events, int photos,
        final Runnable firstAction, final Runnable secondAction)
        throws DatabaseException {
        boolean allowed = canCreate(templates, reports, current, notes,
                          tasks, events, photos);

        if (!allowed) {
            showUpgradeDialog(activity, firstAction, secondAction);
        }

        return allowed;
    }

    /**
     * The more flags are active, the lower the limit; 1000000000 means
     * no limit at all.
     */
    int getLimitForCount(int count) {
        // With no license, the limit steps down as the count rises: 0 gives 400, 1 gives 200, 3
        // gives 100, and 5 or more gives 20.
        if (!hasAnyLicense()) {
            return count >= 5 ? 20 : count >= 4 ? 50 : count >= 3 ? 100 :
                   count >= 2 ? 150 : count >= 1 ? 200 : 400;
        }

        return 1000000000;
    }

    /**
     * The count of active features comes from prefs, so changing that setting changes the current
     * limit immediately.
     */
    int getCurrentLimit() {
        return getLimitForCount(prefs.getActiveFeatureCount());
    }

    int getPhotoLimit() {
        return 1000000000;
    }

    /**
     * Each fixed cap in these getters applies only when no license state is active; with a
     * license, the sentinel turns off the matching check in canCreate.
     */
    int getFileLimit() {
        return hasAnyLicense() ? 1000000000 : 200;
    }

    int getTemplateLimit() {
        return hasAnyLicense() ? 1000000000 : 5;
    }

    int getEventLimit() {
        return hasAnyLicense() ? 1000000000 : 20;
    }

    int getNoteLimit() {
        return hasAnyLicense() ? 1000000000 : 10;
    }

    int getTaskLimit() {
        return hasAnyLicense() ? 1000000000 : 200;
    }

    int getReportLimit() {
        return hasAnyLicense() ? 1000000000 : 10;
    }

    /**
     * Asks the user to update the app when the build is about to expire or
     * has already expired without a license.
     */
    public void showOutOfDateDialog(AppCompatActivity activity) {
        // Once a dialog has been shown, later calls do nothing until a new instance is created.
        if (!dialogShown) {
            final AppCompatActivity activity2 = activity;
            // The -1 values and the null listener mean no dialog; only a branch that fires
            // replaces them.
            android.content.DialogInterface.OnClickListener listener = null;
            int title = -1;
            int message = -1;

            if (enabled) {
                // Warns only when the cutoff is less than a week away or has passed. Eight days
                // before it, now plus a week is still below the cutoff, so nothing is shown and
                // dialogShown stays false, and a later call can still warn.
                if (System.currentTimeMillis() + (WEEK_MILLIS) >
                    1839596112000L) {
                    dialogShown = true;
                    title = 104;
                    message = R.string.text_app_is_out_of_date;
                    listener = new android.content.DialogInterface
                        .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Organizer.openPlayStore(
                                activity2);
                        }
                    };
                }
            } else {
                // When editing is no longer enabled, the stronger message is always shown, with
                // the same update action.
                dialogShown = true;
                title = 105;
                message =
                    R.string.text_app_is_out_of_date_and_not_editing_unavailable;
                listener = new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Organizer
                            .openPlayStore(activity2);
                    }
                };
            }

            // Guards the branch where enabled is true but the cutoff is still far off, so no
            // dialog is built.
            if (title != -1 && listener != null) {
                DialogHelper.createMessageDialog(title, activity2, message,
                                                     R.string.action_update,
                                                     listener)
                    .show();
            }
        }
    }

    /**
     * Removes only the first entry equal to the listener and reports whether one was found; a
     * listener added twice needs two removals.
     */
    public boolean removeStateListener(StateListener listener) {
        int index = stateListeners.indexOf(listener);

        if (index != -1) {
            stateListeners.remove(index);
            return true;
        }

        return false;
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Must be called before canAdd or showOutOfDateDialog mean anything. Before the cutoff the app
     * stays enabled in any state; after it, only state 3 or state 2 keeps it enabled, and a trial
     * does not.
     */
    public void updateEnabled() {
        // Without a license the build stays usable only until this moment.
        enabled = System.currentTimeMillis() < 1839596112000L ||
            isLicensed() || isSubscribed();
    }

    /**
     * Writes the same flag that isOnboarded reads and returns what prefs reports.
     */
    public boolean setPromptFlag(boolean value) {
        return prefs.setPreviewEnabled(value);
    }

    /**
     * The state is read around the pref change so that listeners hear only about a real
     * transition; the return value is the pref's own answer.
     */
    public boolean stopTrialOrPromo() {
        int oldState = getLicenseState();
        boolean disabled = prefs.clearModeIfAllowed(true);
        int newState = getLicenseState();

        if (newState != oldState) {
            notifyStateChanged(oldState, newState);
        }

        return disabled;
    }

    /**
     * Ensures an installation id exists by generating a random Base64 UUID once. It then queues a
     * server request with the code, the id and the app version code. The outcome reaches
     * onTaskFinished, and the extra listener if one is given. Returns false only when no usable id
     * could be read back.
     */
    public boolean verifyLicense(String title, boolean forceRetry,
                                 NetworkTask.TaskListener listener) {
        if (prefs.getUserName() == null) {
            prefs.setUserName(UuidUtils.randomUuidBase64());
        }

        final String userName = prefs.getUserName();
        // The id is read back after it is set, so an id that prefs did not keep means nothing is
        // queued.
        boolean queued = userName != null && !userName.isEmpty();

        if (queued) {
            remoteVerifier.queueFlagRequest(title, userName,
                                                String.valueOf(
                                                    ErrorLogger.getVersionCode()), forceRetry,
                                                this, listener);
        }

        return queued;
    }

    /**
     * prefs decides from today's day value whether the trial may start; listeners are notified
     * only if the state actually moved.
     */
    public boolean startTrialPeriod() {
        int oldState = getLicenseState();
        int width = quotaProvider.today();
        boolean authorized = prefs.selectPage(width);
        int newState = getLicenseState();

        if (newState != oldState) {
            notifyStateChanged(oldState, newState);
        }

        return authorized;
    }

    /**
     * Runs the upkeep for the current state: a trial is renewed for today or cleared, a
     * subscription has its window checked, and a license is reverified when due. State 0 needs
     * nothing. Listeners hear about any net change between the first and last read.
     */
    public void refreshState() {
        int oldState = getLicenseState();

        switch (oldState) {
            case 1:

                int width = quotaProvider.today();

                // When prefs refuses today's day value, the trial ends through clearModeIfAllowed.
                if (!prefs.addPageId(width)) {
                    prefs.clearModeIfAllowed(false);
                }

                break;
            case 2:
                checkSubscriptionExpiry();
                break;
            case 3:
                verifyLicenseIfDue();
                break;
        }

        int newState = getLicenseState();

        if (newState != oldState) {
            notifyStateChanged(oldState, newState);
        }
    }

    /**
     * Queries purchases at most once every four hours: after a check at 10:00, a call at 13:59
     * does nothing and one at 14:01 queries. lastCheck is set before the query, so a failed query
     * also waits four hours. A null result leaves the saved subscription alone, while an empty
     * list clears it through applySubscriptions.
     */
    public void refreshPurchasesIfStale() {
        boolean expired = lastCheck == null;

        if (lastCheck != null) {
            Date now = new Date();
            Calendar time = new GregorianCalendar();
            time.setTime(lastCheck);
            // For add, HOUR moves the time the same way HOUR_OF_DAY does.
            time.add(Calendar.HOUR, 4);
            expired = now.compareTo(time.getTime()) > 0;
        }

        if (expired) {
            lastCheck = new Date();
            queryPurchases(new PurchasesListener() {
                @Override
                public void onPurchases(List purchases) {
                    if (purchases != null) {
                        applySubscriptions(purchases);
                    }
                }
            });
        }
    }

    /**
     * Sends the purchase token to the store; if the client cannot connect, nothing is sent.
     */
    public void acknowledgePurchase(final Purchase purchase) {
        ensureBillingClient(new ClientCallback() {
            @Override
            public void onClientReady(BillingClient client) {
                if (client != null) {
                    client.acknowledgePurchase(
                        AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build(), new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(
                                BillingResult result) {
                                BillingUtils
                                    .isOk(
                                        result);
                            }
                        });
                }
            }
        });
    }

    /**
     * Starts the purchase only when the user has no subscription purchase yet, passing sku as the
     * offer token. The listener gets (true, false) when the flow is launched, (false, true) when a
     * purchase already exists, and (false, false) when the query failed. It is not called if the
     * client is unavailable.
     */
    public void launchPurchaseFlow(
        final ProductDetails flowParams,
        final String sku, final Activity activity,
        final ResultListener listener) {
        ensureBillingClient(new ClientCallback() {
            @Override
            public void onClientReady(BillingClient client) {
                if (client != null) {
                    queryPurchases(new PurchasesListener() {
                        @Override
                        public void onPurchases(List purchases) {
                            if (purchases != null) {
                                if (purchases.isEmpty()) {
                                    BillingFlowParams.ProductDetailsParams
                                        productParams =
                                        BillingFlowParams
                                            .ProductDetailsParams
                                            .newBuilder()
                                            .setProductDetails(flowParams)
                                            .setOfferToken(sku)
                                            .build();
                                    ArrayList productList =
                                        new ArrayList<BillingFlowParams
                                            .ProductDetailsParams>(1);
                                    productList.add(productParams);
                                    BillingFlowParams
                                        billingParams =
                                        BillingFlowParams
                                            .newBuilder()
                                            .setProductDetailsParamsList(productList)
                                            .build();
                                    client.launchBillingFlow(activity,
                                                                billingParams);
                                    // true means only that the flow was started; the actual
                                    // purchase arrives later through the PurchasesUpdatedListener
                                    // built in ensureBillingClient.
                                    listener.onResult(true, false);
                                } else {
                                    listener.onResult(false, true);
                                }
                            } else {
                                listener.onResult(false, false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns the monthly or yearly purchase into a saved window. The purchase time, cut to whole
     * seconds, is moved into the current period; if that point is still ahead, it steps back one
     * period. The window starts 30 minutes before the later of the purchase and that point, and
     * ends one period and one hour after it. A yearly purchase overrides a monthly one, and
     * finding neither saves an empty window.
     */
    public void applySubscriptions(List purchases) {
        if (purchases != null) {
            Purchase mpurchase =
                BillingUtils.findPurchase(purchases,
                    "organizer.5_effective_features_for_a_month");
            Purchase ypurchase =
                BillingUtils.findPurchase(purchases,
                    "organizer.5_effective_features_for_a_year");
            String sku = null;
            Date start = null;
            Date end = null;
            int priority = 0;

            if (mpurchase != null || ypurchase != null) {
                Date now = new Date();
                Calendar c = new GregorianCalendar();
                c.setTimeZone(DefaultZones.getTimeZone());
                c.setTime(now);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                Date date;

                if (mpurchase != null && mpurchase.getPurchaseTime() != 0L &&
                    mpurchase.getPurchaseState() == 1) {
                    sku = mpurchase.getOrderId();
                    // Converting to seconds and back drops the milliseconds, which the comparisons
                    // below rely on.
                    date = new Date(TimeUnit.SECONDS.toMillis(
                                        TimeUnit.MILLISECONDS
                                            .toSeconds(mpurchase.getPurchaseTime())));
                    c.setTime(date);
                    // The purchase moves into the current year and month, keeping its day and
                    // time. For example, a purchase at 10:00 on the 15th, checked on the 20th,
                    // gives this month's 15th; checked on the 10th, that point is still ahead, so
                    // it steps back to last month's 15th. A day the month lacks rolls forward,
                    // since the calendar is lenient.
                    c.set(year, month, c.get(Calendar.DAY_OF_MONTH),
                          c.get(Calendar.HOUR_OF_DAY),
                          c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                    c.set(Calendar.MILLISECOND, 0);
                    end = c.getTime();

                    if (end.compareTo(now) > 0) {
                        c.add(Calendar.MONTH, -1);
                        end = c.getTime();
                    }

                    // Taking the later of the two keeps the window from starting before the
                    // purchase itself.
                    c.setTime(date.compareTo(end) > 0 ? date : end);
                    c.add(Calendar.MINUTE, -30);
                    // Starting 30 minutes early and adding an hour past the next renewal widens
                    // the window on both sides. In the example above, the window runs from 09:30
                    // on the 15th to 10:30 on the 15th of the next month.
                    start = c.getTime();
                    c.add(Calendar.MONTH, 1);
                    c.add(Calendar.HOUR_OF_DAY, 1);
                    end = c.getTime();
                    priority = 1;
                }

                if (ypurchase != null && ypurchase.getPurchaseTime() != 0L &&
                    ypurchase.getPurchaseState() == 1) {
                    sku = ypurchase.getOrderId();
                    date = new Date(TimeUnit.SECONDS.toMillis(
                                        TimeUnit.MILLISECONDS
                                            .toSeconds(ypurchase.getPurchaseTime())));
                    c.setTime(date);
                    // Unlike the monthly case, the purchase month is kept and only the year
                    // becomes the current one, so the anniversary falls in this year.
                    c.set(year, c.get(Calendar.MONTH),
                          c.get(Calendar.DAY_OF_MONTH),
                          c.get(Calendar.HOUR_OF_DAY),
                          c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                    c.set(Calendar.MILLISECOND, 0);
                    end = c.getTime();

                    if (end.compareTo(now) > 0) {
                        c.add(Calendar.YEAR, -1);
                        end = c.getTime();
                    }

                    c.setTime(date.compareTo(end) > 0 ? date : end);
                    c.add(Calendar.MINUTE, -30);
                    start = c.getTime();
                    c.add(Calendar.YEAR, 1);
                    c.add(Calendar.HOUR_OF_DAY, 1);
                    end = c.getTime();
                    // Evaluated after the monthly case, so a yearly purchase always overwrites
                    // sku, start, end and priority.
                    priority = 2;
                }
            }

            // Also runs when no matching purchase is found, which saves a null window with
            // priority 0.
            saveSubscription(sku, start, end, priority);
        }
    }

    /**
     * Priority 0 means no subscription, 1 monthly and 2 yearly, as set by applySubscriptions.
     */
    void saveSubscription(String sku, Date startDate, Date endDate,
                          int priority) {
        int oldState = getLicenseState();

        prefs.setActiveWindow(sku, startDate, endDate, priority);

        int newState = getLicenseState();

        if (newState != oldState) {
            notifyStateChanged(oldState, newState);
        }
    }

    /**
     * In task state 3, a result is accepted only when the MD5 hex of two fixed strings, the code
     * and the range equals the hash the server sent. The current day value must then lie within
     * min..max, both ends inclusive. Under license state 3 the schedule is always rewritten and
     * cleared if out of range; otherwise it is stored only when in range.
     */
    void handleServerMessage(CheckPromoCodeTask task) {
        if (task.getState() == 3) {
            try {
                String code = task.getPromoCode();
                Integer min = task.getDiscount();
                Integer max = task.getLimit();
                String hash = task.getPromoHash();

                if (code != null && min != null && max != null) {
                    String rHash = HashUtils.md5Hex(StringFormat.format(
                                                        "%s%s %s %d %d",
                                                        "SALT_PART_1", "SALT_PART_2", code,
                                                        min, max));

                    if (StringUtils.equalStrings(hash, rHash)) {
                        Date currentDate = new Date();
                        int curr = quotaProvider.dateOf(currentDate);
                        boolean valid = curr >= min && curr <= max;

                        if (isLicensed()) {
                            prefs.setSchedule(
                                task.getPromoCode(), min, max, currentDate);

                            if (!valid) {
                                prefs.clearMode();
                            }
                        } else if (valid) {
                            prefs.setSchedule(task.getPromoCode(), min,
                                                                   max, currentDate);
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException from the task getters is logged, and the license state is left
                // unchanged.
                ErrorLogger.logError(e, 695);
            }
        } else {
            // For these server error codes, an active license (state 3) whose stored code matches
            // this task's code is cleared, unless the task reports the promo as enabled; other
            // codes are ignored.
            switch (task.getErrorCode2()) {
                case 210:
                case 211:
                case 213:
                case 214:
                    if (!task.isPromoEnabled() && isLicensed() &&
                        StringUtils.equalStrings(prefs.getScheduleTitle(),
                                                 task.getPromoCode())) {
                        prefs.clearMode();
                    }

                    break;
            }
        }
    }

    @Override
    public void onTaskFinished(NetworkTask task) {
        // Only type 12 tasks that are CheckPromoCodeTask instances are handled; every other task
        // is ignored.
        if (task.getType() == 12) {
            if (task instanceof CheckPromoCodeTask) {
                handleServerMessage((CheckPromoCodeTask) task);
            }
        }
    }

    /**
     * Keeps license state 3 only while a code is stored, today lies within its range, and now is
     * at most two weeks past the expiry date; otherwise the license is cleared. Between one and
     * two weeks past expiry, it asks the server again at most hourly. For example, at T+8d it
     * sends a request, at T+8d+30min it sends none, at T+8d+61min it sends again, and at T+15d the
     * license is cleared.
     */
    void verifyLicenseIfDue() {
        boolean disabled = false;

        if (isLicensed()) {
            disabled = true;
            String title = prefs.getScheduleTitle();

            if (title != null) {
                int currentWidth = quotaProvider.today();
                Integer minWidth = prefs.getMinWidth();
                Integer maxWidth = prefs.getMaxWidth();

                if (minWidth != null && maxWidth != null &&
                    minWidth <= currentWidth &&
                    currentWidth <= maxWidth) {
                    Date valid = prefs.getExpiryDate();

                    if (valid != null) {
                        Date now = new Date();

                        if (now.getTime() <=
                            valid.getTime() +
                            TWO_WEEKS_MILLIS) {
                            if (now.getTime() >=
                                valid.getTime() + (WEEK_MILLIS) &&
                                (lastReminder == null ||
                                 now.getTime() >=
                                 lastReminder.getTime() +
                                 (HOUR_MILLIS))) {
                                lastReminder = now;
                                // No listener is passed; the answer arrives through onTaskFinished
                                // and handleServerMessage.
                                verifyLicense(title, false, null);
                            }

                            disabled = false;
                        }
                    }
                }
            }
        }

        if (disabled) {
            prefs.clearMode();
        }
    }

    /**
     * A subscription is kept while now lies within start..end, both ends inclusive. Missing bounds
     * or a time outside them clear the window, turn on the preview flag and tell listeners that
     * availability is now true.
     */
    void checkSubscriptionExpiry() {
        Date currentDate = new Date();

        if (getLicenseState() == 2) {
            Date last = prefs.getEndDate();
            Date start = prefs.getStartDate();

            if (last == null || start == null ||
                currentDate.compareTo(last) > 0 ||
                currentDate.compareTo(start) < 0) {
                saveSubscription(null, null, null, 0);
                // Sets the same flag that isOnboarded reads.
                prefs.setPreviewEnabled(true);
                notifyEnabledChanged(true);
            }
        }
    }

    /**
     * Gives the callback a connected client, or null. When the connection is ready, the callback
     * runs synchronously. Otherwise it is queued, and the first queued callback starts the
     * connection; the setup result or a disconnect then releases all of them on the caller's
     * thread. The client's Handler is captured at build time, so purchase updates are handled on
     * the thread of the first call.
     */
    void ensureBillingClient(final ClientCallback callback) {
        if (billingClient == null) {
            final Handler handler = new Handler();
            billingClient =
                BillingClient.newBuilder(
                   context).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult result, List purchases) {
                    if (BillingUtils.isOk(result) && purchases != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Purchase purchase : (List<Purchase>) purchases) {
                                    if (purchase.getPurchaseState() == 1 &&
                                        !purchase.isAcknowledged()) {
                                        acknowledgePurchase(purchase);
                                    }
                                }

                                // Acknowledgements are only requested and not awaited before the
                                // update list is applied as the new subscription window.
                                applySubscriptions(purchases);
                            }
                        });
                    }
                }
            })
                    .build();
        }

        BillingClient client = billingClient;

        if (client != null) {
            if (!clientReady) {
                clientCallbacks.add(callback);

                // Later callers only join the queue while the first connection attempt is still
                // pending.
                if (clientCallbacks.size() == 1) {
                    final Handler handler = new Handler();
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingServiceDisconnected() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Waiters get null, and because the flag is cleared, the next
                                    // request calls startConnection again.
                                    clientReady = false;
                                    flushClientCallbacks();
                                }
                            });
                        }

                        @Override
                        public void onBillingSetupFinished(BillingResult
                                              result) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed setup leaves the flag false, so waiters receive
                                    // null and the next request retries the connection.
                                    clientReady = BillingUtils
                                        .isOk(result);
                                    flushClientCallbacks();
                                }
                            });
                        }
                    });
                }

                // Waiting callbacks are served once the connection is set up.
                return;
            }
        } else {
            client = null;
        }

        // Reached when the connection is already ready; the callback runs before this method
        // returns.
        callback.onClientReady(client);
    }

    /**
     * Gives each waiter the client if the connection is ready, and null otherwise. The queue is
     * emptied before any callback runs, so a callback that asks for the client again is queued
     * afresh and is never served twice.
     */
    void flushClientCallbacks() {
        if (!clientCallbacks.isEmpty()) {
            BillingClient newClient =
                null;

            if (clientReady) {
                newClient = billingClient;
            }

            if (clientCallbacks.size() == 1) {
                ((ClientCallback) clientCallbacks.remove(0))
                    .onClientReady(newClient);
            } else {
                ArrayList callbacks =
                    (ArrayList) clientCallbacks.clone();
                clientCallbacks.clear();
                Iterator iterator = callbacks.iterator();

                while (iterator.hasNext()) {
                    ClientCallback callback =
                        (ClientCallback) iterator.next();
                    callback.onClientReady(newClient);
                }
            }
        }
    }

    /**
     * Releases product waiters in the same way, emptying the queue first, so a listener that calls
     * requestProducts again starts a new round.
     */
    void flushProductCallbacks() {
        if (!productCallbacks.isEmpty()) {
            if (productCallbacks.size() == 1) {
                ((ProductsListener) productCallbacks.remove(0))
                    .onProducts(cachedProducts);
            } else {
                ArrayList callbacks =
                    (ArrayList) productCallbacks
                        .clone();
                productCallbacks.clear();
                Iterator iterator = callbacks.iterator();

                while (iterator.hasNext()) {
                    ProductsListener callback =
                        (ProductsListener) iterator
                            .next();
                    callback.onProducts(cachedProducts);
                }
            }
        }
    }

    /**
     * Called only from checkSubscriptionExpiry; iterating over a clone lets listeners change the
     * list during the loop.
     */
    void notifyEnabledChanged(boolean enabled) {
        Iterator iterator =
            ((ArrayList) stateListeners.clone())
                .iterator();

        while (iterator.hasNext()) {
            StateListener listener = (StateListener) iterator.next();
            listener.onAvailabilityChanged(this, enabled);
        }
    }

    /**
     * Reports the old and new state values from getLicenseState; callers make sure the two differ.
     */
    void notifyStateChanged(int oldState, int newState) {
        Iterator iterator =
            ((ArrayList) stateListeners.clone())
                .iterator();

        while (iterator.hasNext()) {
            StateListener listener = (StateListener) iterator.next();
            listener.onStateChanged(this, oldState, newState);
        }
    }

    /**
     * Shown only in state 0 or 1; in any other state nothing appears and neither action runs. Each
     * option's index is taken right after it is added, so the click mapping follows the list
     * order. A click dismisses the dialog, logs an event and runs the matching action if it is not
     * null.
     */
    public void showUpgradeDialog(Activity activity,
                           final Runnable firstAction,
                           final Runnable secondAction) {
        int oldState = getLicenseState();

        if (oldState == 0 || oldState == 1) {
            ArrayList items =
                new ArrayList(2);
            items.add(
                new ZeroState());
            final int zeroIndex = items.size() - 1;
            items.add(
                new OneState());
            final int oneIndex = items.size() - 1;
            AlertDialog.Builder adBuilder =
                new AlertDialog.Builder(activity);
            adBuilder.setTitle(R.string.app_name);
            final AlertDialog dialog =
                adBuilder.create();
            UsageItemAdapter adapter =
                new UsageItemAdapter(
                    activity, items);
            LayoutInflater inflater = activity.getLayoutInflater();
            View root =
                inflater.inflate(R.layout.layout_settings_usage,
                                            null);
            ListView listView =
                (ListView) root.findViewById(
                    R.id.lsu_list_view);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(
                new android.widget.AdapterView
                    .OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view,
                                            int position, long id) {
                        dialog.dismiss();

                        if (position == zeroIndex) {
                            ErrorLogger
                                .logEvent(144);

                            if (firstAction != null) {
                                firstAction.run();
                            }
                        } else if (position == oneIndex) {
                            ErrorLogger
                                .logEvent(145);

                            if (secondAction != null) {
                                secondAction.run();
                            }
                        }
                    }
                });
            dialog.setView(root);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Receives the connected client, or null when setup failed or the service disconnected.
     */
    interface ClientCallback {
        void onClientReady(BillingClient client);
    }

    /**
     * Null means the query could not be made or failed, and an empty list means no subscriptions.
     */
    public interface PurchasesListener {
        void onPurchases(List<Purchase> purchases);
    }

    /**
     * Products may be null when no query has succeeded yet.
     */
    public interface ProductsListener {
        public void onProducts(List<ProductDetails> products);
    }

    /**
     * launched means the flow was started; hasPurchases means it was skipped because a
     * subscription already exists.
     */
    public interface ResultListener {
        public void onResult(boolean launched, boolean hasPurchases);
    }

    /**
     * onAvailabilityChanged fires only from checkSubscriptionExpiry, with true; onStateChanged
     * carries the old and new values from getLicenseState.
     */
    public interface StateListener {
        public void onAvailabilityChanged(BillingManager
                                                  billingManager,
                                          boolean state);

        public void onStateChanged(BillingManager billingManager,
                                   int oldState, int newState);
    }
}
