/*
 * Shows the upgrade screen, made of a list of pro perks and a button that opens a plan-choice
 * dialog, and then launches a subscription purchase through the Play Billing library. onCreate
 * inflates the layout and observes purchase updates from the application's shared billing
 * lifecycle object. Each updated purchase is matched on product ID, sent to
 * validatePurchaseWithNetwork, stored in preferences or cleared, and acknowledged. The static
 * helpers reach the activity only through broker messages ("pro_turned_on", "purchase_succeeded",
 * "purchase_error"), which handleMessage turns into a move to PostPurchase or a toast. A static
 * flag marks a backend validation in flight and holds back that move until the backend replies.
 */
package com.norvibex.lanvodex.billing;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.databinding.PrePurchaseBinding;
import com.norvibex.lanvodex.databinding.PrepurchasePerkCellBinding;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives broker messages through handleMessage. The names are registered in onStart, and the
 * same names are passed with false in onStop, so delivery is tied to the started state.
 */
public class PrePurchase extends LanvodexActivity implements NativeMessageObserver
{
  private static final RVLog logger = new RVLog(PrePurchase.class.getSimpleName());

  /**
   * Intent extra keys that onCreate reads to fill the analytics properties. A missing extras
   * bundle is swallowed there.
   */
  public static final String INTENT_KEY_NAVFEATURE = "feature";
  public static final String INTENT_KEY_NAVFROM = "from";
  public static final String INTENT_KEY_STARTPAGE = "start_page";

  private PrePurchaseBinding binding;
  /**
   * Static, so every instance and every static helper share it. validatePurchaseWithNetwork sets
   * it to true when a request goes out and back to false on a user match, a user mismatch or a
   * failure; handleMessage reads it before leaving for PostPurchase. Each change assigns a new
   * AtomicBoolean, so readers see whichever object the field holds at that moment.
   */
  private static AtomicBoolean validatedWithBackendPending = new AtomicBoolean(false);
  private BillingClientLifecycle billingClientLifecycle;
  /**
   * Bundle key under which the analytics properties are saved as a JSON string, because a
   * JSONObject cannot be put in a Bundle directly.
   */
  public static final String KEY_MP_PROPERTY = "mp_property_json";
  /**
   * Bridge handed to BillingDialog so its plan buttons can call this activity's private monthly
   * and yearly flow methods.
   */
  private final BillingDialog.PurchaseFlowStarter purchaseFlowStarter = new BillingDialog.PurchaseFlowStarter()
  {
    @Override
    public void startMonthlyPurchaseFlow()
    {
      PrePurchase.this.startMonthlyPurchaseFlow();
    }

    @Override
    public void startYearlyPurchaseFlow()
    {
      PrePurchase.this.startYearlyPurchaseFlow();
    }

    private void startNotNowFlow()
    {
      MessageBroker.postMessage("pro_turned_on", null, true);
    }
  };


  /**
   * One perk row per constant, shown in declaration order by PerkListViewAdapter. Each constant
   * holds an icon id, title and description strings, whether the icon id is a theme attribute, and
   * an analytics event name.
   */
  public enum PURCHASE_SLIDES
  {
    PURCHASE_DATA(R.drawable.prepurchase_unlimited_storage,
                  R.string.dataretention_feature,
                  R.string.datarentention_feature_desc,
                  false,
                  "dataretention"),
    PURCHASE_ZAPIER_INTG(R.drawable.zapier_integration_icon,
                         R.string.zapier_integration,
                         R.string.zapier_integration_desc,
                         false,
                         "zapier"),
    PURCHASE_TRANSCRIPTION(R.drawable.prepurchase_transcription,
                                       R.string.pro_purchase_transcribe_title,
                                       R.string.pro_purchase_transcribe_message,
                                       false,
                                       "transcription"),
    PURCHASE_SUMMARIZATION(R.drawable.prepurchase_summarization,
                                       R.string.pro_purchase_summarize_title,
                                       R.string.pro_purchase_summarize_message,
                                       false,
                                       "transcription"),
    PURCHASE_FULL_MESSAGE_CONTROL(R.drawable.prepurchase_admin_control,
                                  R.string.full_message_control_feature_new,
                                  R.string.full_message_control_feature_desc_new,
                                  false,
                                  "full_message_control"),
    PURCHASE_INTERRUPT(R.drawable.prepurchase_walkie_talkie,
                       R.string.real_walkie_talkie_new,
                       R.string.real_walkie_talkie_desc,
                       false,
                       "walkietalkie"),
    /**
     * The icon here is a theme attribute rather than a drawable, so it is resolved against the
     * current theme at bind time and left untinted.
     */
    PURCHASE_RECALL_MESSAGES(R.attr.prepurchaseRecallIcon,
                             R.string.recall_messages,
                             R.string.purchase_recall_msg_desc,
                             true,
                             "recall"),
    PURCHASE_SAVE_MESSAGES(R.drawable.prepurchase_download,
                           R.string.pro_save_msgs_title,
                           R.string.pro_save_msgs_description,
                           false,
                           "savemsgs"),
    PURCHASE_BROADCAST(R.drawable.prepurchase_broadcast,
                       R.string.broadcast_chat,
                       R.string.broadcast_feature_desc_new,
                       false,
                       "broadcast"),
    PURCHASE_EXNOTIF(R.attr.prepurchaseXtrnotifIcon,
                     R.string.never_miss_vox_new,
                     R.string.never_miss_vox_desc_new,
                     true,
                     "extnotifs"),
    PURCHASE_SUPPORT(R.drawable.prepurchase_support,
                     R.string.premium_support,
                     R.string.premium_support_desc_new,
                     false,
                     "support");

