package abbi.io.abbisdk;

import promotion.Campaign;
import promotion.CampaignEnums;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import app.promo.CampaignCache;
import app.promo.ComponentRegistry;
import app.promo.FlowStateHolder;
import app.promo.PromoManager;
import app.promo.SafeStartLink;
import app.promo.TaskExecutors;

import org.json.JSONObject;

public class ClickActionHandler {

  public static boolean isCancel(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://cancel");
  }

  public static boolean isClose(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://close");
  }

  public static boolean isCustom(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://custom");
  }

  public static boolean isNextSlide(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://nextSlide");
  }

  public static boolean isWalkMeStep(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://wt/step");
  }

  public static boolean isNone(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://none");
  }

  public static boolean isPreviousSlide(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://previousSlide");
  }

  /**
   * Shares its prefix with isWalkMeStep, so any string matching this also matches that one;
   * callers must test this first.
   */
  public static boolean isStepPrevious(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://wt/step/prev");
  }

  public static boolean isPromotion(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://promotion");
  }

  public static boolean isSafeStart(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://safestart");
  }

  public static boolean isSettings(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://settings");
  }

  public static boolean isSubmit(String lowerCaseStrClick) {
    return lowerCaseStrClick.startsWith("abbi://submit");
  }

  public static void handleCustom(String lowerCaseStrClick) {
    try {
      String result = "";
      String[] customParts = lowerCaseStrClick.split("custom/");
      if (customParts.length > 1) {
        result = customParts[1];
        final JSONObject customParams = JsonHelper.parse(result);
        String pkg = "";
        if (customParams != null) {
          if (customParams.optBoolean("ctaInternalPackageEnabled", false)) {
            final Context application = SdkFacade.getApplication();
            if (application != null) {
              pkg = customParams.optString("ctaInternalPackage", application.getPackageName());
              if (pkg.isEmpty()) {
                pkg = application.getPackageName();
              }
            }
          }

          openUrl(customParams.optString("url"), pkg);
        }
      }
    } catch (Exception e) {
      Logger.error("Error: %s", e.getMessage());
    }
  }

