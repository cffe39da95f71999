/*
 * Shows an in-game prompt asking the player to rate the app and routes the answer: rating opens
 * the configured review URL, "later" closes the prompt, and declining opens a feedback survey
 * followed by a thank-you dialog. Callers get the singleton through sharedInstance, which calls
 * waitUntilOpen on a gateway that only initialize opens, so initialize has to run first. Static
 * flags shared by the outer class and its dialog fragments track whether a prompt is open and
 * whether prompting is enabled. The stored "rating_happened" setting stops both the automatic
 * prompt and the main menu rate button. Each dialog pauses the app when it is built and resumes it
 * when its fragment stops.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Locale;

public class bfgRating {

  private static final String TAG = bfgRating.class.getSimpleName();
  /**
   * True while a rating flow is on screen; ratingConditionsHaveBeenMet checks it first so a second
   * rating dialog is not stacked on the first. It is cleared by rateApp (when a review URL
   * exists), later, the rating fragment's onStop, the survey close button and both thank-you
   * buttons.
   */
  private static boolean sRatingsPromptOpen = false;
  /**
   * Created eagerly at class load, so the constructor reads the ratings_prompt setting at that
   * moment, not when initialize is called.
   */
  private static final bfgRating sSharedInstance = new bfgRating();
  // No initializer: it would run after the constructor above and undo the ratings_prompt value.
  private static boolean sRatingEnabled;
  private static final Gateway sGateway = new Gateway(TAG);

  /**
   * Both names are posted through NSNotificationCenter with no payload: OPENED from
   * showRatingAlert, CLOSED from rateApp (only when a review URL exists), later and showSurvey.
   */
  public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
  public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";

  public static final String BFG_RATING_BUTTON = "button";
  /**
   * These values are what logForReporting records: yes from rateApp, no from showSurvey, later
   * from later.
   */
  public static final String BFG_RATING_YES = "yes";
  public static final String BFG_RATING_NO = "no";
  public static final String BFG_RATING_LATER = "later";

  //attempt to read in config settings for ratings
  private bfgRating() {
    bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
    sRatingEnabled = false;
    // A missing setting defaults to 1, so prompting starts enabled; any other stored value, such
    // as 0 or 2, leaves it disabled.
    if (1 == bfgSettings.getInteger("ratings_prompt", 1)) {
      sRatingEnabled = true;
    }
  }

  @NonNull
  public static bfgRating sharedInstance() {
    sGateway.waitUntilOpen();
    return sSharedInstance;
  }

  public static void initialize() {
    bfgLog.debug(TAG, "STARTUP: initialize called and completed");
    // Releases any thread blocked in sharedInstance.
    sGateway.open();
  }

  //rates the app directly from the ratings button on the main menu
  public void mainMenuRateApp() {
    // Does not consult ratingConditionsHaveBeenMet, so it runs even when prompting is disabled or
    // rating_happened is already set.
    rateApp();
  }

  /**
   * A null activity is resolved to the top-most activity separately by the check and by
   * showRatingAlert.
   */
  public void userDidSignificantEvent(@Nullable Activity activity) {
    if (ratingConditionsHaveBeenMet(activity)) {
      showRatingAlert(activity);
    }
  }

  public void mainMenuGiveFeedback(@Nullable Activity activity) {
    showSurvey(activity);
  }

  public boolean canShowMainMenuRateButton() {
    // Stays true until disableRatingsPermanently stores rating_happened, which happens from
    // rateApp or showSurvey.
    return !bfgSettings.getBoolean("rating_happened", false);
  }

  //could be used if the game is in a state where ratings shouldn't show (such as tutorial)
  public void disableRatingsPrompt() {
    bfgLog.debug(TAG, "Disabling ratings prompt.");
    // Changes only the in-memory flag; it is recomputed from ratings_prompt on the next class
    // load.
    sRatingEnabled = false;
  }

  //could be used after mabu code has posted a specific "high point" event,
  //(such as winning stage 1) though can be used w/o events
  public void enableRatingsPrompt() {
    bfgLog.debug(TAG, "Enabling ratings prompt.");
    // Does not clear rating_happened, so after the player has rated or declined, the prompt still
    // stays blocked.
    sRatingEnabled = true;
  }

  /**
   * Runs the checks in order and returns false, with a logged reason, at the first one that fails;
   * true only when none fails.
   */
  public boolean ratingConditionsHaveBeenMet(@Nullable Activity activity) {
    if (sRatingsPromptOpen) {
      bfgLog.debug(TAG, "Not launching ratings: Attempting to display second instance of ratings dialog.");
      return false;
    }

    if (activity == null) {
      activity = bfgManager.sharedInstance().getTopMostViewController();
      if (activity == null) {
        bfgLog.debug(TAG, "Not launching ratings: Null activity.");
        return false;
      }
    }

    if (activity instanceof bfgBrandingViewController) {
      bfgLog.debug(TAG, "Not launching ratings: Branding is showing.");
      return false;
    }

    // showRatingAlert casts the activity to FragmentActivity to reach its support fragment
    // manager, so this check guards that cast.
    if (!(activity instanceof FragmentActivity)) {
      bfgLog.debug(TAG, "Not launching ratings: Activity is not a FragmentActivity.");
      return false;
    }

    if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
      bfgLog.debug(TAG, "Not launching ratings: No internet.");
      return false;
    }

    if (bfgSettings.getBoolean("rating_happened", false)) {
      bfgLog.debug(TAG, "Not launching ratings: user has already actioned on ratings prompt.");
      return false;
    }

    if (!sRatingEnabled) {
      bfgLog.debug(TAG, "Not launching ratings: Ratings disabled.");
      return false;
    }

    return true;
  }

  /**
   * Performs no checks of its own; a non-null activity that is not a FragmentActivity makes the
   * cast below throw ClassCastException.
   */
  public void showRatingAlert(@Nullable Activity activity) {
    if (activity == null) {
      activity = bfgManager.sharedInstance().getTopMostViewController();
    }
    if (activity != null) {
      RatingsDialogFragment ratings = new RatingsDialogFragment();
      ratings.show(((FragmentActivity) activity).getSupportFragmentManager(), "tag");
      bfgLog.d(TAG, "BFG SDK - Displaying rating dialog.");
      // Set right after show rather than waiting for onStart, because the fragment transaction
      // runs later and a second call in between must already see the flag.
      sRatingsPromptOpen = true;
      NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null), 0);
    }
  }

  /**
   * Declining path: records "no", stores rating_happened and posts CLOSED at once, while the
   * survey is still on screen.
   */
  public void showSurvey(@Nullable Activity activity) {
    if (activity == null) {
      activity = bfgManager.sharedInstance().getTopMostViewController();
    }
    if (activity != null) {
      SurveyDialogFragment survey = new SurveyDialogFragment();
      survey.show(((FragmentActivity) activity).getSupportFragmentManager(), "tag");

      bfgLog.d(TAG, "BFG SDK - Displaying survey dialog.");
      logForReporting(BFG_RATING_NO);
      disableRatingsPermanently();
      //signal to mabu that rating alert is done
      NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
    }

  }

  /**
   * "yes" is recorded even when no review_url is configured; in that case nothing else happens:
   * the flag is not cleared, CLOSED is not posted and rating_happened is not stored.
   */
  public void rateApp() {
    logForReporting(BFG_RATING_YES);
    String reviewURL = bfgSettings.getString("review_url", null);
    if (reviewURL != null) {
      bfgLog.debug(TAG, "reviewURL:" + reviewURL);
      // The session end event is set before navigating away to the review page.
      bfgManager.sharedInstance().setSessionEndEvent("rate");
      bfgManager.sharedInstance().navigateToURL(reviewURL);
      //signal to mabu that rating alert is done
      NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
      sRatingsPromptOpen = false;
      disableRatingsPermanently();
    }
  }

  //signal to mabu that rating alert is done
  public void later() {
    // Neither sRatingEnabled nor rating_happened is touched, so a later significant event can show
    // the prompt again.
    logForReporting(BFG_RATING_LATER);
    sRatingsPromptOpen = false;
    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
  }

  private void logForReporting(final String ratingType) {
    bfgReportingInternal.updateRatingType(ratingType);
  }

  /**
   * Clears the in-memory flag and sets rating_happened, then writes the settings, so
   * ratingConditionsHaveBeenMet and canShowMainMenuRateButton reject from now on.
   */
  private void disableRatingsPermanently() {
    sRatingEnabled = false;
    bfgSettings.set("rating_happened", true);
    bfgSettings.write();
  }

  /**
   * Rating dialog with yes, later, no and close controls: yes calls rateApp, later and close call
   * later, and no calls showSurvey.
   */
  public static class RatingsDialogFragment extends DialogFragment {

    /**
     * Assigned in onCreateDialog; null until the dialog is built.
     */
    public Button positiveButton = null;
    public Button neutralButton = null;
    public Button negativeButton = null;

    //mark the ratings prompt as open while the dialog is visible
    @Override
    public void onStart() {
      super.onStart();
      // Sets the flag again when the fragment restarts, for example after the app returns from the
      // background, since onStop cleared it.
      sRatingsPromptOpen = true;
    }

    //resume app - needed to re-enable app processing once the dialog is closed
    @Override
    public void onStop() {
      super.onStop();
      // Clears the flag on every stop, including a dismiss from any button, and resumeApp balances
      // the pauseApp in onCreateDialog.
      sRatingsPromptOpen = false;
      bfgManager.resumeApp();
    }

    //Note:  Using Dialog Fragments vs Alert Dialogs because alerts create and maintain a window
    // that outlives the invoking activity and leaves the menu open and operative.  Notice that we
    // are pausing and resuming the game to prevent processing once the dialog is launched, as well as
    // prevent any actions until the dialog is closed.
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
      final Activity activity = getActivity();
      LayoutInflater inflater = LayoutInflater.from(activity);

      // The layout and every view below are looked up by resource name through getResourceId.
      final View dialogView = inflater.inflate(bfgUtils.getResourceId(activity, "layout", "ratings_prompt"), null);

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
      dialogBuilder.setView(dialogView);

      final AlertDialog ratingsDialog = dialogBuilder.create();
      // A touch outside the dialog does not close it.
      ratingsDialog.setCanceledOnTouchOutside(false);

      ratingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      TextView alertText = (TextView) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "ratings_alert_text"));
      // The resource string is used as a format with the app display name as its argument.
      alertText.setText(String.format(Locale.US, bfgUtils.getStringFromRes("bfgratings_alert_text"), bfgUtils.getAppDisplayName()));

      positiveButton = (Button) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "positive_button"));
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
          bfgRating.sharedInstance().rateApp();
        }
      });

      neutralButton = (Button) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "neutral_button"));
      neutralButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          bfgRating.sharedInstance().later();
          dismiss();
        }
      });

      negativeButton = (Button) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "negative_button"));
      negativeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Passes the host activity so the survey is shown through the same support fragment
          // manager.
          bfgRating.sharedInstance().showSurvey(getActivity());
          dismiss();
        }
      });

      ImageButton close_button = (ImageButton) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
      close_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          bfgRating.sharedInstance().later();
          dismiss();
        }
      });

      //We need to wait for the dialog to be shown to get the correct size
      ratingsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          bfgAlertUtils.fixFontSize(activity, (AlertDialog) dialog);
        }
      });

      // Paused here and resumed in onStop.
      bfgManager.pauseApp();

      return ratingsDialog;
    }
  }

  /**
   * Feedback survey with three reason checkboxes and a comment field; submit sends the answers
   * only if something was entered, then shows the thank-you dialog.
   */
  public static class SurveyDialogFragment extends DialogFragment {
    public CheckBox checkBoxConfused = null;
    public CheckBox checkBoxNoReward = null;
    public CheckBox checkBoxTechIssue = null;
    public EditText editTextComments = null;
    public ScrollView sv = null; //required for smooth scrolling into the edittext area when the users starts typing
    public Button buttonSubmit = null;
    /**
     * Static, so every survey instance shares it; the layout listener of the most recently built
     * survey sets it.
     */
    public static boolean softkeyboardIsUp = false; //tracks whether the softkeyboard screen real-estate should be used when scrolling the dialog window

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
      final Activity activity = getActivity();
      LayoutInflater inflater = LayoutInflater.from(activity);

      final View dialogView = inflater.inflate(bfgUtils.getResourceId(activity, "layout", "ratings_survey"), null);

      // The largest height seen is taken as the full height. Example: the first layout is 800 px,
      // so largestHeight becomes 800; the keyboard shrinks the view to 500, so the flag turns
      // true; back at 800 the heights are equal, so it turns false.
      dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        private int largestHeight = 0;

        @Override
        public void onGlobalLayout() {
          int currentHeight = dialogView.getHeight();
          if (currentHeight > largestHeight) {     //softkeyboard is not up
            largestHeight = currentHeight;
          } else if (currentHeight < largestHeight) { //softkeyboard is up and the view is compressed to accomodate it
            softkeyboardIsUp = true;
          } else {
            softkeyboardIsUp = false;
          }
        }
      });

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
      dialogBuilder.setView(dialogView);

      final AlertDialog surveyDialog = dialogBuilder.create();
      surveyDialog.setCanceledOnTouchOutside(false);

      surveyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      //Set full screen
      surveyDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Resize mode makes the window shrink when the keyboard appears, which is the change the
      // height listener detects.
      surveyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

      TextView tv = (TextView) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "textview_detail_request"));
      String detailRequestStringUnformatted = bfgUtils.getStringFromRes("ratings_txtview_txt_detail_request_placeholder");
      // The string is formatted with the display name and a color value, then rendered as HTML.
      tv.setText(Html.fromHtml(String.format(Locale.US, detailRequestStringUnformatted, bfgUtils.getAppDisplayName(), bfgUtils.getColorFromRes("darkred"))));

      checkBoxConfused = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_confused"));
      checkBoxNoReward = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_no_reward"));
      checkBoxTechIssue = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_tech_issue"));
      editTextComments = (EditText) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "edittext_comments"));
      sv = (ScrollView) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "survey_scrollview"));

      editTextComments.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (!softkeyboardIsUp) { //scroll only if the softkeyboard is not yet up, to avoid screen scroll jerking in updated portrait screen orientation
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                sv.smoothScrollTo(0, editTextComments.getTop());
              }
            }, 500); //delay the scroll by half a second to allow time for the softkeyboard to come up
          }
          return false; //false so the touch event isn't consumed and the regular touch event behaviour show the selected edittext cursor.
        }
      });

      buttonSubmit = (Button) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "btnSubmit"));
      buttonSubmit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String textComments = editTextComments.getText().toString();
          // matches("") is true only for the empty string, so whitespace-only text counts.
          // Example: no boxes checked and a comment of "  " still sends the data.
          if (checkBoxConfused.isChecked() ||
              checkBoxNoReward.isChecked() ||
              checkBoxTechIssue.isChecked() ||
              !textComments.matches("")) {
            bfgReporting.sharedInstance().sendSurveyData(checkBoxConfused.isChecked(),
                                                         checkBoxNoReward.isChecked(),
                                                         checkBoxTechIssue.isChecked(),
                                                         editTextComments.getText().toString());
          }
          // The thank-you dialog is shown whether or not anything was sent.
          new ThankYouDialogFragment().show(getFragmentManager(), "tag");
          SurveyDialogFragment.this.dismiss();
        }
      });

      ImageButton close_button = (ImageButton) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
      close_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          SurveyDialogFragment.this.dismiss();
          // Closing skips the thank-you dialog and clears the prompt flag directly.
          sRatingsPromptOpen = false;
        }
      });

      bfgManager.pauseApp();

      return surveyDialog;
    }

    @Override
    public void onStop() {
      super.onStop();
      // Balances the pauseApp in onCreateDialog.
      bfgManager.resumeApp();
    }
  }

  /**
   * Final confirmation after survey submit; both its buttons dismiss it and clear the prompt flag.
   */
  public static class ThankYouDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
      final Activity activity = getActivity();
      LayoutInflater inflater = LayoutInflater.from(activity);

      final View dialogView = inflater.inflate(bfgUtils.getResourceId(activity, "layout", "ratings_thanks"), null);

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
      dialogBuilder.setView(dialogView);

      final AlertDialog thanksDialog = dialogBuilder.create();
      thanksDialog.setCanceledOnTouchOutside(false);

      thanksDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      Button positive_button = (Button) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "positive_button"));
      positive_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ThankYouDialogFragment.this.dismiss();
          sRatingsPromptOpen = false;
        }
      });

      ImageButton close_button = (ImageButton) dialogView.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
      close_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sRatingsPromptOpen = false;
          ThankYouDialogFragment.this.dismiss();
        }
      });

      bfgManager.pauseApp();

      return thanksDialog;
    }

    @Override
    public void onStop() {
      super.onStop();
      // Balances the pauseApp in onCreateDialog.
      bfgManager.resumeApp();
    }
  }
}