    public final int imageResId;
    @StringRes public final int titleResId;
    @StringRes public final int descResId;
    /**
     * When true, imageResId is an attribute id that ThemeUtils resolves. When false, it is a
     * drawable id and the row applies the perk tint list.
     */
    public final boolean isImgAttribute;
    public final String strMPEvent;

    PURCHASE_SLIDES(int iRID, int iTitle, int iDesc, boolean isThemeAttr, String myStrMPEvt)
    {
      imageResId = iRID;
      titleResId = iTitle;
      descResId = iDesc;
      strMPEvent = myStrMPEvt;
      isImgAttribute = isThemeAttr;
    }
  }

  /**
   * Read from the application singleton when the activity is constructed. The flow methods use it
   * to record the chosen product ID before launching.
   */
  private final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();

  /**
   * Analytics properties that build up over the activity's life. "from" and "feature" are set in
   * onCreate, "plan_type" on a plan click, and "reason", "response" and "message" in
   * purchaseListener. Because the same object is reused, a later event also carries keys set
   * earlier.
   */
  private JSONObject properties = new JSONObject();

  @Override
  protected boolean shouldIncludeActionBarInTheme()
  {
      // Older versions take the action bar from the theme. Newer ones get no theme action bar and
      // install the layout toolbar in onCreate instead.
      return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Business users leave before the layout is inflated. The return is needed so that binding,
    // the billing observer and the analytics event are never set up for them.
    if (LanvodexApplication.getInstance().isBusinessUser())
    {
      logger.info("Business user attempted to access upgrade screen - blocking");
      Toast.makeText(this, R.string.business_user_no_upgrade, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    binding = DataBindingUtil.setContentView(this, R.layout.pre_purchase);

      // Mirrors shouldIncludeActionBarInTheme. On newer versions, scrims are drawn behind the
      // status and gesture bars, and the layout toolbar becomes the support action bar with the
      // upgrade title.
      if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
          setupActionBar(R.string.upgrade_account_new);
      } else {
          applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
          applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.prepurchaseBannerColour);
          Toolbar toolbar = findViewById(R.id.toolbar);
          setSupportActionBar(toolbar);
          ActionBar actionBar = getSupportActionBar();
          if (actionBar != null){
              actionBar.setDisplayHomeAsUpEnabled(true);
              actionBar.setDisplayShowTitleEnabled(true);
              actionBar.setTitle(R.string.upgrade_account_new);
          }
      }

    setupUI();

    // The billing lifecycle object belongs to the application and is shared. Adding it as an
    // observer lets it react to this activity's lifecycle events.
    billingClientLifecycle = ((LanvodexApplication)getApplication()).getBillingClientLifecycle();

    getLifecycle().addObserver(billingClientLifecycle);
    // Observed with this activity as owner, so the callback is bound to this screen's lifecycle.
    // Every update is handled in the branches below, whether it came from a purchase launched here
    // or from a purchase query.
    billingClientLifecycle.purchaseUpdateEvent.observe(this, purchaseUpdate ->
    {
        // A null update counts as "no purchase": the user gets a toast and the stored purchase
        // keys are cleared.
        if (purchaseUpdate == null)
        {
          showToast(getString(R.string.purchase_not_found));
          clearStoredPurchase();
          logger.error("SA PURCHASE> received null purchase update");
        }

        else
        {
          List<com.android.billingclient.api.Purchase> list = purchaseUpdate.getPurchases();
          if (list != null)
          {
            // Every SKU of every purchase is handled on its own. A purchase listing two known SKUs
            // would therefore be validated, stored and acknowledged twice.
            for (com.android.billingclient.api.Purchase pTemp : list)
            {
              List<String> skuList = pTemp.getSkus();
              for (String sku : skuList)
              {
                // Matched with contains, so any SKU that includes the yearly ID takes this branch.
                // The local Purchase uses the fixed yearly ID as both its sku and its item type,
                // and passes the order ID in two positions.
                if(sku.contains("com.lanvodex.yearly.2999"))
                {
                  Purchase p = new Purchase("com.lanvodex.yearly.2999",
                                            pTemp.getOriginalJson(),
                                                pTemp.getOrderId(),
                                                pTemp.getOrderId(),
                                            "com.lanvodex.yearly.2999",
                                                pTemp.getPurchaseTime(),
                                                pTemp.getPurchaseState(),
                                                pTemp.getDeveloperPayload(),
                                                pTemp.getPurchaseToken(),
                                                pTemp.getSignature());
                  // Validation is sent before the state is checked, so a pending purchase is also
                  // posted to the backend. This call sets the pending flag before the local unlock
                  // below posts its own pro_turned_on.
                  validatePurchaseWithNetwork(p, false);

                  // Only the PURCHASED state unlocks locally and stores the purchase. Any other
                  // state clears the stored keys, and acknowledgePurchase then only logs that
                  // state.
                  if (pTemp.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
                    updatePurchasePreferences(p);
                  else clearStoredPurchase();
                  acknowledgePurchase(pTemp,
                                      BillingUtil.INSTANCE.getDummyPurchaseListener());
                }

                else if (sku.contains("com.lanvodex.monthly.399"))
                {
                  Purchase p = new Purchase("com.lanvodex.monthly.399",
                                            pTemp.getOriginalJson(),
                                                pTemp.getOrderId(),
                                                pTemp.getOrderId(),
                                            "com.lanvodex.monthly.399",
                                            pTemp.getPurchaseTime(),
                                            pTemp.getPurchaseState(),
                                            pTemp.getDeveloperPayload(),
                                            pTemp.getPurchaseToken(),
                                            pTemp.getSignature());
                  validatePurchaseWithNetwork(p, false);

                  if (pTemp.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
                    updatePurchasePreferences(p);
                  else clearStoredPurchase();
                  acknowledgePurchase(pTemp,
                                      BillingUtil.INSTANCE.getDummyPurchaseListener());
                }

                else
                {
                  // Unknown SKUs are still sent for validation under their raw SKU. The stored
                  // keys are cleared, nothing is unlocked locally and nothing is acknowledged.
                  showToast(getString(R.string.purchase_not_found));
                  logger.info("SA PURCHASE> Query Subs inventory SKU not found");
                  Purchase p = new Purchase(sku,
                                            pTemp.getOriginalJson(),
                                                pTemp.getOrderId(),
                                                pTemp.getOrderId(),
                                                sku,
                                                pTemp.getPurchaseTime(),
                                                pTemp.getPurchaseState(),
                                                pTemp.getDeveloperPayload(),
                                                pTemp.getPurchaseToken(),
                                                pTemp.getSignature());

                  validatePurchaseWithNetwork(p, false);
                  clearStoredPurchase();
                }

              }
            }
          }
          else
          {
            // A null purchase list is handled like a null update.
            showToast(getString(R.string.purchase_not_found));
            clearStoredPurchase();
            logger.error("SA PURCHASE> empty purchase list from update");
          }
        }
    });

    // When the intent has no extras, getExtras returns null and the NullPointerException lands in
    // the empty catch. The finally still sends the pre_purchase event with whatever keys were set
    // before that point.
    try
    {
      // JSONObject.put with a null value removes the key, so a missing "from" extra leaves no
      // "from" entry at all.
      properties.put("from", getIntent().getExtras().getString(INTENT_KEY_NAVFROM));
      String azFeature = getIntent().getExtras().getString(INTENT_KEY_NAVFEATURE);
      // "feature" is added only when it is non-empty.
      if(!TextUtils.isEmpty(azFeature)){properties.put("feature", azFeature);}
    }
    catch (Exception e) {}
    finally
    {
      LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/pre_purchase", properties);
    }

  }

  /**
   * Vertical list of all perk constants, in declaration order.
   */
  private void setupUI() {
    binding.prepurchasePerksList.setLayoutManager(
      new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    binding.prepurchasePerksList.setAdapter(
      new PerkListViewAdapter(PURCHASE_SLIDES.values()));

    // Each click builds a new BillingDialog under the tag "BillingDialog". Its plan choices come
    // back through purchaseFlowStarter.
    binding.prepurchaseFreeTrialButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new BillingDialog()
          .setPurchaseFlowStarter(purchaseFlowStarter)
          .show(getSupportFragmentManager(), "BillingDialog");
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Stored as a string; a failure here is ignored and the state is saved without the properties.
    try
    {
      if(null != properties)
        outState.putString(KEY_MP_PROPERTY, properties.toString());
    } catch (Exception e)
    {
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Called after onStart, so it replaces the properties that onCreate built, after the
    // pre_purchase event was already sent. On a parse failure the current object is kept. The key
    // is removed in every case.
    if(savedInstanceState.containsKey(KEY_MP_PROPERTY))
    {
      try
      {
        properties = new JSONObject(savedInstanceState.getString(KEY_MP_PROPERTY));
      } catch (JSONException e)
      {
      } finally
      {
        savedInstanceState.remove(KEY_MP_PROPERTY);
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Registered on each start and undone in onStop, so broker messages sent while the screen is
    // stopped do not reach it.
    MessageBroker.registerObserverForNativeMessage(this, "pro_turned_on", true, true);
    MessageBroker.registerObserverForNativeMessage(this, "purchase_error", true, false);
    MessageBroker.registerObserverForNativeMessage(this, "purchase_succeeded", true, false);
  }

  @Override
  public void handleMessage(String name, Object obj)
  {
    // Once finish has been called, for example after moving to PostPurchase, later messages such
    // as the second of the success pair are ignored.
    if (isFinishing())
      return;

    switch (name)
    {
      case "pro_turned_on":
      case "purchase_succeeded":
        // While a validation is in flight, the move is held back and an exception is logged.
        // Traced: the update observer calls validatePurchaseWithNetwork (flag true), and then
        // updatePurchasePreferences posts pro_turned_on from a background job, which is held back.
        // On a matching reply the flag is cleared before purchase_succeeded is posted, so that
        // message opens PostPurchase.
        if (validatedWithBackendPending.get() == false)
        {
          final PrePurchase myActRef = this;
          // Hopped to the UI thread because these messages can be posted from background jobs and
          // network callbacks.
          LanvodexApplication.getInstance().runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              myActRef.startActivity(new Intent(myActRef, PostPurchase.class));
              myActRef.finish();
            }
          });
        }
        else
        {
          Exception e = new Exception("SA PURCHASE> pending validate_purchase");
          Utils.handleException(logger, e);
        }
        break;

      // The toast always uses the "user mismatch" detail, whichever sender posted the message.
      case "purchase_error":
        final PrePurchase myActRef1 = this;
        LanvodexApplication.getInstance().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            Toast.makeText(myActRef1,
                           myActRef1.getString(R.string.purchase_error, "user mismatch"),
                           Toast.LENGTH_LONG).show();
          }
        });
        break;
      default:
        // Any other name is logged and reported, but nothing else happens.
        logger.error("SA PURCHASE> unknown message");
        ErrorReporter.report(new Exception("unknown message"));
        break;
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    MessageBroker.registerObserverForNativeMessage(this, "pro_turned_on", false, false);
    MessageBroker.registerObserverForNativeMessage(this, "purchase_error", false, false);
    MessageBroker.registerObserverForNativeMessage(this, "purchase_succeeded", false, false);
  }

  /**
   * Records the monthly ID in preferences and looks up its product details in the lifecycle's map.
   * The first offer's token is then used to launch the billing flow, and the immediate launch
   * result goes to purchaseListener. The purchase_clicked event is sent afterwards in every case.
   */
  private void startMonthlyPurchaseFlow() {
    logger.info("SA PURCHASE> Purchase monthly");

    final PrePurchase myActRef1 = this;
    LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable()
    {
      @Override
      public void run()
      {
        logger.info("PROPURCHASE_ITEMTYPE" + "com.lanvodex.monthly.399");
        // Written before the flow starts and whatever its outcome. clearStoredPurchase or
        // updatePurchasePreferences later removes or overwrites this key.
        prefs.writeSync("purchaseType", "com.lanvodex.monthly.399");
      }
    });

    try
    {

      // The map can still be null if product details have not loaded yet. A null map and a missing
      // product ID both end in reportPurchaseError.
      Map<String, ProductDetails> map = billingClientLifecycle.productDetailMap.getValue();
      ProductDetails pd;
      if (map != null) pd = map.get("com.lanvodex.monthly.399");
      else
      {
        pd = null;
        logger.error("SA PURCHASE> monthly = empty productDetailMap");
      }
      if (pd != null)
      {
        List<ProductDetails.SubscriptionOfferDetails> subDetails = pd.getSubscriptionOfferDetails();
        if (subDetails != null && subDetails.size() > 0)
        {
          // Only the first subscription offer is used, in the order the library returns them. No
          // offers at all is reported as an error.
          String offerToken = subDetails.get(0).getOfferToken();
          BillingFlowParams.ProductDetailsParams productDetailsParams =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                  .setProductDetails(pd)
                                                  .setOfferToken(offerToken)
                                                  .build();
          // The monthly flow marks the offer as personalized; the yearly flow does not.
          BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                                 .setProductDetailsParamsList(Collections.singletonList(
                                                                   productDetailsParams))
                                                                 .setIsOfferPersonalized(true)
                                                                 .build();

          // The returned BillingResult reports how the launch went. Completed purchases are
          // handled separately by the purchaseUpdateEvent observer.
          purchaseListener(billingClientLifecycle.launchBillingFlow(this,
                                                                    billingFlowParams));
        }
        else
          reportPurchaseError("Empty offerDetails token when purchasing monthly subscription.");
      }
      else
        reportPurchaseError("Empty produceDetails when purchasing monthly subscription.");
    } catch (Exception e)
    {
      // Any exception during the lookup or the launch is logged with its stack, reported, and
      // turned into a purchase_error message.
      logger.error(e.getMessage());
      logger.error(
        "Prepurchase.monthlyClickListener: Exception occurred while launching purchase flow: " + UtilsTrace.toStackTrace(
          e));
      ErrorReporter.report(e);
      MessageBroker.postMessage("purchase_error", null, false);
    }
    try
    {
      // Overwrites any earlier plan_type, so the event names the plan clicked last.
      properties.putOpt("plan_type", "monthly");
    } catch (Exception e) {}
    finally {LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/purchase_clicked", properties);}
  }

  /**
   * Same steps as the monthly flow, for the yearly ID. Only IllegalStateException and
   * NullPointerException are caught here, and only the NullPointerException branch posts
   * purchase_error. Other exceptions propagate to the dialog's caller.
   */
  private void startYearlyPurchaseFlow() {
    logger.info("SA PURCHASE> Purchase yearly");
    final PrePurchase me = this;
    LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable()
    {
      @Override
      public void run()
      {
        prefs.writeSync("purchaseType",
                        "com.lanvodex.yearly.2999");
      }
    });

    try
    {
      Map<String, ProductDetails> map = billingClientLifecycle.productDetailMap.getValue();
      ProductDetails pd;
      if (map != null) pd = map.get(
        "com.lanvodex.yearly.2999");
      else
      {
        pd = null;
        logger.error("SA PURCHASE> yearly = empty productDetailMap");
      }

      if (pd != null)
      {
        List<ProductDetails.SubscriptionOfferDetails> subDetails = pd.getSubscriptionOfferDetails();
        if (subDetails != null && subDetails.size() > 0)
        {
          String offerToken = subDetails.get(0).getOfferToken();
          BillingFlowParams.ProductDetailsParams productDetailsParams =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                  .setProductDetails(pd)
                                                  .setOfferToken(offerToken)
                                                  .build();
          BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                                 .setProductDetailsParamsList(Collections.singletonList(
                                                                   productDetailsParams))
                                                                 .build();
          purchaseListener(billingClientLifecycle.launchBillingFlow(me,
                                                                    billingFlowParams));
        }
        else
          reportPurchaseError("Empty offerDetails token when purchasing yearly subscription.");
      }
      else
        reportPurchaseError("Empty productDetails when purchasing yearly subscription.");
    } catch (IllegalStateException e)
    {
      // An IllegalStateException is logged and reported, but no purchase_error is posted, so the
      // user sees no toast from this path.
      logger.error(e.getMessage());
      logger.error(
        "Prepurchase.yearlyClickListener: Exception occurred while launching purchase flow: " + UtilsTrace.toStackTrace(
          e));
      ErrorReporter.report(e);
    } catch (NullPointerException e)
    {
      ErrorReporter.report(e);
      logger.error(
        "Prepurchase.yearlyClickListener: Exception occurred while launching purchase flow: " + UtilsTrace.toStackTrace(
          e));
      MessageBroker.postMessage("purchase_error", null, false);
    }
    try
    {
      properties.putOpt("plan_type", "annual");
    } catch (Exception e) {}
    finally {LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/purchase_clicked", properties); }
  }

  /**
   * Logs, reports, and posts purchase_error with the text as its payload. handleMessage ignores
   * that payload and shows its fixed wording.
   */
  private void reportPurchaseError(String s)
  {
    logger.error(s);
    ErrorReporter.report(new Exception(s));
    MessageBroker.postMessage("purchase_error", s, false);
  }

  /**
   * Turns the launch result code into a toast and a "reason" property. Every code is logged at
   * error level and written to the error reporter log. USER_CANCELED returns early, so it sends no
   * event; every other code, OK included, ends in the /vpro_upgrade/failed event.
   */
  public void purchaseListener(BillingResult billingResult)
  {
    String s = "RC: " + billingResult.getResponseCode() + " DM: " +
               billingResult.getDebugMessage();
    logger.error("purchase listener " + s);
    ErrorReporter.log(s);

    switch (billingResult.getResponseCode())
    {
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        showToast(getString(R.string.item_not_available));
        logger.info("SA PURCHASE> Item unavailable");
        try
        {
          properties.put("reason", "ITEM_OR_SUBS_UNAVAILABLE");
        } catch (Exception e) {}
        break;

      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        try
        {
          // Queries purchases again through the lifecycle object. Its exceptions are caught here
          // so that the toast and the reason are still recorded.
          this.billingClientLifecycle.queryPurchases();
        } catch (Exception e)
        {
          logger.error(UtilsTrace.printStackTrace(e));
          ErrorReporter.report(e);
        }
        showToast(getString(R.string.already_upgraded));
        logger.info("SA PURCHASE> Already Upgraded");
        try
        {
          properties.put("reason", "ITEM_ALREADY_OWNED");
        } catch (Exception e) {}
        break;

      // The reason is stored but no event is sent. The key stays in properties and goes out with
      // the next event this activity sends.
      case BillingClient.BillingResponseCode.USER_CANCELED:
        try
        {
          properties.put("reason", "USER_CANCELLED");
        } catch (Exception e) {}
        // a cancellation is not tracked as a failure
        return;

      // Success only triggers a purchase query here. Unlocking happens when the resulting update
      // reaches the observer.
      case BillingClient.BillingResponseCode.OK:
        logger.info("SA PURCHASE> Purchase successful.");
        this.billingClientLifecycle.queryPurchases();
        break;

      case BillingClient.BillingResponseCode.ERROR:
        showToast(getString(R.string.purchase_error, ""));
        logger.error("SA PURCHASE> Unknown Purchase Error");
        try
        {
          properties.put("reason", "UNKNOWN_ERROR");
        } catch (Exception e) {}
        break;

      default:
        showToast(getString(R.string.purchase_error, billingResult.getDebugMessage()));
        logger.error("SA PURCHASE> Some other purchase error");
        try
        {
          // Codes not listed get a generic reason plus the raw response code and debug message, so
          // they can be told apart in analytics.
          properties.put("reason", "SOME_OTHER_SHIT");
          properties.put("response", billingResult.getResponseCode());
          properties.put("message", billingResult.getDebugMessage());
        } catch (Exception e) {}
        break;

    }
    LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/failed", properties);
  }

  /**
   * Sends the success analytics and the profile upgrade date at once. A background job then turns
   * on all features, stores type, JSON and signature, and posts pro_turned_on. If the sku cannot
   * be put, the finally still sends both analytics calls.
   */
  @WorkerThread
  public static void updatePurchasePreferences(Purchase purchase)
  {
    JSONObject properties = new JSONObject();
    try
    {
      properties.putOpt("sku", purchase.getSku());
    } catch (Exception e){}
    finally
    {
      LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/successful",
                                                        properties);
      // The date comes from the device clock when this runs, not from the purchase time.
      LanvodexApplication.getInstance().setMixPanelProfileProperty("Pro_upgrade_date",
                                                                Utils.mixpanelDateTimeFormatter.format(
                                                                  new Date(System.currentTimeMillis())));
    }
    LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable()
    {
      @Override
      public void run()
      {
        LanvodexApplication.getInstance().getFeatureManager().setAllFeatures(true);
        logger.info("PROPURCHASE_ITEMTYPE" + purchase.getItemType());
        PreferencesCache prefs =
          LanvodexApplication.getInstance().getPreferences();
        // With null preferences the purchase is not stored, but features are still turned on and
        // the message is still posted.
        if (prefs != null)
        {
          prefs.writeSync("purchaseType", purchase.getItemType());
          prefs.writeSync("purchaseJson", purchase.getOriginalJson());
          prefs.writeSync("purchaseSignature", purchase.getSignature());
        }

        MessageBroker.postMessage("pro_turned_on", null, true);
      }

    });
  }

  /**
   * Acknowledges a purchase only when it is PURCHASED, not already acknowledged, and the
   * "testRevokeSubscription" preference is false. BillingUtil does the retries. Success only logs;
   * failure logs and, when the message is non-empty, toasts it on the UI thread through the
   * application context. The listener argument is passed through unchanged.
   */
  public static void acknowledgePurchase(final com.android.billingclient.api.Purchase pTemp,
                                         BillingUtil.DummyPurchaseListenerInterface dpli){
    if(pTemp.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED){
      boolean testRevokeSubscription = LanvodexApplication.getInstance().getPreferences().readBoolean("testRevokeSubscription", false);
      logger.error("SA PURCHASE > testRevokeSubscription " + testRevokeSubscription);
      if(!pTemp.isAcknowledged() && !testRevokeSubscription)
      {
        BillingUtil.INSTANCE.acknowledgePurchaseWithRetry(pTemp.getPurchaseToken(),
                                                          dpli,
                                                          new Function1<Object, Unit>()
                                                          {
                                                              @Override
                                                              public Unit invoke(Object o)
                                                              {
                                                                  logger.info("acknowledgePurchase succeeded");
                                                                  return Unit.INSTANCE;
                                                              }
                                                          },
                                                          new Function1<String, Unit>()
                                                          {
                                                              @Override
                                                              public Unit invoke(String s)
                                                              {
                                                                  LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                                                                      @Override
                                                                      public void run() {
                                                                          logger.error("SA PURCHASE > acknowledgePurchase failed: " + s);
                                                                          if (!TextUtils.isEmpty(s))
                                                                              Toast.makeText(LanvodexApplication.getContext(), s, Toast.LENGTH_LONG).show();
                                                                      }
                                                                  });
                                                                  return null;
                                                              }
                                                          });
      }
    }
    else logger.error("SA PURCHASE > purchase state " + pTemp.getPurchaseState());

  }

  /**
   * Builds the validation body and marks validation pending. The body is sent to validate_purchase
   * with two retries, and the reply is handled in the delegate below. Example: sku
   * "com.lanvodex.monthly.399" with order ID "ABC" gives the purchase_id
   * "com.lanvodex.monthly.399_ABC".
   */
  public static void validatePurchaseWithNetwork(Purchase purchase, final boolean showMessage)
  {
    JSONObject postObject = new JSONObject();
    try
    {
      // Parsed first, so if the original JSON is malformed nothing has been put yet. The exception
      // is reported and an empty body "{}" is still sent.
      JSONObject originalJson =  new JSONObject(purchase.getOriginalJson());

      postObject.put("purchase_type", "android");
      postObject.put("sku", purchase.getSku());
      postObject.put("purchase_id", purchase.getSku() + "_" + purchase.getOrderId());
      postObject.put("signature", purchase.getSignature());
      postObject.put("receipt", originalJson);
    } catch (JSONException e)
    {
      ErrorReporter.report(e);
    }
    logger.info("SA PURCHASE> validating this JSON = " + postObject);
    // Set before the request is queued, so any pro_turned_on posted by the caller afterwards is
    // held back in handleMessage.
    validatedWithBackendPending = new AtomicBoolean(true);
    final SessionManagerRequest request = new SessionManagerRequest();
    request.addQueryArg("Rv_session_key", "");
    request.setEndpoint("1/cs/user/validate_purchase");
    request.setRetryLimit(2);
    request.setPostBody(postObject.toString());
    request.setDelegate(new SimpleRVNetClientDelegate()
    {
      @Override
      public void didReceiveJSONObject(SessionManagerRequest request,
                                       JSONObject response)
      {
        // Any JSON reply clears the stored purchase keys first, matched user or not. The backend
        // reply then decides the features.
        clearStoredPurchase();
        String responseUserId = response.optString("user_id");

        // The reply's user_id must be the signed-in user's. On a match, all features are turned on
        // and then the reply's feature list is applied. The flag is cleared before both messages
        // are posted, so handleMessage can move to PostPurchase.
        if (SessionManager.getInstance().isMyUsername(responseUserId))
        {
          if(showMessage)
          {
            showToast(LanvodexApplication.getContext().getString(R.string.purchase_validated));

          }
          LanvodexApplication.getInstance().getFeatureManager().setAllFeatures(true);
          LanvodexApplication.getInstance().getFeatureManager().processFeatureList(response);
          logger.info("SA PURCHASE> processing PURCHASE VALIDATE response:" + response);
          validatedWithBackendPending = new AtomicBoolean(false);

          MessageBroker.postMessage("purchase_succeeded", null, false);
          MessageBroker.postMessage("pro_turned_on", null, true);
        }
        else
        {
          // On a mismatch, all features are turned off, the flag is cleared and purchase_error is
          // posted. That message shows the "user mismatch" toast on the screen.
          String stmp = "User mismatch : " + responseUserId + " / " + SessionManager.getInstance()
                                                                                    .getUserId();
          Utils.handleException(logger, new Exception(stmp));
          LanvodexApplication.getInstance().getFeatureManager().setAllFeatures(false);
          validatedWithBackendPending = new AtomicBoolean(false);
          MessageBroker.postMessage("purchase_error", null, false);
        }
      }

      @Override
      public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request,
                                                                   int code,
                                                                   String bodyString)
      {
        // A plain status-code success clears the stored keys and sends the validate_successful
        // event. The flag is left unchanged on this path.
        clearStoredPurchase();
        logger.info("SA PURCHASE> validate succeeded ok code = " + code);
        LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/validate_successful", null);
        return null;
      }

      @Override
      public void didFailWithError(SessionManagerRequest request,
                                   String bodyString, final int code)
      {
        logger.error("SA PURCHASE> didFailWithError code = " + code + " error = " + bodyString);
        JSONObject postBody = null;
        try { postBody = new JSONObject(bodyString); } catch (Exception e) {}
        // Counts as a failed store check only when the body parses as JSON and explicitly holds
        // appstore_validated false. Example: code 500 with {"appstore_validated":false} clears the
        // keys and turns features off; code 500 with a non-JSON body leaves both as they are; code
        // 400 always clears them.
        boolean validate_failed = postBody != null &&
                                          postBody.has("appstore_validated") &&
                                          !postBody.optBoolean("appstore_validated");
        if (400 == code || validate_failed)
        {
          clearStoredPurchase();
          LanvodexApplication.getInstance().getFeatureManager().setAllFeatures(false);
        }

        JSONObject properties = new JSONObject();
        try
        {
          properties.put("code", code);
          properties.put("error", bodyString);
        } catch (Exception e) {}
        finally {LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/validate_failed", properties);}
        // The request is marked cancelled, and the flag is cleared so that later pro messages are
        // no longer held back.
        request.setCancelled(true);
        validatedWithBackendPending = new AtomicBoolean(false);
      }
    });
    SessionManager.getInstance().request(request);
  }

  /**
   * Removes the three stored purchase keys in a background job, so they are gone only once that
   * job has run. Feature flags are not touched here.
   */
  public static void clearStoredPurchase()
  {
    LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable()
    {
      @Override
      public void run()
      {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        logger.info("PROPURCHASE_ITEMTYPE empty");
        prefs.remove("purchaseType");
        prefs.remove("purchaseJson");
        prefs.remove("purchaseSignature");
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only logs the result codes before passing them to the superclass.
    logger.info("SA PURCHASE> onActivityResult() res code = " + resultCode + " req code = " + requestCode);
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True only when the purchase has a developer payload and that payload is the signed-in user's
   * name.
   */
  boolean verifyDeveloperPayload(Purchase p)
  {
    String payload = p.getDeveloperPayload();
    return payload != null && SessionManager.getInstance().isMyUsername(payload);
  }

  /**
   * Posts to the main handler so static helpers and network callbacks can call it from any thread.
   * It uses the application context, so the toast still shows after the activity is gone.
   */
  public static void showToast(final String toastMessage)
  {
    Utils.getMainHandler().post(new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(LanvodexApplication.getContext(), toastMessage, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * Holds the perk array it is given and binds one row per constant, using the array's order and
   * length.
   */
  private static class PerkListViewAdapter extends RecyclerView.Adapter<ItemHolder>
  {
    @NonNull private final PURCHASE_SLIDES[] perks;

    public PerkListViewAdapter(@NonNull  PURCHASE_SLIDES[] perks) { this.perks = perks; }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return new ItemHolder(PrepurchasePerkCellBinding.inflate(
        LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position)
    {
      PURCHASE_SLIDES perk = perks[position];
      final Context context = holder.itemView.getContext();
      // Attribute ids are resolved against the row's theme to a drawable id. Plain drawable ids
      // are used as they are.
      int iconResId = perk.isImgAttribute ? ThemeUtils.getResourceId(context,
                                                                    perk.imageResId) : perk.imageResId;
      //if it is NOT attribute use, apply theme
      if(!perk.isImgAttribute)
      {
        ColorStateList cslCompat =
          ContextCompat.getColorStateList(context,  R.color.prepurchase_perk_icon_tint);
        ImageViewCompat.setImageTintList(holder.binding.prepurchasePerkCellIcon, cslCompat);
      }
      holder.binding.prepurchasePerkCellIcon.setImageResource(iconResId);
      holder.binding.prepurchasePerkCellTitle.setText(perk.titleResId);
      holder.binding.prepurchasePerkCellSubtext.setText(perk.descResId);
    }

    @Override
    public int getItemCount()
    {
      return this.perks.length;
    }
  }

  /**
   * Keeps the row binding so onBindViewHolder can reach the icon, title and subtext views without
   * looking them up.
   */
  private static class ItemHolder extends RecyclerView.ViewHolder
  {
    @NonNull final PrepurchasePerkCellBinding binding;

    public ItemHolder(@NonNull PrepurchasePerkCellBinding binding)
    {
      super(binding.getRoot());
      this.binding = binding;
    }
  }
}