  /**
   * Starts an ACTION_VIEW activity from the application context, which needs
   * FLAG_ACTIVITY_NEW_TASK because there is no calling activity. A non-empty inAppPackage
   * restricts resolution to that package. Nothing starts when the application context is null.
   */
  public static void openUrl(final String url, String inAppPackage) {
    // nothing to open without a url
    if (TextUtils.isEmpty(url)) {
      return;
    }
    try {
      final Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(url));
      browserIntent
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (inAppPackage != null && !inAppPackage.isEmpty()) {
        browserIntent.setPackage(inAppPackage);
      }

      final Context ctx = SdkFacade.getApplication();
      if (ctx != null) {
        ctx.startActivity(browserIntent);
      }
    } catch (ActivityNotFoundException e) {
      Logger.debug("ActivityNotFoundException. message: %s. stacktrace: %s", e.getMessage(),
              e.getStackTrace());
      // Try play store
      if (url.startsWith("market://")) {
        String extUrl = url;
        if (extUrl.startsWith("market://details")) {
          extUrl = extUrl.replace("market://", "http://play.google.com/store/apps/");
        }
        if (extUrl.startsWith("market://search")) {
          extUrl = extUrl.replace("market://", "http://play.google.com/store/");
        }
        final Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(extUrl));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Context ctx = SdkFacade.getApplication();
        if (ctx != null) {
          ctx.startActivity(browserIntent);
        }
      }
    }
  }

  /**
   * SafeStartLink pulls a target promotion id, an optional URL with its package and a step id out
   * of the click string. With an id present, the URL, if any, is opened first. The target is then
   * registered as CampaignManager's pending campaign together with the source campaign and step,
   * rather than shown now. Without an id nothing happens.
   */
  public static void handlePendingPromotion(String lowerCaseStrClick, CampaignEnums.LaunchType launchType, String currentCampaignId, String currentStepId) {
    try {
      SafeStartLink ssl = new SafeStartLink(lowerCaseStrClick);
      if (ssl.getPromotionId() != null) {
        String lowerCaseUrlClick=ssl.getUrl();
        String lowerCaseStrClickFinal=ssl.getCtaPackage();
        if (!TextUtils.isEmpty(lowerCaseUrlClick)) {
          ClickActionHandler.openUrl(lowerCaseUrlClick, lowerCaseStrClickFinal);
        }
        Logger.info("Campaign %s was linked from campaign %s with deep link %s", ssl.getPromotionId(), currentCampaignId, ssl.getUrl());
        CampaignManager.getInstance().setPendingCampaign(ssl.getPromotionId(), launchType, currentCampaignId, currentStepId, ssl.getStepId());
      }
    } catch (Exception e) {
      Logger.debug("ERR handlePendingPromotionAction. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
    }
  }

  /**
   * Shows the campaign named after "promotion/" in place of the current one, and is skipped
   * entirely in the secondary flow state. Lookup and display run on the parallel executor, so this
   * returns before anything appears and errors are only logged.
   */
  public static void handleLinkedPromotion(final String lowerCaseStrClick, final CampaignEnums.LaunchType launchType, final String sourceCampaignId, final String sourceStepId) {
    // do nothing in edit mode
    if (FlowStateHolder.getInstance().isSecondaryState()) {
      Logger.debug("Do not handle linked promotion in edit state");
      return;
    }
    TaskExecutors.executeParallel(new Runnable() {
      @Override
      public void run() {
        try {
          String promotionId = null;
          final String[] customParts = lowerCaseStrClick.split("promotion/");
          if (customParts.length > 1) {
            promotionId = customParts[1];
            Campaign campaign = PromoManager.getInstance().getCampaign(promotionId);
            // In overlay state the id is resolved as a name through CampaignCache, replacing the
            // PromoManager result even when that was found.
            if (FlowStateHolder.getInstance().isOverlayState()) {
              campaign = CampaignCache.getInstance().findCampaignByName(promotionId);
            }
            if (campaign == null) {
              Logger.error("Couldn't find promotion by id for linked promotion. click-type: %s", lowerCaseStrClick);
            } else {
              Logger.info("Campaign %s was linked from campaign %s", promotionId, sourceCampaignId);
              campaign.getLaunchInfo().setSourceCampaignId(sourceCampaignId);
              campaign.getLaunchInfo().setSourceStepId(sourceStepId);
              // The target's own stored depth is incremented, e.g. 0 becomes 1; it is not derived
              // from the source campaign's depth.
              campaign.getLaunchInfo().setLinkDepth(campaign.getLaunchInfo().getLinkDepth() + 1);
              KeyboardVisibilityListener.hideKeyboardOnMainThread();
              final CampaignManager manager = CampaignManager.getInstance();
              manager.dismissCurrent();
              manager.showCampaign(campaign, launchType);
            }
          }
        } catch (Exception e) {
          Logger.error(e.toString());
        }
      }
    });
  }

  /**
   * Outcome hooks for handleClick. onStep and onStepPrevious handle wt/step clicks, and
   * onPromotionLinked fires before a linked campaign is resolved. onClickHandled fires after each
   * branch that does not return early.
   */
  public interface ClickCallback {
    void onClickHandled(String lowerCaseStrClick);

    void onPromotionLinked(String lowerCaseStrClick);

    void onStep(final long timestamp, String lowerCaseStrClick);

    void onStepPrevious(final long timestamp, String lowerCaseStrClick);
  }

  /**
   * campaign must be non-null, since its id is read before the try block. The pending campaign is
   * cleared and the click value and timestamp are stored before dispatch. The promotion, slide,
   * step, step-previous and none branches return without onClickHandled. An exception is logged
   * and also skips it.
   */
  public static void handleClick(final long timestamp, final String lowerCaseStrClick, final Campaign campaign,
                                 final ClickCallback callback) {
    if (!FlowStateHolder.getInstance().isOverlayState()) {
      ComponentRegistry.getInstance().reportClick(campaign.getCampaignId(), lowerCaseStrClick);
    }
    try {
      PromoManager.getInstance().setPendingCampaign(null);
      final String currentCampaignId = campaign.getCampaignId();
      PromoManager.getInstance().setPromoValue(currentCampaignId, lowerCaseStrClick);
      PromoManager.getInstance().recordTimestamp(campaign.getCampaignId(), timestamp);
      // Opens this app's details page in system settings, started from the tracked current
      // activity. Without an application context the intent carries no package data; without a
      // tracked activity nothing starts.
      if (isSettings(lowerCaseStrClick)) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        Context ctx = SdkFacade.getApplication();
        if (ctx != null) {
          intent.setData(Uri.parse("package:" + ctx.getPackageName()));
        }
        Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
        if (currentActivity != null) {
          currentActivity.startActivityForResult(intent, 0);
        }
      } else if (isPromotion(lowerCaseStrClick)) {
        final String sourceCampaignId = campaign.getCampaignId();
        final String sourceStepId = campaign.getCurrentStep() != null ? String.valueOf(campaign.getCurrentStep().getStepId()) : "";
        // A click inside a launcher campaign keeps the LAUNCHER type; otherwise the target
        // launches as LINKED_PROMOTION.
        final CampaignEnums.LaunchType launchType = (campaign.isLauncher()) ? CampaignEnums.LaunchType.LAUNCHER : CampaignEnums.LaunchType.LINKED_PROMOTION;
        callback.onPromotionLinked(lowerCaseStrClick);
        ClickActionHandler.handleLinkedPromotion(lowerCaseStrClick, launchType, sourceCampaignId, sourceStepId);
        return;

      } else if (isNextSlide(lowerCaseStrClick)) {
        // Slide moves are broadcast to listeners of NAVIGATE_BUTTON_PRESSED, with the direction in
        // the Slide extra.
        Bundle v = new Bundle();
        v.putString("Slide", "Next");
        BroadcastRegistry.getInstance().broadcast("walkme.sdk.NAVIGATE_BUTTON_PRESSED", v);
        return;

      } else if (isPreviousSlide(lowerCaseStrClick)) {
        Bundle v = new Bundle();
        v.putString("Slide", "Previous");
        BroadcastRegistry.getInstance().broadcast("walkme.sdk.NAVIGATE_BUTTON_PRESSED", v);
        return;

      } else if (isSafeStart(lowerCaseStrClick)) {
        final String sourceCampaignId = campaign.getCampaignId();
        final String sourceStepId = campaign.getCurrentStep() != null ? String.valueOf(campaign.getCurrentStep().getStepId()) : "";
        ClickActionHandler.handlePendingPromotion(lowerCaseStrClick, CampaignEnums.LaunchType.SAFE_START, sourceCampaignId, sourceStepId);
      } else if (isStepPrevious(lowerCaseStrClick)) {
        callback.onStepPrevious(timestamp, lowerCaseStrClick);
        return;
      } else if (isWalkMeStep(lowerCaseStrClick)) {
        callback.onStep(timestamp, lowerCaseStrClick);
        return;
      } else if (isSubmit(lowerCaseStrClick) || isCancel(lowerCaseStrClick)) {
        // no action besides the click callback
      } else if (isClose(lowerCaseStrClick)) {
        KeyboardVisibilityListener.hideKeyboardOnMainThread();
      } else if (isNone(lowerCaseStrClick)) {
        return;
      } else if (isCustom(lowerCaseStrClick)) {
        handleCustom(lowerCaseStrClick);
      } else {
        // Any unrecognised string is treated as a URL. openUrl receives the string as passed in,
        // not the re-lowercased form that was parsed.
        Uri u = Uri.parse(lowerCaseStrClick.toLowerCase());
        if (u == null) {
          return;
        }
        openUrl(lowerCaseStrClick, null);
      }
      callback.onClickHandled(lowerCaseStrClick);


    } catch (Exception e) {
      Logger.error("Could not process clk. error: %s", e.getMessage());

    }
  }
}
