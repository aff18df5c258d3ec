/*
 * Sells two subscriptions, monthly and yearly, below a swipeable pager of feature slides with a
 * dot indicator. onStart fetches the two products from the billing manager and moves the screen
 * between four states that decide whether a spinner, the purchase buttons or an already-subscribed
 * text is visible. A successful purchase flow stores the bought product id, which is kept across
 * recreation and checked against the purchase list on each resume. A completed purchase shows a
 * thanks dialog whose OK reloads the state.
 */
package soltalio.organizer.activity.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import soltalio.organizer.R;

import app.log.ErrorLogger;

import java.util.List;

import app.util2.StringUtils;
import app.util2.ViewUtils;
import app.util2.BillingUtils;

import billing.BillingManager;

import app.base.BaseActivity;

import adapter.SlidePagerAdapter;

import theme.Colors;

import dialog.DialogHelper;

public class BillingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Products not yet known; only the spinner is visible.
	 */
	private static final int STATE_UNKNOWN = 0;
	/**
	 * Both products and both prices were found, so the buttons show prices.
	 */
	private static final int STATE_SUBSCRIPTIONS_CHECK = 1;
	/**
	 * At least one product or price is missing; buttons show generic labels, and a tap on a
	 * missing product opens the not-available dialog.
	 */
	private static final int STATE_SUBSCRIPTIONS_AVAILABLE_FOR = 2;
	/**
	 * The billing manager reported an active subscription; only the subscription text is visible.
	 */
	private static final int STATE_ALREADY_HAS_SUBSCRIPTION = 3;

	public static Intent createIntent(Context context) {
		return new Intent(context, BillingActivity.class);
	}

	LinearLayout pageIndicatorContainer;
	LinearLayout buttonsContainer;
	ViewPager viewPager;
	ProgressBar progressBar;
	TextView titleTextView;
	Button monthButton;
	Button yearButton;
	ProductDetails monthlyProduct;
	ProductDetails yearlyProduct;
	String monthlyPrice;
	String yearlyPrice;
	TextView subscriptionTextView;
	// Product id of the purchase waiting to be confirmed
	String pendingPurchaseToken;
	/**
	 * One of the STATE_ constants; set by loadProducts and its listener, read by updateButtons.
	 */
	int state;
	/**
	 * Index of the highlighted indicator dot; -1 means none, so the first scroll callback always
	 * paints one.
	 */
	int currentPage;

	@Override
	protected int getScreenName() {
		return 15;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_billing);

		if (savedInstanceState != null) {
			// Restoring the pending id lets restorePurchase on the next resume still confirm a
			// purchase started before recreation.
			pendingPurchaseToken = savedInstanceState.getString("bahp");
		} else {
			pendingPurchaseToken = null;
		}

		currentPage = -1;
		viewPager = findViewById(R.id.ab_view_pager);
		viewPager.setAdapter(new SlidePagerAdapter(getSupportFragmentManager(), new int[]{
				R.layout.slide_billing_priority,
				R.layout.slide_billing_iterations,
				R.layout.slide_billing_notifications,
				R.layout.slide_billing_filter_sort,
				R.layout.slide_billing_progress,
				R.layout.slide_billing_efforts,
				R.layout.slide_billing_nonstop,
				R.layout.slide_billing_categories,
				R.layout.slide_billing_awards
		}));

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Logged on every scroll callback, not once per page change.
				ErrorLogger.logEvent(1);

				// Rounds to the page covering most of the screen: position 2 with offset 0.6
				// selects 3, with 0.4 it stays at 2.
				updatePageIndicator(position + Math.round(positionOffset));
			}
		});

		pageIndicatorContainer = findViewById(R.id.ab_page_indicator_container);

		// All dots start gray; updatePageIndicator later recolors only the old and new current
		// ones.
		for (int i = 0; i < pageIndicatorContainer.getChildCount(); i++) {
			View indicatorView = pageIndicatorContainer.getChildAt(i);
			indicatorView.setBackgroundResource(R.drawable.oval_gray_b);
		}

		progressBar = findViewById(R.id.ab_progress_bar);
		buttonsContainer = findViewById(R.id.ab_buttons_container);
		titleTextView = buttonsContainer.findViewById(R.id.ab_buttons_title_text_view);

		monthButton = buttonsContainer.findViewById(R.id.ab_month_button);
		monthButton.setOnClickListener(this);

		StateListDrawable state = new StateListDrawable();
		state.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Colors.getButtonPressedColor(this)));
		state.addState(new int[]{}, new ColorDrawable(Colors.getButtonColor(this)));
		ViewUtils.applyBackground(monthButton, state);
		// Both states use the same color, so only the background, not the text, changes when
		// pressed.
		ColorStateList textState = new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
				new int[]{Colors.getButtonTextColor(this), Colors.getButtonTextColor(this)}
		);
		monthButton.setTextColor(textState);

		yearButton = buttonsContainer.findViewById(R.id.ab_year_button);
		yearButton.setOnClickListener(this);

		StateListDrawable stateYear = new StateListDrawable();
		stateYear.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Colors.getButtonPressedColor(this)));
		stateYear.addState(new int[]{}, new ColorDrawable(Colors.getButtonColor(this)));
		ViewUtils.applyBackground(yearButton, stateYear);
		ColorStateList textStateYear = new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
				new int[]{Colors.getButtonTextColor(this), Colors.getButtonTextColor(this)}
		);
		yearButton.setTextColor(textStateYear);


		subscriptionTextView = findViewById(R.id.ab_subscription_text_view);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadProducts();
		updateButtons();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, which covers returning from the purchase flow; it does nothing
		// unless a product id is pending.
		restorePurchase();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("bahp", pendingPurchaseToken);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		finishWithTransition(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finishWithTransition(true);

				ErrorLogger.logEvent(58);

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		ProductDetails product = null;
		// Clicks from any other view are ignored; a button whose product was not loaded shows the
		// not-available dialog.
		if (v == monthButton) {
			product = monthlyProduct;
		} else if (v == yearButton) {
			product = yearlyProduct;
		} else {
			return;
		}

		if (product != null) {
			startPurchase(product);
		} else {
			showNotAvailableDialog();
		}
	}

	/**
	 * Repaints only on a page change; indexes outside the container's children are skipped, and
	 * each child must be an ImageView for the casts.
	 */
	void updatePageIndicator(int page) {
		if (page != currentPage) {
			if (currentPage >= 0 && currentPage < pageIndicatorContainer.getChildCount()) {
				ImageView imageView = (ImageView) pageIndicatorContainer.getChildAt(currentPage);
				imageView.setBackgroundResource(R.drawable.oval_gray_b);
			}

			currentPage = page;

			if (currentPage >= 0 && currentPage < pageIndicatorContainer.getChildCount()) {
				ImageView imageView = (ImageView) pageIndicatorContainer.getChildAt(currentPage);
				imageView.setBackgroundResource(colorPalette.activeIndicatorDrawable);
			}
		}
	}

	void loadProducts() {
		// Reset before the request so the spinner shows until the listener answers.
		state = STATE_UNKNOWN;

		// When already subscribed, no product request is made.
		if (!billingManager.isSubscribed()) {
			billingManager.requestProducts(new BillingManager.ProductsListener() {
				@Override
				public void onProducts(List<ProductDetails> products) {
					if (products != null) {
						// Products are matched by exact id and others ignored; the fields are not
						// cleared first, so products found by an earlier load stay set if a later
						// load returns none.
						for (ProductDetails product : products) {
							if (StringUtils.equalStrings(product.getProductId(), "organizer.5_effective_features_for_a_month")) {
								monthlyProduct = product;
								monthlyPrice = BillingUtils.getPriceString(product);
							} else if (StringUtils.equalStrings(product.getProductId(), "organizer.5_effective_features_for_a_year")) {
								yearlyProduct = product;
								yearlyPrice = BillingUtils.getPriceString(product);
							}
						}
					}

					// Prices are required along with products because updateButtons formats them
					// into the button text.
					state = monthlyProduct != null && monthlyPrice != null && yearlyProduct != null && yearlyPrice != null
							? STATE_SUBSCRIPTIONS_CHECK
							: STATE_SUBSCRIPTIONS_AVAILABLE_FOR;

					updateButtons();
				}
			});
		} else {
			state = STATE_ALREADY_HAS_SUBSCRIPTION;
		}

		// Shows the spinner for STATE_UNKNOWN; if the listener has already answered, this repeats
		// the update with its state.
		updateButtons();
	}

	void updateButtons() {
		progressBar.setVisibility(state == STATE_UNKNOWN
				? View.VISIBLE
				: View.INVISIBLE
		);
		buttonsContainer.setVisibility(state == STATE_SUBSCRIPTIONS_CHECK || state == STATE_SUBSCRIPTIONS_AVAILABLE_FOR
				? View.VISIBLE
				: View.INVISIBLE
		);
		subscriptionTextView.setVisibility(state == STATE_ALREADY_HAS_SUBSCRIPTION
				? View.VISIBLE
				: View.INVISIBLE
		);

		switch (state) {
			case STATE_SUBSCRIPTIONS_CHECK: {
				titleTextView.setText(R.string.text_subscription_to_12_features_costs);

				monthButton.setText(getString(R.string.text_price_month, monthlyPrice));
				yearButton.setText(getString(R.string.text_price_year, yearlyPrice));

			}
			break;
			case STATE_SUBSCRIPTIONS_AVAILABLE_FOR: {
				titleTextView.setText(R.string.text_subscription_available_for);

				monthButton.setText(R.string.text_subscription_month);
				yearButton.setText(R.string.text_subscription_year);
			}
			break;
			case STATE_ALREADY_HAS_SUBSCRIPTION: {
				// The subscription is checked again here; if it is no longer active the text is
				// cleared, and a mode other than 1 or 2 leaves the previous text.
				if (billingManager.isSubscribed()) {
					if (settings.getMode() == 1) {
						subscriptionTextView.setText(R.string.text_subscription_monthly_activated);
					} else if (settings.getMode() == 2) {
						subscriptionTextView.setText(R.string.text_subscription_yearly_activated);
					}
				} else {
					subscriptionTextView.setText(null);
				}
			}
			break;
			case STATE_UNKNOWN:
			default:
				break;
		}
	}

	/**
	 * Only the first offer's token is used; with no offers or a null token the method returns
	 * without any dialog.
	 */
	void startPurchase(final ProductDetails product) {
		ErrorLogger.logEvent(106);

		if (product != null && product.getSubscriptionOfferDetails() != null &&
				product.getSubscriptionOfferDetails().size() > 0) {
			String offerToken = product.getSubscriptionOfferDetails().get(0).getOfferToken();

			if (offerToken != null) {
				billingManager.launchPurchaseFlow(product, offerToken, this, new BillingManager.ResultListener() {
					@Override
					public void onResult(boolean result, boolean alreadyOwned) {
						if (result) {
							// The product id, not a token, is stored; restorePurchase matches it
							// against the purchase list on the next resume.
							pendingPurchaseToken = product.getProductId();
						} else {
							// A failed flow opens the already-subscribed dialog when the manager
							// reports the item owned, otherwise the not-available dialog.
							if (alreadyOwned) {
								showAlreadySubscribedDialog();
							} else {
								showNotAvailableDialog();
							}
						}
					}
				});
			}
		}
	}

	void showThanksDialog() {
		Dialog dialog = DialogHelper.createMessageDialog(2,
				this,
				R.string.text_thanks,
				R.string.action_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reloading after the thanks lets the screen move to the
						// already-subscribed state once the billing manager reports the
						// subscription.
						loadProducts();
					}
				}
		);
		dialog.show();
	}

	void showNotAvailableDialog() {
		Dialog dialog = DialogHelper.createMessageDialog(5,
				this,
				R.string.text_billing_not_available_check_internet_login_and_try_again,
				R.string.action_ok,
				null
		);
		dialog.show();
	}

	void showAlreadySubscribedDialog() {
		Dialog dialog = DialogHelper.createMessageDialog(3,
				this,
				R.string.text_billing_you_already_subscribed,
				R.string.action_ok,
				null
		);
		dialog.show();
	}

	void restorePurchase() {
		if (pendingPurchaseToken != null) {

			billingManager.queryPurchases(new BillingManager.PurchasesListener() {
				@Override
				public void onPurchases(List<Purchase> purchases) {
					// The field is read when the answer arrives, so it reflects any change made
					// after the query was sent.
					final String purchaseToken = pendingPurchaseToken;

					if (purchaseToken != null && purchases != null) {
						Purchase purchase = BillingUtils.findPurchase(purchases, purchaseToken);

						// The pending id is cleared, and thanks shown, only when the matching
						// purchase is found and getPurchaseState() returns 1. Otherwise it stays pending for the
						// next resume.
						if (purchase != null && purchase.getPurchaseState() == 1) {
							pendingPurchaseToken = null;
							showThanksDialog();
						}
					}
				}
			});
		}
	}
}
