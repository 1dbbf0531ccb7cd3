/*
 * Shows a bottom-sheet screen that sells a monthly or yearly subscription through Google Play
 * Billing and turns the purchase result into stored preferences, snackbars and analytics events. A
 * remote-config flag, read once before super.onCreate(), picks one of two paths for the whole
 * activity lifetime. The legacy path reads product details straight from BillingClientLifecycle,
 * observes purchaseUpdateEvent itself and collects PurchaseProAiViewModel state by hand. The VM
 * path renders PlanPricing snapshots and events from a retained ViewModel and lets it prepare the
 * billing flow. On both paths the upgrade button disables inputs first; a failed launch, the
 * purchase result or an error dialog's dismissal re-enables them, and hiding the sheet finishes
 * the activity.
 */
package com.norvibex.lanvodex.billing

import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.ActivityUtils
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.Utils.UtilsTrace
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.billing.PurchaseProAiViewModel.BillingCycle
import com.norvibex.lanvodex.databinding.ActivityPurchaseProBinding
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * viewModel and _binding are lateinit and assigned only in onCreate after the business-user check,
 * so members that read them must not run before that point or after that early finish.
 */
class PurchaseProAiActivity : LanvodexActivity() {

    companion object {
        private val logger = RVLog("PurchaseProActivity")
        /**
         * Prepended to the info logs of both upgrade paths so the purchase gate decisions share
         * one searchable tag.
         */
        private const val LOG_PREFIX = "AV_PURCHASE"

        /**
         * Test-only seam: injects a custom PurchaseRepository into the
         * VM factory. Null in production. When non-null, a retained VM is
         * created via a factory using this repository. When null, the retained
         * VM is created via the default factory path.
         */
        @JvmStatic
        @VisibleForTesting
        var purchaseRepositoryForTest: PurchaseRepository? = null
    }


    // Cache the age verification result for the lifetime of this activity
    private var currentAgeVerificationResult: AgeVerificationManager.AgeVerificationResult? = null

    /**
     * Assigned once in onCreate. The legacy path calls the factory's create directly, so that
     * instance is not kept in the ViewModelStore and a recreated activity starts with fresh state;
     * the VM path goes through ViewModelProvider and gets the retained instance back.
     */
    internal lateinit var viewModel: PurchaseProAiViewModel

    /**
     * Returns the same lateinit property, so calling it before onCreate has assigned viewModel
     * throws Kotlin's uninitialized-property exception.
     */
    @VisibleForTesting
    internal fun viewModelForTest(): PurchaseProAiViewModel = viewModel
    /**
     * Inflated in onCreate; every rendering helper, snackbar and constraint update reaches its
     * views through this binding.
     */
    internal lateinit var _binding: ActivityPurchaseProBinding

    /**
     * Whether the ViewModel path is active (FirebaseRemoteConfig flag). When
     * true, state is rendered from the VM's [PurchaseProAiViewModel.UiState];
     * when false, the legacy manual collectors are used. Captured once in
     * onCreate() before super.onCreate() so the choice is stable for the
     * activity's lifetime.
     */
    private var vmPathEnabled: Boolean = false

    /**
     * Last [PlanPricing] rendered into the UI (VM path). renderPricing() is run
     * only when the VM produces a pricing that differs from this one.
     */
    private var renderedPricing: PlanPricing? = null

    /**
     * Looks the application singleton up again on each access instead of holding a reference.
     */
    private val lanvodexApp: LanvodexApplication
        get() = LanvodexApplication.getInstance()
    /**
     * The same shared instance is registered as a lifecycle observer in onCreate and supplies
     * productDetailMap, purchaseUpdateEvent, queryPurchases and launchBillingFlow to both paths.
     */
    private val billingClientLifecycle: BillingClientLifecycle
        get() = lanvodexApp.billingClientLifecycle

