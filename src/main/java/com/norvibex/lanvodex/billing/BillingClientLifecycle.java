/*
 * Wraps the Play Billing client in a single process-wide object that connects when an observed
 * lifecycle is created and disconnects when it is destroyed. A successful setup callback starts
 * three steps in order: a background recheck of the purchase saved in preferences, a
 * product-details query for the fixed SKU list, and a subscription-purchases query. The answers to
 * these async calls come back to this same object through the listener interfaces it implements.
 * Product details are published as LiveData keyed by product id and also kept as two formatted
 * price strings that the billing dialog reads. Purchase results go to a one-shot event or to a
 * purchases LiveData, whichever has active observers, and reconnection is handed to BillingUtil.
 */
package com.norvibex.lanvodex.billing;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UtilsTrace;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for every async billing call, so each response lands in one of the
 * callback methods below rather than in separate callback objects.
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener, BillingClientStateListener,
        PurchasesResponseListener, DefaultLifecycleObserver, ProductDetailsResponseListener {

    private static final RVLog logger = new RVLog("BillingClientLifecycle");

    // For Singleton instantiation
    private static volatile BillingClientLifecycle INSTANCE = null;
    /**
     * Default value passed when reading the stored "purchaseJson" preference in validatePurchase.
     */
    public static final String DUMMY_PURCH_JSON = "{\"purchase\":\"purchase\"}";

    /**
     * Limit that onBillingSetupFinished compares connectionTries against before incrementing it.
     */
    private final int               maxConnectionRetries    = 3;
    private final Application       app;
    /**
     * Created lazily in startBillingConnection and set back to null by destroy only when it was
     * ready. It is volatile so that callback and background threads see the latest reference.
     */
    private volatile BillingClient  billingClient;
    /**
     * Set to 1 after a successful setup and to 0 by clearRetryAttemptCounters. It is incremented
     * under this object's lock after a failed setup.
     */
    private volatile int            connectionTries         = 0;

    /**
     * Preferred target of processPurchases; it receives a PurchaseUpdate only while it has an
     * active observer.
     */
    @NonNull public SingleLiveEvent<PurchaseUpdate>                                        purchaseUpdateEvent    = new SingleLiveEvent<>();
    /**
     * Fallback target of processPurchases, posted only when purchaseUpdateEvent has no active
     * observer but this LiveData does.
     */
    @NonNull public MutableLiveData<List<com.android.billingclient.api.Purchase>>          purchases              = new MutableLiveData<>();
    /**
     * Posted an empty map when an OK product-details response has no products, and otherwise a
     * fresh map of product id to details.
     */
    @NonNull public MutableLiveData<Map<String, ProductDetails>>                           productDetailMap       = new MutableLiveData<>();
    /**
     * Both prices stay empty strings until an OK product-details response contains the matching
     * product ids. BillingDialog builds its labels from these two fields.
     */
    @NonNull public String                                                                 yearlySubscriptionPrice  = "";
    @NonNull public String                                                                 monthlySubscriptionPrice = "";


    /**
     * Builds a new unmodifiable list of four product ids on each call. querySkuDetails queries
     * every entry as a subscription, and the list size, 4, is the expected count in
     * onProductDetailsResponse.
     */
    private List<String> getListOfSkus() {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.lanvodex.proplus.monthly");
        skuList.add("com.lanvodex.proplus.yearly");
        skuList.add("com.lanvodex.monthly.399");
        skuList.add("com.lanvodex.yearly.2999");
        return Collections.unmodifiableList(skuList);
    }

    /**
     * Private, so instances are only made through getInstance.
     */
    private BillingClientLifecycle(Application app) {
        this.app = app;
    }

    /**
     * Double-checked locking: the volatile INSTANCE lets the unlocked first check see a fully
     * built object, and the synchronized second check stops two threads from both constructing
     * one. The Application passed on any later call is ignored.
     */
    @NonNull
    public static BillingClientLifecycle getInstance(@NonNull Application app) {
        if(BillingClientLifecycle.INSTANCE == null){
            synchronized (BillingClientLifecycle.class) {
                if(BillingClientLifecycle.INSTANCE == null){
                    BillingClientLifecycle.INSTANCE = new BillingClientLifecycle(app);
                }
            }

        }

        return BillingClientLifecycle.INSTANCE;
    }

    /**
     * The first lifecycle creation event is what opens the billing connection.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        startBillingConnection();
    }

    // reset the retry counters in 60 seconds time
    protected void scheduleCleanRetryAttemptCounters() {
        // Used when queryPurchases or launchBillingFlow find the client not ready. The reset runs
        // on the high-priority general background executor after 60 seconds.
        LanvodexApplication.getInstance()
                .scheduleOnGeneralBackgroundExecutorHighPriority(() -> {
                    clearRetryAttemptCounters();
                }, 60L, TimeUnit.SECONDS);
    }

    /**
     * Resets both this object's counter and the state kept by BillingUtil. It is called on a ready
     * client, after an OK product-details response, from destroy and from the delayed job.
     */
    private void clearRetryAttemptCounters() {
        connectionTries = 0;
        BillingUtil.INSTANCE.clearState();
    }

    /**
     * Synchronized so that it does not interleave with the locked counter increment. It ends the
     * connection and drops the client only when the client is ready; a client that is not ready is
     * kept, and startBillingConnection later reuses it. It always clears the stored purchase.
     */
    @VisibleForTesting
    public synchronized void destroy() {
        clearRetryAttemptCounters();
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        PurchaseRepository.clearStoredPurchase();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        this.destroy();
    }

    /**
     * Builds the client once, with pending purchases enabled for one-time products and this object
     * as the purchase listener. If the client is not ready, startConnection reports back through
     * onBillingSetupFinished. If it is already ready, only the counters are cleared, so the
     * setup-time queries do not run again on that path.
     */
    protected void startBillingConnection() {
        if (billingClient == null) {
            PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();

            billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases(params).build();
        }

        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        } else {
            logger.info("BillingClient: ready  " + billingClient.toString());
            clearRetryAttemptCounters();
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        String reason;
        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // A successful setup sets the counter to 1, not 0, so at most two more failed setups
            // are counted before the limit of 3.
            connectionTries = 1;
            // The BillingClient is ready. You can query purchases here.
            validatePurchase();
            PurchaseRepository.clearStoredPurchase();  // validating either succeeds or not
            // Its answer arrives in onProductDetailsResponse, and the purchases answer arrives in
            // onQueryPurchasesResponse.
            querySkuDetails();
            queryPurchases();


        } else {
            reason = "onBillingSetupFinished: BillingResponse code not ok " + responseCode +  " message=" + billingResult.getDebugMessage();

            // DEVELOPER_ERROR is neither logged nor reported here, but it is still tracked and
            // then hits the no-retry branch below.
            if (responseCode != BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                logger.info(reason);
                ErrorReporter.report(new Exception(reason));
            }
            trackBillingApiErrors(responseCode, "onBillingSetupFinished");
            // These three codes end setup without asking for a reconnect; every other failure code
            // leads to reconnectToBillingLibrary.
            if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                    || responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
                    || responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
            {
                logger.info("onBillingSetupFinished: BillingResponseCode.BILLING_UNAVAILABLE");
                return; // do not retry setup billing service
            }
            if (connectionTries < maxConnectionRetries) {
                // The lock is needed because volatile alone does not make ++ atomic, and other
                // threads also write this counter.
                synchronized (this) {
                    connectionTries++;
                }
                BillingUtil.INSTANCE.reconnectToBillingLibrary();
            } else {
                BillingUtil.INSTANCE.reconnectToBillingLibrary();
            }
        }
    }

    /**
     * Loads the stored purchase from the preferences and validates it with the server.
     */
    private void validatePurchase() {
        LanvodexApplication.getInstance()
                .submitGeneralBackgroundJob(() -> {
                    PreferencesCache pref = LanvodexApplication.getInstance().getPreferences();
                    if (pref != null && pref.contains("purchaseType") && pref.contains("purchaseJson") && pref.contains("purchaseSignature")) {
                        // Runs only when all three keys exist. A JSONException from building the
                        // same-package Purchase, which is distinct from the billing library's
                        // Purchase used elsewhere by full name, clears the stored record so a
                        // broken one is not read again.
                        try {
                            String typ  = pref.read("purchaseType", "");
                            String pjsn = pref.read("purchaseJson", DUMMY_PURCH_JSON);
                            String sig  = pref.read("purchaseSignature", "");

                            // get purchase instance
                            Purchase purchase = new Purchase(typ, pjsn, sig);
                            PurchaseRepository.validatePurchaseWithNetwork( purchase , false);
                            return;

                        } catch (JSONException e) {
                            PurchaseRepository.clearStoredPurchase();
                        }
                    } else {
                        // does enter here if there is no pref value stored
                        logger.error("Unable to validate");
                    }
                });
    }

    /**
     * Called when the connection to the Google Play billing service is lost;
     * asks {@link BillingUtil} to reconnect.
     */
    @Override
    public void onBillingServiceDisconnected() {
        logger.info("onBillingServiceDisconnected");
        BillingUtil.INSTANCE.reconnectToBillingLibrary();
    }

    /**
     * Receiver of the Async task response to @ProductDetails pricing request
     */
    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
        // Unwraps the product list from the result object and delegates to the list overload
        // below.
        this.onProductDetailsResponse(billingResult, queryProductDetailsResult.getProductDetailsList());
    }
    /**
     * Sorts response codes into groups. Configuration errors are only logged. A lost service
     * triggers a reconnect. A cancel is logged at info level. Transient or item errors are logged
     * and followed by a re-query through BillingUtil. OK builds the product map. Retry counters
     * are cleared only on OK.
     */
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
        int     responseCode;
        String  debugMessage;

        logger.info("onProductDetailsResponse: BillingResult " + billingResult);

        responseCode = billingResult.getResponseCode();
        debugMessage = billingResult.getDebugMessage();
        trackBillingApiErrors(responseCode, "onProductDetailsResponse");
        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                String message;
                message = "onSkuDetailsResponse: " + responseCode + " " + debugMessage; // DeveloperMessage
                logger.error(message);
                ErrorReporter.log( "Billing response " + message);
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                BillingUtil.INSTANCE.reconnectToBillingLibrary();
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                logger.info("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                // Reuses the message variable declared in the earlier case group; in a Java switch
                // a local declared in one case is in scope for the later cases.
                message = "onSkuDetailsResponse: " + responseCode + " " + debugMessage; // DeveloperMessage
                logger.error(message);
                ErrorReporter.log( "Billing response " + message);
                BillingUtil.INSTANCE.reQueryBillingLibrary();
                break;

            case BillingClient.BillingResponseCode.OK:
                logger.info("onProductDetailsResponse: " + responseCode + " " + debugMessage);
                int expectedSkuDetailsCount = this.getListOfSkus().size();

                // Posting an empty map still gives observers a value. Prices are left as they
                // were, and the counters are still cleared after this branch.
                if (productDetailsList.isEmpty()) {
                    productDetailMap.postValue(Collections.emptyMap());
                    logger.error("onProductDetailsResponse: Expected "
                            + expectedSkuDetailsCount
                            + ", Found null SkuDetails. "
                            + "Check to see if the SKUs you requested are correctly published "
                            + "in the Google Play Console.");
                } else {
                    // A new map is built on each response, so the posted value replaces the
                    // previous one completely rather than merging with it.
                    Map<String, ProductDetails> newProductDetailMap = new HashMap<>();

                    for (ProductDetails productDetails : productDetailsList) {
                        try {
                            // If toString does not parse as JSON, only an error is logged and the
                            // product is still added to the map below.
                            logger.info("PRO> ProductDetails JSON: " + new JSONObject(productDetails.toString()).toString(2));
                        } catch (JSONException e) {
                            logger.error("PRO> Failed to parse ProductDetails JSON");
                        }

                        // If the same product id appears twice, the later entry overwrites the
                        // earlier one.
                        newProductDetailMap.put(productDetails.getProductId(), productDetails);

                        // Loop through the details of the product and store the formatted price.
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                        // Products with no subscription offers return null here, and no price is
                        // stored for them.
                        if (subscriptionOfferDetails != null) {
                            for (ProductDetails.SubscriptionOfferDetails offerDetails: subscriptionOfferDetails) {
                                ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
                                // Each phase of each offer overwrites the stored price, so the
                                // string that remains is the last phase of the last offer in list
                                // order. For example, an offer with a trial phase followed by a
                                // recurring phase keeps the recurring phase's price. The two
                                // proplus ids match neither branch, so an "Unknown product id"
                                // error is logged once for each of their phases.
                                for (ProductDetails.PricingPhase phase: pricingPhases.getPricingPhaseList())  {
                                    if (productDetails.getProductId().equals("com.lanvodex.yearly.2999")) {
                                        yearlySubscriptionPrice = phase.getFormattedPrice();
                                    } else if (productDetails.getProductId().equals("com.lanvodex.monthly.399")) {
                                        monthlySubscriptionPrice = phase.getFormattedPrice();
                                    } else {
                                        String msg = "Unknown product id" + productDetails.getProductId();
                                        logger.error(msg);
                                        ErrorReporter.log(msg);
                                    }
                                }
                            }
                        }
                    }


                    // Updates {@link LiveData} with a {@link Map} of SKU to {@link ProductDetails}.
                    productDetailMap.postValue(newProductDetailMap);

                    // Counts distinct ids in the map. For example, if three products are
                    // published, 3 does not equal 4 and the mismatch is logged as an error.
                    int receivedSkuDetailsCount = newProductDetailMap.size();
                    if (receivedSkuDetailsCount == expectedSkuDetailsCount) {
                        logger.info("onProductDetailsResponse: Found "
                                + receivedSkuDetailsCount + " SkuDetails");
                    } else {
                        logger.error(
                                "onProductDetailsResponse: Expected " + expectedSkuDetailsCount
                                        + ", Found " + receivedSkuDetailsCount
                                        + " SkuDetails. "
                                        + "Check to see if the SKUs you requested are correctly published "
                                        + "in the Google Play Console.");
                    }
                }
                // Runs for both the empty and the non-empty OK case.
                clearRetryAttemptCounters();
                break;
            default:
                logger.error("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Queries the subscription purchases with {@link BillingClient#queryPurchasesAsync}
     * and passes the results to {@link BillingClientLifecycle#onQueryPurchasesResponse(BillingResult, List)},
     * which is an implementation of {@link PurchasesResponseListener}.
     */
    public void queryPurchases() {
        queryPurchases(this);
    }

    /**
     * When the client is missing or not ready, this only logs and schedules a counter reset, so
     * the given listener is never called. Only subscription purchases are requested. A
     * NullPointerException from building or sending the query is reported rather than thrown.
     */
    public void queryPurchases(PurchasesResponseListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            logger.error("queryPurchases: BillingClient is not ready");
            logger.error("PRO> queryPurchases: BillingClient is not ready");
            this.scheduleCleanRetryAttemptCounters();
            return;
        }
        try {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams,listener);
        } catch (NullPointerException npe) {
            ErrorReporter.report(npe);
            logger.error(UtilsTrace.printStackTrace(npe));
        }
    }

    /**
     * Passes the queried purchases on to {@link #processPurchases(BillingResult, List)}.
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<com.android.billingclient.api.Purchase> purchasesList) {
        processPurchases(billingResult, purchasesList);
    }

    /**
     * Called by the BillingClient when purchases are updated, for example after
     * {@link BillingClient#launchBillingFlow(Activity, BillingFlowParams)}.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<com.android.billingclient.api.Purchase> purchases) {
        int     billingResponseCode;
        String  debugMessage;
        billingResponseCode = billingResult.getResponseCode();
        debugMessage        = billingResult.getDebugMessage();
        String msg = String.format("onPurchasesUpdated: %s %s", billingResponseCode, debugMessage);
        logger.info(  msg );
        ErrorReporter.log(msg);
        trackBillingApiErrors(billingResponseCode, "onPurchasesUpdated");
        // Every branch passes the same result and list to processPurchases, with null passed
        // through unchanged, so the switch only decides what is logged.
        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    processPurchases(billingResult, null);
                }  else {
                    processPurchases(billingResult, purchases);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                logger.info("onPurchasesUpdated: User canceled the purchase");
                processPurchases(billingResult, purchases);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                logger.info("onPurchasesUpdated: The user already owns this item");
                processPurchases(billingResult, purchases);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                logger.error("onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                processPurchases(billingResult, purchases);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:  // billing api version not available. Upgrade google play.
            case BillingClient.BillingResponseCode.ERROR:
                logger.error("onPurchasesUpdated: Billing service error or unavailable");
                processPurchases(billingResult, purchases);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                // Billing library lib does not support the requested feature
            default:
                logger.error("onPurchasesUpdated: Unhandled response code");
                processPurchases(billingResult, purchases);
                break;

        }
    }

    /**
     * Send purchase SingleLiveEvent if it has active observers, otherwise update purchases LiveData.
     */
    private void processPurchases(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // Only a null list clears the stored purchase; an empty list leaves it in place.
        if (purchases != null) {
            logger.info("processPurchases: " + purchases.size() + " purchase(s)");
        } else {
            logger.info("processPurchases: with no purchases");
            PurchaseRepository.clearStoredPurchase();
        }
        // If neither holder has an active observer, nothing is posted and the result is not kept.
        // postValue delivers the value later on the main thread.
        if (purchaseUpdateEvent.hasActiveObservers()) {
            purchaseUpdateEvent.postValue(new PurchaseUpdate(billingResult, purchases));
        } else if (this.purchases.hasActiveObservers()) {
            this.purchases.postValue(purchases);
        }
        if (purchases != null) {
            logAcknowledgementStatus(purchases);
        }
    }

    /**
     * Log the number of purchases that are acknowledged and not acknowledged.
     */
    private void  logAcknowledgementStatus(List<com.android.billingclient.api.Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;

        for (com.android.billingclient.api.Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        logger.info("logAcknowledgementStatus: acknowledged=" + ack_yes + " unacknowledged=" + ack_no);
    }


    /**
     * Queries the product details of the known subscription SKUs.
     */
    public void querySkuDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for ( String sku : this.getListOfSkus()) {
            productList.add( QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    /**
     * Launch the billing flow. This will launch an external Activity for a result.
     *
     * @param billingFlowParams A {@link BillingFlowParams} to use in launching the Play Billing
     *                          flow.
     */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams billingFlowParams) {
        // The not-ready branch only logs and schedules a counter reset. The launch call below runs
        // in both cases, its result is returned to the caller, and the purchase outcome arrives
        // later in onPurchasesUpdated.
        if (!billingClient.isReady()) {
            logger.error("launchBillingFlow: BillingClient is not ready");
            logger.error("PRO> launchBillingFlow: BillingClient is not ready");
            this.scheduleCleanRetryAttemptCounters();
        }
        BillingResult   billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int             responseCode = billingResult.getResponseCode();
        String          debugMessage = billingResult.getDebugMessage();
        logger.info("launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return billingResult;
    }


    /**
     * Acknowledges the in-app purchase.
     *
     * @param purchaseToken The purchase token to acknowledge
     */
    public void acknowledgePurchase(@NonNull String purchaseToken,
                                    @NonNull Function1<String, Unit> onAcknowledged,
                                    @NonNull Function1<String, Unit> onError) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // On OK, the token and the success callback go to BillingUtil's acknowledge handler. On
        // any other code, the code, this object, the token and both callbacks go to its error
        // handler, which then decides what follows.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int     responseCode = billingResult.getResponseCode();
            String  debugMessage = billingResult.getDebugMessage();
            logger.info("acknowledgePurchase: " +  responseCode + " " + debugMessage);

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                BillingUtil.INSTANCE.getOnAcknowledgeParent().invoke(purchaseToken, onAcknowledged );
            } else {
                BillingUtil.INSTANCE.getOnErrorParent().invoke(responseCode, this, purchaseToken, onAcknowledged, onError );
            }
        });
    }

    /**
     * Receives the response code and the name of the calling method from setup, product-details
     * and purchase-update handling.
     */
    private void trackBillingApiErrors(int responseCode , String methodName) {
        // intentionally does nothing
    }
}