    /**
     * Finishing on STATE_HIDDEN ties every way of hiding the sheet (close button, tap on the root
     * container, swipe, closeBottomSheet after a successful purchase) to ending the activity.
     */
    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish()
                }
            }

            // Required by the abstract callback; slide progress is not used.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }

    /**
     * Resolved on every access rather than stored, so each selection update assigns a drawable
     * fetched at that moment.
     */
    private val bgInactive: Drawable?
        get() = ContextCompat.getDrawable(
            this,
            R.drawable.bg_button_round_outline_inactive
        )

    private val bgActive: Drawable?
        get() = ContextCompat.getDrawable(
            this,
            R.drawable.bg_button_round_outline
        )

    /**
     * Orange highlight for the header of the selected billing cycle.
     */
    @get:ColorInt
    private val textActive: Int
        get() = ContextCompat.getColor(this, R.color.lanvodex_orange)

    /**
     * Uses typedValue.data directly, so it relies on the theme attribute resolving to an inline
     * color value rather than a color resource.
     */
    @get:ColorInt
    private val textInactive: Int
        get() {
            val typedValue = TypedValue()
            theme.resolveAttribute(R.attr.wni_title_text_color, typedValue, true)
            return typedValue.data
        }

    /**
     * If the attribute points at a color resource (resourceId is not ID_NULL), it loads that
     * resource with the current theme; otherwise it falls back to the inline data.
     */
    private val defaultTextColor: Int
        get() {
            val typedValue = TypedValue()
            theme.resolveAttribute(R.attr.wni_learn_more_button_text_color, typedValue, true)
            return if (typedValue.resourceId != Resources.ID_NULL) {
                resources.getColor(typedValue.resourceId, theme)
            } else {
                typedValue.data
            }
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Capture the flag BEFORE super.onCreate() so the choice is stable
        // for the activity's lifetime.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled()
        // The flag has already been read above, so it is fixed before any base-class setup can
        // run.
        super.onCreate(savedInstanceState)

        // Defense-in-depth: Business users shouldn't see upgrade screen
        if (lanvodexApp.isBusinessUser()) {
            logger.info("Business user attempted to access upgrade screen - blocking")
            Toast.makeText(
                this,
                R.string.business_user_no_upgrade,
                Toast.LENGTH_LONG
            ).show()
            // finish() followed by return leaves _binding and viewModel unassigned; no setup,
            // billing observer or analytics below runs for business users.
            finish()
            return
        }

        // Resolves the whatsNewStyle theme attribute into lanvodexAttrValue and applies the style
        // it points to as the activity theme before the layout is inflated.
        theme.resolveAttribute(R.attr.whatsNewStyle, lanvodexAttrValue, true)
        ActivityUtils.setActivityTheme(this, lanvodexAttrValue.resourceId)
        // Giving the binding a lifecycle owner lets layout expressions observe lifecycle-aware
        // data; enableInputs on this binding is set by both state paths.
        _binding = ActivityPurchaseProBinding.inflate(layoutInflater).also {
            it.setLifecycleOwner(this)
        }
        setContentView(_binding.root)

        // Stretches the window to full screen so the sheet and the clickable rootContainer cover
        // the whole display.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addPaddingForSystemGestureInsetsBottom(_binding.bottomSheet)
        // Runs on every creation, including recreation, so the pre-purchase event is tracked again
        // after a rotation.
        handleIntent(intent = intent)
        // Only the first creation counts as a display; a restored instance has a non-null
        // savedInstanceState and skips the event.
        if (savedInstanceState == null) {
            trackEvent("LANVODEX_PURCHASE_PRO_DISPLAYED")
        }
        // Registered before any click listener is set, so the observer is in place before the
        // upgrade button can reach launchBillingFlow.
        lifecycle.addObserver(billingClientLifecycle)
        // Create the VM before any state collection so both paths can use it.
        // Legacy path keeps the plain (non-retained) factory creation;
        // VM path uses a retained VM via ViewModelProvider.
        viewModel = if (vmPathEnabled) {
            // observeBilling is called only on the retained VM; the legacy branch instead wires
            // setupBillingObserver further down.
            createRetainedViewModel().also { it.observeBilling() }
        } else {
            // Plain factory call: the instance is not retained, matching the legacy behaviour.
            defaultViewModelProviderFactory.create(PurchaseProAiViewModel::class.java)
        }
        setupBottomSheet(_binding)
        setupFeatures(_binding.featuresContainer)
        // The VM branch sets tile listeners and renders pricing from state emissions; the legacy
        // branch renders tile text once from whatever productDetailMap holds at this moment.
        if (vmPathEnabled) {
            bindViewModel()
        } else {
            setupBillingCycleSelection(_binding)
        }
        // One listener serves both paths; upgradeToPro checks vmPathEnabled and hands off to
        // upgradeToProVm on the VM path.
        _binding.upgradeBtn.setOnClickListener { upgradeToPro() }
        if (!vmPathEnabled) {
            // The collector runs only while the activity is at least STARTED and restarts on each
            // return to that state, so enableInputs and the selection visuals are reapplied after
            // the screen comes back.
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.state.collect { state ->
                        _binding.enableInputs = state.enableInputs
                        updateBillingCycleSelection(_binding, state.billingCycle)
                    }
                }
            }
            // Legacy only: purchase results come from the LiveData observer instead of ViewModel
            // events.
            setupBillingObserver()
        }
        // Both paths load existing purchases; the legacy upgrade reads state.purchases to decide
        // whether to replace an older subscription.
        viewModel.loadPurchases()
        // Each path seeds age verification its own way; the VM path also pushes the result into
        // the ViewModel.
        if (vmPathEnabled) {
            checkAgeVerificationStatusVm()
        } else {
            checkAgeVerificationStatus()
        }
    }

    /**
     * Observes billing purchase updates from [BillingClientLifecycle] and
     * reacts to the result (legacy path).
     */
    private fun setupBillingObserver() {
        // Observe the LiveData from the lifecycle observer
        billingClientLifecycle.purchaseUpdateEvent.observe(this) { event ->
            if (event == null) {
                // A null event is logged and ignored; inputs keep whatever enabled state they had.
                logger.error("PRO> purchaseUpdateEvent received null update")
                return@observe
            }

            // Any non-null event re-enables inputs before branching, balancing the
            // toggleInputs(false) done in upgradeToPro.
            val billingResult = event.billingResult
            val purchases = event.purchases
            // The dialog is dismissed now. We can allow the user to re-enable inputs.
            viewModel.toggleInputs(true)
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // An OK code with no purchases changes nothing beyond the input re-enable
                    // above.
                    if (purchases.isNullOrEmpty()) {
                        logger.warn("PRO> BillingResponseCode is OK but purchases list is null or empty.")
                        return@observe
                    }

                    // Accumulates across every purchase and product, so the sheet closes once
                    // after the loop if any matching product was PURCHASED or PENDING.
                    var hasSuccessfulPurchase = false
                    // Products outside these two cycle SKUs are skipped entirely: they are not
                    // validated, acknowledged or stored.
                    val validSkus = listOf(BillingCycle.Yearly.productSku, BillingCycle.Monthly.productSku)

                    // A purchase that lists several matching products is converted, validated and
                    // acknowledged once per matching product.
                    for (purchase in purchases) {
                        for (sku in purchase.products) {
                            if (sku in validSkus) {
                                // Convert to the app's Purchase object
                                val legacyPurchase = Purchase(
                                    sku, // item
                                    purchase.originalJson, // json
                                    purchase.orderId, // orderId
                                    purchase.orderId, // packageName
                                    sku, // sku - use the specific SKU
                                    purchase.purchaseTime, // purchaseTime
                                    purchase.purchaseState, // purchaseState
                                    purchase.developerPayload, // developerPayload
                                    purchase.purchaseToken, // purchaseToken
                                    purchase.signature  // signature
                                )

                                // Validate the purchase with the server
                                PurchaseRepository.validatePurchaseWithNetwork(legacyPurchase, false)

                                // The mapped flag only decides whether the sheet should close;
                                // preferences are written only on the PURCHASED branch.
                                val havePurchase = when (purchase.purchaseState) {
                                    com.android.billingclient.api.Purchase.PurchaseState.PURCHASED -> {
                                        // Writes the purchase to preferences, enables all features
                                        // and tells the user the purchase succeeded.
                                        updatePurchasePreferences(legacyPurchase)
                                        showInfoMessage(getString(R.string.purchase_successful))
                                        true
                                    }

                                    // PENDING counts as success for closing the sheet but neither
                                    // writes preferences nor enables features.
                                    com.android.billingclient.api.Purchase.PurchaseState.PENDING -> {
                                        // Show a message to the user that their purchase is in process
                                        showInfoMessage(getString(R.string.purchase_pending))
                                        true
                                    }
                                    else -> {
                                        // Any other state removes the three stored purchase keys
                                        // and does not count toward closing the sheet.
                                        clearStoredPurchase()
                                        false
                                    }
                                }

                                // Acknowledge the purchase regardless
                                PurchaseRepository.acknowledgePurchase(purchase, BillingUtil.dummyPurchaseListener)
                                // Acknowledgement is requested above on every branch; this flag
                                // only feeds the close decision.
                                if (havePurchase) {
                                    hasSuccessfulPurchase = true
                                }
                            }
                        }
                    }

                    if (hasSuccessfulPurchase) {
                        closeBottomSheet()
                    }
                }

                // A cancel shows an info snackbar only; unlike handlePurchaseResult, no failure
                // analytics event is sent here.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    // User cancelled the purchase flow
                    val userCancelledMsg = getString(R.string.purchase_cancelled_by_user)
                    showInfoMessage(userCancelledMsg)
                }

                else -> {
                    // Handle any other purchase errors
                    logger.error("PRO> Purchase failed with error code: ${billingResult.responseCode}")
                    // Goes through showToast, so besides the snackbar the message is also passed
                    // to Utils.handleException as an Exception.
                    showToast(getString(R.string.purchase_error, billingResult.debugMessage))
                }
            }
        }
    }

    /**
     * Builds the legacy monthly tile from the current productDetailMap and, as side effects, sets
     * the monthly header text and visibility, the yearly header constraints and the "Then"
     * subtext. It is called only from setupBillingCycleSelection, so later map changes do not
     * re-render it.
     */
    private fun monthlyPlanText(): SpannableString {
        val productDetailMap = billingClientLifecycle.productDetailMap.value
        val monthlyDetails = productDetailMap?.get(BillingCycle.Monthly.productSku)

        // Missing details are logged and shown as a snackbar; rendering continues with empty
        // prices and no intro offer.
        if (monthlyDetails == null) {
            val msg = "Product details not found for ${BillingCycle.Monthly.productSku}"
            logError(msg)
            logger.error("PRO> monthlyPlanText: $msg")
        }

        // The intro offer is the one whose offerId is "intro-offer", and the base plan is the one
        // with a null offerId.
        val monthlyIntroOffer = monthlyDetails?.getMonthlyIntroOffer()
        val monthlyBasePlan = monthlyDetails?.getMonthlyBasePlan()
        val discount = monthlyDetails?.getMonthlyIntroOfferDiscountPercentage()

        val headerText = _binding.monthlyHeaderText
        // With no computable discount the header becomes empty text; its visibility depends only
        // on whether an intro offer exists.
        headerText.text = discount?.let {
            getString(R.string.pro_ai_monthly_intro_pricing_with_percent, it)
        } ?: ""
        headerText.visibility = if (monthlyIntroOffer != null) View.VISIBLE else View.GONE
        // When the monthly header is hidden, the yearly header is re-anchored over the yearly card
        // instead of beside the monthly header.
        updateYearlyHeaderConstraints(useParentForBias = monthlyIntroOffer == null)

        val monthlyTier = getString(R.string.pro_ai_monthly_plan)

        // Get the base monthly price formatted text (for subtext)
        val monthlyBasePriceText = monthlyBasePlan?.pricingPhases?.pricingPhaseList?.first()?.formattedPrice ?: ""

        // Get the intro price if available, otherwise use base price for main display
        val introPriceText = monthlyIntroOffer?.pricingPhases?.pricingPhaseList?.first()?.formattedPrice
            ?: monthlyBasePriceText

        // Update the subtext to show the base monthly price (only when intro offer is present)
        val subtext = _binding.billingCycleMonthlySubtext
        // The subtext appears only with an intro offer; without one it is cleared to an empty
        // string.
        subtext.text = if (monthlyIntroOffer != null) {
            val thenText = "Then $monthlyBasePriceText/mo"
            SpannableString(thenText).apply {
                // "Then " is 5 characters, so the bold range starts right after it and spans
                // exactly the base price, e.g. [5, 10) for a 5-character price.
                setSpan(StyleSpan(Typeface.BOLD), 5, 5 + monthlyBasePriceText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        } else {
            ""
        }

        // Determine the subtitle based on whether there's a monthly intro offer
        val monthlySubtitle = if (monthlyIntroOffer != null) {
            // The intro phase's billingCycleCount fills the subtitle's count argument.
            val billingCycleCount = monthlyIntroOffer.pricingPhases.pricingPhaseList.first().billingCycleCount
            getString(R.string.pro_ai_subtitle_monthly_intro_offer, billingCycleCount)
        } else {
            getString(R.string.pro_ai_subtitle_monthly_base_plan)
        }

        // Three lines: tier, the price shown (intro price when present, else base price) and
        // subtitle; the span offsets below depend on this exact layout.
        val fullText = "$monthlyTier\n$introPriceText\n$monthlySubtitle"
        val spannableString = SpannableString(fullText)

        // spToPx truncates toward zero, so sizes follow the user's font scale rounded down to
        // whole pixels.
        val priceTextSize = spToPx(18f)
        val spanPrice = AbsoluteSizeSpan(priceTextSize)

        val boldTextStyle = StyleSpan(Typeface.BOLD)

        val smallTextSize = spToPx(10f)
        // Apply span for monthlyTier
        spannableString.setSpan(
            AbsoluteSizeSpan(smallTextSize),
            0,
            monthlyTier.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )


        // Apply span for introPriceText
        spannableString.setSpan(
            spanPrice,
            monthlyTier.length,
            monthlyTier.length + introPriceText.length + 1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Worked offsets: with a 7-character tier and a 5-character price, the size and bold spans
        // cover [7, 13), which is the first newline plus the price, and the subtitle span starts
        // at 13, the second newline.
        spannableString.setSpan(
            boldTextStyle,
            monthlyTier.length,
            monthlyTier.length + introPriceText.length + 1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Apply span for monthlySubtitle
        spannableString.setSpan(
            AbsoluteSizeSpan(smallTextSize),
            monthlyTier.length + introPriceText.length + 1,
            fullText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Returned text is assigned to the monthly tile by the caller; all other views were
        // already updated above.
        return spannableString
    }

    /**
     * VM-path monthly plan text sourced from the snapshot [PlanPricing].
     *
     * Shows the intro discount header, a "Then $X/mo" line with the bolded base
     * monthly price and the intro-months subtitle when an intro offer exists;
     * otherwise the base-plan subtitle with no "Then" line.
     */
    private fun monthlyPlanText(pricing: PlanPricing, detailsLoaded: Boolean): SpannableString {
        // The error fires only once product details have loaded, so the empty pricing shown before
        // loading does not log or show a snackbar.
        if (detailsLoaded && pricing.monthlyDetailsMissing) {
            val msg = "Product details not found for ${BillingCycle.Monthly.productSku}"
            logError(msg)
            logger.error("PRO> monthlyPlanText: $msg")
        }

        // One flag drives the header visibility, the yearly header anchoring, the subtext and the
        // subtitle choice together.
        val hasIntro = pricing.hasMonthlyIntroOffer

        val headerText = _binding.monthlyHeaderText
        // A null discount clears the header text, as on the legacy path.
        headerText.text = pricing.monthlyIntroDiscountPercent?.let {
            getString(R.string.pro_ai_monthly_intro_pricing_with_percent, it)
        } ?: ""
        headerText.visibility = if (hasIntro) View.VISIBLE else View.GONE
        // Same anchoring rule as the legacy builder: no intro offer means the yearly header sits
        // over the yearly card.
        updateYearlyHeaderConstraints(useParentForBias = !hasIntro)

        val monthlyTier = getString(R.string.pro_ai_monthly_plan)

        // Base monthly price (subtext line); main display price prefers intro.
        val monthlyBasePriceText = pricing.monthlyBasePrice

        val subtext = _binding.billingCycleMonthlySubtext
        // Same "Then" layout and bold offset of 5 as the legacy builder, now using the snapshot's
        // base price string.
        subtext.text = if (hasIntro) {
            SpannableString("Then $monthlyBasePriceText/mo").apply {
                setSpan(StyleSpan(Typeface.BOLD), 5, 5 + monthlyBasePriceText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        } else {
            ""
        }

        val monthlySubtitle = if (hasIntro) {
            // A missing intro month count is formatted as 0 rather than skipping the intro
            // subtitle.
            getString(R.string.pro_ai_subtitle_monthly_intro_offer, pricing.monthlyIntroMonthCount ?: 0)
        } else {
            getString(R.string.pro_ai_subtitle_monthly_base_plan)
        }

        // The main price prefers the intro price and falls back to the base price; spans come from
        // the shared planSpannable layout.
        return planSpannable(
            tier = monthlyTier,
            mainPriceText = pricing.monthlyIntroPrice ?: monthlyBasePriceText,
            subtitle = monthlySubtitle
        )
    }

    /**
     * Only changes sheet state; finishing happens in bottomSheetCallback when STATE_HIDDEN is
     * reached.
     */
    private fun closeBottomSheet() {
        val sheetBehavior = BottomSheetBehavior.from(_binding.bottomSheet)
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Tracks the success event with the SKU, turns on all features, then writes three purchase
     * keys synchronously.
     */
    private fun updatePurchasePreferences(purchase: Purchase) {
        val bundle = JSONObject().putOpt("sku", purchase.sku)
        trackEvent("/vpro_upgrade/successful", bundle)
        // Features are enabled even when preferences are unavailable and the writes below are
        // skipped.
        lanvodexApp.featureManager.setAllFeatures(true)
        lanvodexApp.preferences?.let {
            it.writeSync("purchaseType", purchase.itemType)
            it.writeSync("purchaseJson", purchase.originalJson)
            it.writeSync("purchaseSignature", purchase.signature)
        }
    }

    /**
     * Removes the same three keys that updatePurchasePreferences writes; with no preferences
     * object nothing happens, not even the log.
     */
    private fun clearStoredPurchase() {
        lanvodexApp.preferences?.let { pref ->
            logger.info("PROPURCHASE_ITEMTYPE empty")
            pref.remove("purchaseType")
            pref.remove("purchaseJson")
            pref.remove("purchaseSignature")
        }
    }

    /**
     * Builds the pre-purchase analytics payload from the launching intent's extras.
     */
    private fun handleIntent(intent: Intent?) {
        val bundle = JSONObject()
        // "from" is copied whenever present, even when it is an empty string.
        intent?.extras?.let { intentBundle ->
            intentBundle.getString("from")?.let { source ->
                bundle.put("from", source)
            }
        }
        // "feature" is copied only when it is non-empty.
        intent?.extras?.let { intentBundle ->
            val source = intentBundle.getString("feature")
            if (source != null && !TextUtils.isEmpty(source)) {
                bundle.put("feature", source)
            }
        }
        // Sent unconditionally, with an empty payload when the intent has no extras.
        lanvodexApp.trackMixPanelEvent("/vpro_upgrade/pre_purchase", bundle)
    }

    /**
     * Adds one TextView per string in pro_plus_ai_features, taking its icon from the parallel icon
     * array at the same index.
     */
    private fun setupFeatures(featuresContainer: ViewGroup) {
        val features = featuresContainer.resources.getStringArray(R.array.pro_plus_ai_features)
        // Load the feature icons from the resources
        val typedArray = featuresContainer.resources.obtainTypedArray(R.array.pro_plus_ai_features_icons)

        // Loop through features and wrap each bullet point in an AppCompatTextView
        for (i in features.indices) {
            val feature = features[i]
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,  // Use WRAP_CONTENT for width
                ViewGroup.LayoutParams.WRAP_CONTENT   // Use WRAP_CONTENT for height
            )

            val textView = AppCompatTextView(featuresContainer.context)
            // Any exception while loading an icon is logged, and the row is still added without an
            // icon.
            try {
                // Safe icon loading
                val icon = typedArray.getDrawable(i)
                // setCompoundDrawablesRelative uses the drawable's existing bounds, so they are
                // set to the intrinsic size first or the icon would not draw.
                icon?.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                textView.setCompoundDrawablesRelative(icon, null, null, null)
            } catch (e: Exception) {
                logger.error("Error setting icon for feature: $feature")
            }
            textView.text = feature
            // Gap between the icon and the text.
            textView.compoundDrawablePadding = featuresContainer.resources.getDimensionPixelSize(R.dimen.padding_medium)

            // Apply layout parameters
            textView.layoutParams = layoutParams

            // Set margin bottom explicitly
            val cardLayoutParams = textView.layoutParams as LinearLayout.LayoutParams
            // Adds vertical spacing between feature rows.
            cardLayoutParams.bottomMargin =
                featuresContainer.resources.getDimensionPixelSize(R.dimen.margin_medium)

            // Reassigning the params applies the margin change to the view.
            textView.layoutParams = cardLayoutParams

            // Add the TextView to the container
            featuresContainer.addView(textView)
        }
        // Recycle the TypedArray
        typedArray.recycle()
    }

    /**
     * Legacy purchase flow: checks the age gate, disables inputs, resolves product details and an
     * offer token for the selected cycle, optionally adds subscription replacement, then launches
     * the Play billing UI.
     */
    private fun upgradeToPro() {
        if (vmPathEnabled) {
            upgradeToProVm()
            return
        }

        // Use the cached result, falling back to the one loaded for this activity
        val ageVerificationResult = AgeVerificationManager.getCachedResult() ?: run {
            currentAgeVerificationResult
        }

        // Check if user can make purchases
        if (!AgeVerificationRestrictionHelper.canAccessFeature(ageVerificationResult, "purchase")) {
            // The gate uses the manager's cache first, then this activity's stored result; either
            // can be null if verification has not completed, and canAccessFeature decides how null
            // is treated.
            logger.info("${LOG_PREFIX} upgradeToPro: User is restricted from making purchases, showing dialog")
            AgeVerificationRestrictionHelper.showPurchaseRestrictionDialog(
                this,
                ageVerificationResult,
                selectedPlanForAnalytics()
            ) {
                // Re-enable inputs when dialog is dismissed
                viewModel.toggleInputs(true)
            }
            return
        }

        // From here inputs are disabled; every early return below goes through
        // showAndLogPurchaseError, whose dialog dismiss re-enables them.
        logger.info("${LOG_PREFIX} upgradeToPro: User can make purchases, proceeding with purchase flow")

        // Disable inputs to prevent multiple purchase attempts.
        // This will be re-enabled in the purchaseUpdateEvent observer or if we bail out early.
        viewModel.toggleInputs(false)

        // One state snapshot supplies both the selected cycle and any existing purchases.
        val state = viewModel.state.value
        val productDetailMap = billingClientLifecycle.productDetailMap.value
        // A null map means product details never arrived.
        if (productDetailMap == null) {
            showAndLogPurchaseError("Product details not found")
            return
        }
        val selectedCycle = state.billingCycle
        val details = productDetailMap[selectedCycle.productSku]

        // The selected cycle's SKU is missing from the map.
        if (details == null) {
            showAndLogPurchaseError("Product details null for SKU", selectedCycle.productSku)
            return
        }

        // Log all product details found
        for ((key, value) in productDetailMap) {
            // Diagnostic listing of every loaded product with its type and offer count.
            logger.info("SA PURCHASE> productDetailMap Product: $key, type=${value.productType}, offers=${value.subscriptionOfferDetails?.size ?: 0}")
        }

        // Uses the first entry in subscriptionOfferDetails, not the intro offer or base plan that
        // the tile text looks up by offerId.
        val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken
        if (offerToken == null) {
            showAndLogPurchaseError("Offer token not found", selectedCycle.productSku)
            return
        }

        // Create SubscriptionUpdateParams if replacing an existing subscription
        val subscriptionUpdateParams = state.purchases?.let { purchases ->
            buildSubscriptionUpdateParams(purchases, selectedCycle)
        }

        // Build the correct ProductDetailsParams
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(offerToken)
            .build()

        // Build BillingFlowParams
        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            .apply {
                // Replacement parameters are attached only when an older subscription for the same
                // cycle was found.
                subscriptionUpdateParams?.let { setSubscriptionUpdateParams(it) }
            }
            .setProductDetailsParamsList(listOf(productDetailsParams))

        // Single-product flow: the list holds only the selected cycle's product and offer token.
        val billingFlowParams = billingFlowParamsBuilder.build()

        // Launch the billing flow
        val result = billingClientLifecycle.launchBillingFlow(this, billingFlowParams)
        // OK only means the Play UI was shown; the actual outcome arrives later through
        // purchaseUpdateEvent.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            // Reports the launch failure to the user and analytics before inputs are re-enabled.
            handlePurchaseResult(result)
            // Re-enable inputs if flow could not be launched
            viewModel.toggleInputs(true)
        }
    }

    /**
     * Build SubscriptionUpdateParams when the user already owns the older
     * subscription of the same billing cycle.
     */
    private fun buildSubscriptionUpdateParams(
        purchases: List<com.android.billingclient.api.Purchase>,
        desiredSkuType: BillingCycle
    ): BillingFlowParams.SubscriptionUpdateParams? {
        // Match old tier by productId
        val oldProductId = when (desiredSkuType) {
            // Each cycle maps to one fixed older product id; only an owned purchase of that id for
            // the selected cycle triggers replacement.
            BillingCycle.Monthly -> "com.lanvodex.monthly.399"
            BillingCycle.Yearly -> "com.lanvodex.yearly.2999"
        }
        // The first purchase that lists the old product id is used; with none, the result is null
        // and a plain purchase is made.
        val oldPurchase = purchases.find { purchase ->
            purchase.products.contains(oldProductId)
        }

        // The old token is replaced with CHARGE_PRORATED_PRICE replacement mode.
        return oldPurchase?.let {
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(it.purchaseToken)
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE)
                .build()
        }
    }

    /**
     * Maps a BillingResult to a user message and an analytics event; every non-OK branch tracks
     * /vpro_upgrade/failed with a reason code.
     */
    private fun handlePurchaseResult(result: BillingResult) {
        logger.info("PRO> handlePurchaseResult: ${result.responseCode} ${result.debugMessage}")
        logger.info("SA PURCHASE> Billing result: ${result.responseCode}, message: ${result.debugMessage}")

        val bundle = JSONObject()

        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                logger.info("SA PURCHASE> Purchase successful.")
                // OK refreshes purchases and tracks success without a message to the user.
                billingClientLifecycle.queryPurchases()
                trackEvent("/vpro_upgrade/successful", bundle)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val message = getString(R.string.purchase_cancelled_by_user)
                showToast(message)
                bundle.put("reason", "USER_CANCELLED")
                trackEvent("/vpro_upgrade/failed", bundle)
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                val message = getString(R.string.item_not_available)
                showToast(message)
                logger.info("SA PURCHASE> Item unavailable")
                bundle.put("reason", "ITEM_OR_SUBS_UNAVAILABLE")
                trackEvent("/vpro_upgrade/failed", bundle)
            }
            // For an already-owned item, purchases are re-queried so state catches up; a failure
            // there is logged and reported, not rethrown.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                try {
                    billingClientLifecycle.queryPurchases()
                } catch (e: Exception) {
                    logger.error(UtilsTrace.printStackTrace(e))
                    ErrorReporter.report(e)
                }
                val message = getString(R.string.already_upgraded)
                showToast(message)
                logger.info("SA PURCHASE> Already Upgraded")
                bundle.put("reason", "ITEM_ALREADY_OWNED")
                trackEvent("/vpro_upgrade/failed", bundle)
            }
            BillingClient.BillingResponseCode.ERROR -> {
                val message = getString(R.string.purchase_error, "")
                showToast(message)
                logger.error("SA PURCHASE> Unknown Purchase Error")
                bundle.put("reason", "UNKNOWN_ERROR")
                trackEvent("/vpro_upgrade/failed", bundle)
            }
            else -> {
                // Unlisted codes also carry the raw response code and debug message in the event
                // payload.
                val message = getString(R.string.purchase_error, result.debugMessage)
                showToast(message)
                logger.error("SA PURCHASE> Some other purchase error")
                bundle.put("reason", "SOME_OTHER_SHIT")
                bundle.put("response", result.responseCode)
                bundle.put("message", result.debugMessage)
                trackEvent("/vpro_upgrade/failed", bundle)
            }
        }
    }

    /**
     * Shows a Snackbar, not a Toast, and every call also reports the message as an Exception
     * through Utils.handleException.
     */
    private fun showToast(message: String) {
        Snackbar.make(_binding.rootContainer, message, Snackbar.LENGTH_SHORT).show()
        Utils.handleException(logger, Exception(message))
    }

    /**
     * Snackbar only, with no exception reporting.
     */
    private fun showInfoMessage(message: String) {
        Snackbar.make(_binding.rootContainer, message, Snackbar.LENGTH_SHORT).show()
    }


    /**
     * Logs the message and also shows the same raw text to the user.
     */
    private fun logError(message: String) {
        logger.error(message)
        Snackbar.make(_binding.rootContainer, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Reports an IllegalStateException naming the message and SKU ("N/A" when null), then shows a
     * generic error dialog. Its dismiss listener is what re-enables inputs after early bail-outs
     * on both upgrade paths.
     */
    private fun showAndLogPurchaseError(message: String, sku: String? = null) {
        val exception = IllegalStateException("Purchase Error: $message - SKU: ${sku ?: "N/A"}")
        Utils.handleException(logger, exception)

        val context = this // Activity
        AlertDialog.Builder(context, R.style.Widget_Lanvodex_Dialog)
            .setMessage(getString(R.string.purchase_error, "").trim())
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener {
                viewModel.toggleInputs(true)
            }
            .show()
    }

    /**
     * Converts with the display's sp scaling and truncates, e.g. 18sp at a scale of 2.625 gives
     * 47.25, which becomes 47px.
     */
    private fun spToPx(sp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics).toInt()

    /**
     * Builds the legacy yearly tile text from the current productDetailMap and sets the yearly
     * header text as a side effect.
     */
    private fun yearlyPlanText(): SpannableString {
        val productDetailMap = billingClientLifecycle.productDetailMap.value
        val yearlyDetails: ProductDetails? = productDetailMap?.get(BillingCycle.Yearly.productSku)

        if (yearlyDetails == null) {
            val msg = "Product details not found for ${BillingCycle.Yearly.productSku}"
            logError(msg)
            logger.error("PRO> yearlyPlanText: $msg")
            // Continue with fallback logic below
        }

        // The base plan is the offer with a null offerId; its first phase's formatted price is
        // preferred for display.
        val yearlyBasePlan = yearlyDetails?.getYearlyBasePlan()
        val yearlyPricingDataText = yearlyBasePlan?.pricingPhases?.pricingPhaseList
            ?.firstOrNull()?.formattedPrice
        // Fallback price string built from the cycle's cost when Play details are unavailable.
        val yearlyBasePrice = BillingCycle.Yearly.cost.toString()

        // The discount needs both products in the map; otherwise it is null and the plain header
        // is used.
        val discountPercentage = productDetailMap?.getYearlyDiscountPercentage()

        val headerText = _binding.yearlyHeaderText
        headerText.text = if (discountPercentage != null) {
            getString(R.string.pro_ai_yearly_pricing_header_with_percent, discountPercentage)
        } else {
            getString(R.string.pro_ai_yearly_pricing_header)
        }

        val yearlyTier = getString(R.string.pro_ai_yearly_plan)
        // The literal "$" is prefixed only on the fallback; the Play-formatted price already
        // carries its currency.
        val yearlyPriceText = yearlyPricingDataText ?: "$${yearlyBasePrice}"
        val yearlySubtitle = getString(R.string.pro_ai_subtitle_yearly)

        // Same three-line layout as the monthly tile, so the span offsets follow the same
        // arithmetic.
        val fullText = "$yearlyTier\n$yearlyPriceText\n$yearlySubtitle"
        val spannableString = SpannableString(fullText)

        val priceTextSize = spToPx(18f)
        val spanPrice = AbsoluteSizeSpan(priceTextSize)

        val boldTextStyle = StyleSpan(Typeface.BOLD)

        val smallTextSize = spToPx(10f)

        // Apply span for yearlyTier
        spannableString.setSpan(
            AbsoluteSizeSpan(smallTextSize),
            0,
            yearlyTier.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Apply span for yearlyPriceText
        spannableString.setSpan(
            spanPrice,
            yearlyTier.length,
            yearlyTier.length + yearlyPriceText.length + 1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Bold covers the same [tier length, tier length + price length + 1) range as the size
        // span, including the first newline.
        spannableString.setSpan(
            boldTextStyle,
            yearlyTier.length,
            yearlyTier.length + yearlyPriceText.length + 1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Apply span for yearlySubtitle
        spannableString.setSpan(
            AbsoluteSizeSpan(smallTextSize),
            yearlyTier.length + yearlyPriceText.length + 1,
            fullText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Returned to setupBillingCycleSelection, which assigns it to the yearly tile.
        return spannableString
    }

    /**
     * Looks up the intro offer by its fixed offerId; null when the product has no offers or none
     * match.
     */
    private fun ProductDetails.getMonthlyIntroOffer(): ProductDetails.SubscriptionOfferDetails? =
        subscriptionOfferDetails?.find { it.offerId == "intro-offer" }

    /**
     * The base plan is the offer without an offerId.
     */
    private fun ProductDetails.getMonthlyBasePlan(): ProductDetails.SubscriptionOfferDetails? =
        subscriptionOfferDetails?.find { it.offerId == null }

    /**
     * Same lookup as the monthly base plan, kept separate per cycle.
     */
    private fun ProductDetails.getYearlyBasePlan(): ProductDetails.SubscriptionOfferDetails? =
        subscriptionOfferDetails?.find { it.offerId == null }

    /**
     * First pricing phase, or null when the phase list is empty.
     */
    private fun ProductDetails.SubscriptionOfferDetails.getFirstPrice(): ProductDetails.PricingPhase? =
        pricingPhases.pricingPhaseList.firstOrNull()

    /**
     * Compares the yearly base price with twelve monthly base payments and returns the
     * whole-percent saving.
     */
    private fun Map<String, ProductDetails>.getYearlyDiscountPercentage(): Int? {
        val monthlyPrice = this[BillingCycle.Monthly.productSku]
            ?.getMonthlyBasePlan()
            ?.getFirstPrice()
            ?.priceAmountMicros

        val yearlyPrice = this[BillingCycle.Yearly.productSku]
            ?.getYearlyBasePlan()
            ?.getFirstPrice()
            ?.priceAmountMicros

        // Example: monthly 10,000,000 micros and yearly 90,000,000 micros give 9 × 8.333 = 75, so
        // 100 − 75 = 25 percent; any missing or non-positive price gives null.
        return if (yearlyPrice != null && yearlyPrice > 0 && monthlyPrice != null && monthlyPrice > 0) {
            // Yearly price compared against twelve monthly payments
            (100 - yearlyPrice.toDouble() / monthlyPrice * (100.0 / 12)).toInt()
        } else null
    }

    /**
     * Compares the intro offer's first pricing phase with its last phase, treating the last as the
     * regular price.
     */
    private fun ProductDetails.getMonthlyIntroOfferDiscountPercentage(): Int? {
        val pricingPhases = getMonthlyIntroOffer()?.pricingPhases?.pricingPhaseList
        val introPrice = pricingPhases?.first()?.priceAmountMicros
        val regularPrice = pricingPhases?.last()?.priceAmountMicros

        // Example: intro 990,000 and regular 4,990,000 micros give 19.84 percent of the price, so
        // 100 − 19.84 = 80.16, truncated to 80.
        return if (introPrice != null && introPrice > 0 && regularPrice != null && regularPrice > 0) {
            (100 - (introPrice.toDouble() / regularPrice) * 100).toInt()

        } else null
    }

    /**
     * Legacy tiles are rendered once here; clicks only change the cycle in the ViewModel, and the
     * state collector repaints the selection.
     */
    private fun setupBillingCycleSelection(binding: ActivityPurchaseProBinding) {
        binding.billingCycleMonthly.text = monthlyPlanText()
        binding.billingCycleYearly.text = yearlyPlanText()

        binding.billingCycleMonthly.setOnClickListener {
            viewModel.setBillingCycle(BillingCycle.Monthly)
        }

        binding.billingCycleYearly.setOnClickListener {
            viewModel.setBillingCycle(BillingCycle.Yearly)
        }
    }

    /**
     * skipCollapsed plus isHideable lets a downward swipe go straight from expanded to hidden,
     * which finishes the activity through the callback.
     */
    private fun setupBottomSheet(binding: ActivityPurchaseProBinding) {
        val sheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)
        sheetBehavior.skipCollapsed = true
        sheetBehavior.isHideable = true
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheetBehavior.addBottomSheetCallback(bottomSheetCallback)

        val closeAction = { sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN }
        binding.closeBtn.setOnClickListener { closeAction() }
        // A tap on rootContainer hides the sheet the same way as the close button.
        binding.rootContainer.setOnClickListener { closeAction() }
    }

    /**
     * Updates UI based on the selected billing cycle
     * @param binding The view binding for the activity
     * @param selectedCycle The currently selected billing cycle
     */
    internal fun updateBillingCycleSelection(
        binding: ActivityPurchaseProBinding,
        selectedCycle: BillingCycle
    ) {
        // Update selection indicators
        when (selectedCycle) {
            // Each branch sets all five properties, so any sequence of cycle changes ends with
            // consistent visuals.
            BillingCycle.Monthly -> {
                binding.billingCycleMonthly.background = bgActive
                binding.billingCycleYearly.background = bgInactive

                binding.monthlyHeaderText.setTextColor(textActive)
                binding.yearlyHeaderText.setTextColor(textInactive)

                // The upgrade button label follows the selected cycle.
                binding.upgradeBtn.text = getString(R.string.upgrade_btn_pro_ai_monthly)
            }

            BillingCycle.Yearly -> {
                binding.billingCycleMonthly.background = bgInactive
                binding.billingCycleYearly.background = bgActive

                binding.monthlyHeaderText.setTextColor(textInactive)
                binding.yearlyHeaderText.setTextColor(textActive)

                binding.upgradeBtn.text = getString(R.string.upgrade_btn_pro_ai_yearly)
            }
        }
    }

    /**
     * Thin wrapper that defaults to an empty payload.
     */
    private fun trackEvent(baseEventName: String, params: JSONObject = JSONObject()) {
        lanvodexApp.trackMixPanelEvent(baseEventName, params)
    }

    /**
     * Updates the yearly header text constraints dynamically based on whether monthly intro pricing exists.
     *
     * @param useParentForBias If true, positions the yearly header directly over the yearly card (no intro pricing).
     *                         If false, spans it from the parent start to the monthly header (intro pricing exists).
     */
    private fun updateYearlyHeaderConstraints(useParentForBias: Boolean) {
        // post defers the change to a later UI-thread message, after the current rendering and
        // layout setup has finished.
        _binding.yearlyHeaderText.post {
            // If the header's parent is not a ConstraintLayout, nothing changes.
            val constraintLayout = _binding.yearlyHeaderText.parent as? ConstraintLayout ?: return@post

            val constraintSet = ConstraintSet()
            // Cloning copies the current constraints so only the two connections below are
            // replaced.
            constraintSet.clone(constraintLayout)

            if (useParentForBias) {
                // Position directly over Yearly card - when no intro pricing
                constraintSet.connect(
                    R.id.yearly_header_text,
                    ConstraintSet.START,
                    R.id.billing_cycle_yearly,
                    ConstraintSet.START
                )
                // Start and end both pinned to the yearly card center the header over it.
                constraintSet.connect(
                    R.id.yearly_header_text,
                    ConstraintSet.END,
                    R.id.billing_cycle_yearly,
                    ConstraintSet.END
                )
            } else {
                // Span from the parent start to the Monthly header - when intro pricing exists
                constraintSet.connect(
                    R.id.yearly_header_text,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START
                )
                // Ends the yearly header at the monthly header's start so the two headers sit side
                // by side.
                constraintSet.connect(
                    R.id.yearly_header_text,
                    ConstraintSet.END,
                    R.id.monthly_header_text,
                    ConstraintSet.START
                )
            }

            // Applies the modified set back to the same layout.
            constraintSet.applyTo(constraintLayout)
        }
    }

    // ── VM path ──────────────────────────────────────────────────────────────
    // Used ONLY when vmPathEnabled.

    /**
     * Creates the PurchaseProAiViewModel via the AndroidX ViewModelProvider so
     * it is retained across activity recreation (e.g. screen rotation).
     */
    private fun createRetainedViewModel(): PurchaseProAiViewModel {
        // With the test seam unset, the default provider builds or returns the retained VM; with
        // it set, a factory injects that repository.
        val repository = purchaseRepositoryForTest
        return if (repository == null) {
            ViewModelProvider(this).get(PurchaseProAiViewModel::class.java)
        } else {
            // The factory ignores modelClass and always builds a PurchaseProAiViewModel, hence the
            // unchecked cast.
            ViewModelProvider(this, object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PurchaseProAiViewModel(repository) as T
            }).get(PurchaseProAiViewModel::class.java)
        }
    }

    /**
     * Sets the billing-cycle click handlers and renders the ViewModel's state
     * and events through [VmStateBinder].
     */
    private fun bindViewModel() {
        // Clicks only update the ViewModel; the repaint comes from the state binding below.
        _binding.billingCycleMonthly.setOnClickListener {
            viewModel.setBillingCycle(BillingCycle.Monthly)
        }
        _binding.billingCycleYearly.setOnClickListener {
            viewModel.setBillingCycle(BillingCycle.Yearly)
        }

        // Every state emission updates enableInputs and the selection visuals; pricing is
        // re-rendered only when the snapshot changes.
        VmStateBinder.bind(this, viewModel.state) { state ->
            _binding.enableInputs = state.enableInputs

            // Apply pricing only when it changes
            if (state.pricing != renderedPricing) {
                // Stored before rendering so the comparison uses PlanPricing equality and skips
                // identical snapshots.
                renderedPricing = state.pricing
                // detailsLoaded separates "details not fetched yet" from "fetched but missing a
                // product", so errors show only in the second case.
                renderPricing(_binding, state.pricing, detailsLoaded = state.productDetails != null)
            }

            // Selected-row visuals
            updateBillingCycleSelection(_binding, state.billingCycle)
        }

        // One-off events such as messages, failures and sheet closing are routed to handleEvent.
        VmStateBinder.bind(this, viewModel.events) { event ->
            handleEvent(event)
        }
    }

    /**
     * Exhaustive over the event types; PurchaseFailed goes through showToast, so it is also
     * reported as an exception.
     */
    internal fun handleEvent(event: PurchaseProAiViewModel.Event) {
        when (event) {
            is PurchaseProAiViewModel.Event.Info -> showInfoMessage(getString(event.messageRes))
            is PurchaseProAiViewModel.Event.PurchaseFailed ->
                showToast(getString(R.string.purchase_error, event.debugMessage))
            // Closing the sheet finishes the activity through bottomSheetCallback.
            PurchaseProAiViewModel.Event.CloseSheet -> closeBottomSheet()
        }
    }

    /**
     * VM-path pricing renderer: applies the snapshot [PlanPricing] to the two
     * tile TextViews. detailsLoaded gates the "Product details not found"
     * error log.
     */
    private fun renderPricing(
        binding: ActivityPurchaseProBinding,
        pricing: PlanPricing,
        detailsLoaded: Boolean
    ) {
        // Both tiles are rebuilt together from one snapshot; the monthly builder also updates the
        // header visibility and the yearly header anchoring.
        binding.billingCycleMonthly.text = monthlyPlanText(pricing, detailsLoaded)
        binding.billingCycleYearly.text = yearlyPlanText(pricing, detailsLoaded)
    }

    /**
     * VM-path yearly tile: header, price and subtitle come from the snapshot instead of the live
     * product map.
     */
    private fun yearlyPlanText(pricing: PlanPricing, detailsLoaded: Boolean): SpannableString {
        val cycle = BillingCycle.Yearly
        // As on the monthly tile, the missing-product error is gated on details having loaded.
        if (detailsLoaded && pricing.yearlyDetailsMissing) {
            val msg = "Product details not found for ${cycle.productSku}"
            logError(msg)
            logger.error("PRO> yearlyPlanText: $msg")
        }

        // Falls back to the plain header when no yearly discount was computed.
        _binding.yearlyHeaderText.text = pricing.yearlyDiscountPercent?.let {
            getString(R.string.pro_ai_yearly_pricing_header_with_percent, it)
        } ?: getString(R.string.pro_ai_yearly_pricing_header)

        val yearlyTier = getString(R.string.pro_ai_yearly_plan)
        // Fallback "$" plus the cycle cost when no Play-formatted price exists.
        val yearlyPriceText = pricing.yearlyPrice ?: "$${cycle.cost}"
        val yearlySubtitle = getString(R.string.pro_ai_subtitle_yearly)
        return planSpannable(yearlyTier, yearlyPriceText, yearlySubtitle)
    }

    /**
     * Shared tile text layout/spans (same as the legacy plan-text
     * functions): small tier line + bolded big price line + small subtitle line.
     */
    private fun planSpannable(tier: String, mainPriceText: String, subtitle: String): SpannableString {
        // Example with tier "Pro" (3), price "$9" (2): text "Pro\n$9\nsub"; the price size and
        // bold spans cover [3, 6), and the subtitle span covers [6, 10).
        val fullText = "$tier\n$mainPriceText\n$subtitle"
        val spannableString = SpannableString(fullText)
        val spanPrice = AbsoluteSizeSpan(spToPx(18f))
        val boldTextStyle = StyleSpan(Typeface.BOLD)
        val smallTextSize = spToPx(10f)

        // The tier line gets the small size only, with no bold.
        spannableString.setSpan(AbsoluteSizeSpan(smallTextSize), 0, tier.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            spanPrice, tier.length, tier.length + mainPriceText.length + 1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            boldTextStyle, tier.length, tier.length + mainPriceText.length + 1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The subtitle span starts at the second newline and runs to the end.
        spannableString.setSpan(
            AbsoluteSizeSpan(smallTextSize), tier.length + mainPriceText.length + 1,
            fullText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     * VM-path age-verification seed: pick up a prior result from the
     * ViewModel state or its cache when available; otherwise load it via
     * [AgeVerificationHelper] and push it into the VM. Gated on login
     * credentials so the API call is skipped for unauthenticated users.
     */
    private fun checkAgeVerificationStatusVm() {
        // A result already in ViewModel state (for example after recreation with the retained VM)
        // is reused without any credential check or network call.
        val uiAgeVerification = viewModel.state.value.ageVerification
        if (uiAgeVerification != null) {
            currentAgeVerificationResult = uiAgeVerification
            return
        }

        // Without login credentials nothing is loaded, leaving the ViewModel's canPurchase to
        // decide with no result.
        if (!viewModel.hasLoginCredentials()) return

        // The ViewModel's cached result is applied before falling back to a network check.
        val cachedResult = viewModel.cachedAgeVerification()
        if (cachedResult != null) {
            applyAgeVerification(cachedResult)
            return
        }

        // The callback runs later; until it does, both the field and ViewModel state keep their
        // previous values.
        AgeVerificationHelper.checkAgeVerification(this) { result ->
            applyAgeVerification(result)
        }
    }

    /**
     * Keeps the activity field and the ViewModel state in step.
     */
    private fun applyAgeVerification(result: AgeVerificationManager.AgeVerificationResult) {
        currentAgeVerificationResult = result
        viewModel.setAgeVerification(result)
    }

    /**
     * Any exception while reading the selected SKU gives null, so analytics for the restriction
     * dialog never stops the dialog from showing.
     */
    private fun selectedPlanForAnalytics(): String? =
        try {
            viewModel.state.value.billingCycle.productSku
        } catch (e: Exception) {
            null
        }

    /**
     * VM-path purchase flow. Mirrors the legacy upgradeToPro() control flow,
     * with the purchase gate and the billing-flow preparation taken from the
     * ViewModel (viewModel.canPurchase() / viewModel.prepareBillingFlow()).
     */
    private fun upgradeToProVm() {
        // The ViewModel decides the gate; the dialog gets the cached result first, then the one in
        // state.
        if (!viewModel.canPurchase()) {
            logger.info("${LOG_PREFIX} upgradeToPro: User is restricted from making purchases, showing dialog")
            val ageVerificationResult = viewModel.cachedAgeVerification() ?: viewModel.state.value.ageVerification
            AgeVerificationRestrictionHelper.showPurchaseRestrictionDialog(
                this,
                ageVerificationResult,
                selectedPlanForAnalytics()
            ) {
                // Re-enable inputs when dialog is dismissed
                viewModel.toggleInputs(true)
            }
            return
        }

        // As on the legacy path, inputs are disabled before preparation, and both Unavailable and
        // launch failure lead back to enabled inputs.
        logger.info("${LOG_PREFIX} upgradeToPro: User can make purchases, proceeding with purchase flow")

        // Disable inputs to prevent multiple purchase attempts.
        // This will be re-enabled in the purchaseUpdateEvent observer or if we bail out early.
        viewModel.toggleInputs(false)

        // Preparation returns either a reason and SKU for the error dialog, or the product
        // details, offer token and optional old purchase token.
        when (val prep = viewModel.prepareBillingFlow()) {
            is PurchaseProAiViewModel.BillingFlowPrep.Unavailable ->
                showAndLogPurchaseError(prep.reason, prep.sku)

            is PurchaseProAiViewModel.BillingFlowPrep.Ready -> {
                // Create SubscriptionUpdateParams if replacing an existing subscription
                val subscriptionUpdateParams = prep.oldPurchaseToken?.let { oldToken ->
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldToken)
                        .setSubscriptionReplacementMode(
                            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE
                        )
                        .build()
                }

                // Build the correct ProductDetailsParams
                val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(prep.productDetails)
                    .setOfferToken(prep.offerToken)
                    .build()

                // Build BillingFlowParams
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .apply {
                        // Replacement is attached only when the ViewModel found an old purchase
                        // token.
                        subscriptionUpdateParams?.let { setSubscriptionUpdateParams(it) }
                    }
                    .setProductDetailsParamsList(listOf(productDetailsParams))
                    .build()

                // Launch the billing flow
                val result = billingClientLifecycle.launchBillingFlow(this, billingFlowParams)
                // A non-OK launch is reported like on the legacy path and inputs are re-enabled;
                // an OK result waits for the billing observer.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    handlePurchaseResult(result)
                    // Re-enable inputs if flow could not be launched
                    viewModel.toggleInputs(true)
                }
            }
        }
    }

    /**
     * Legacy-path age-verification pre-check: prefers the cached result before
     * making a network call, and skips the call entirely for users without
     * stored login credentials.
     */
    private fun checkAgeVerificationStatus() {
        // Skip if user is not logged in / has no registered credentials
        if (!SessionManager.getInstance().hasLoginCredentials()) {
            // With no stored credentials, currentAgeVerificationResult stays null, and
            // upgradeToPro relies only on the manager's cache.
            return
        }

        // Try to get cached result first
        val cachedResult = AgeVerificationManager.getCachedResult()
        // A cached result is stored without a network call.
        if (cachedResult != null) {
            // Only the activity field is set here; upgradeToPro still reads
            // AgeVerificationManager.getCachedResult() first.
            currentAgeVerificationResult = cachedResult
            return
        }

        // If no cache, check with callback
        AgeVerificationHelper.checkAgeVerification(this) { result ->
            currentAgeVerificationResult = result
        }
    }

}
