/*
 * Shows one GDPR policy as a dialog with a title, policy text with clickable links, Accept and
 * optional Decline buttons, one checkbox per opt-in text, an optional birth-year picker and an
 * optional dialog-number label. onCreateView reads the arguments, sizes and centres the view,
 * builds the controls in decorateView and posts the shown notification. Checkbox changes and year
 * picks update the unchecked count and birth year, then rerun setButtonStates to dim or undim
 * Accept. onClick posts an accepted or declined notification carrying the policy id and controls.
 * The static last-clicked id, guarded by a static lock, drops repeat clicks for the same policy
 * across instances.
 */
package com.telvator.bfglib.bfgGdpr;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.YearPickerDialog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.util.HashMap;

/**
 * Dialog for displaying a single GDPR policy.</br>
 * The behavior of this Dialog is controlled by the configuration of the data instance {@code #DIALOG_CONFIG_ARG} and
 * by the number of other consent dialogs in the queue as specified by the data instance {@code #DIALOG_NUM_ARG}.
 */
public class bfgGdprPolicyDialog extends bfgGdprBaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Notification posted when the user accepts the policy.
	 */
	public static final String POLICY_ACCEPTED_NOTIFICATION = "gdpr_policy_accepted";
	/**
	 * Notification posted when the user declines the policy.
	 */
	public static final String POLICY_DECLINED_NOTIFICATION = "gdpr_policy_declined";
	/**
	 * Notification posted when this dialog is displayed.
	 */
	public static final String POLICY_SHOWN_NOTIFICATION = "gdpr_policy_shown";

    /**
     * Bundle keys of the accepted and declined notifications: the policy id string and the
     * serializable controls from the config.
     */
    static final String NOTIFICATION_POLICY_ID_ARG = "policy_id";
    static final String NOTIFICATION_CONTROLS_ARG = "controls";

    /**
     * Argument keys: the dialog number is a string shown as the dialog's label and hidden when
     * absent; the config is the serialized policy config.
     */
    static final String DIALOG_NUM_ARG = "dialog_num";
    static final String DIALOG_CONFIG_ARG = "config";

	/**
	 * Accept is never truly disabled: it is only dimmed and its content description changed, so
	 * clicks still reach onClick, which checks the rules itself.
	 */
	private static final float ENABLED_BUTTON_ALPHA  = 1.0F;
	private static final float DISABLED_BUTTON_ALPHA = 0.4F;

	/**
	 * Bundle keys for state that must survive recreation of the fragment.
	 */
	private static final String SAVESTATE_CHECKED_CHECKBOXES         = "SaveState_CheckedCheckboxes";
	private static final String SAVESTATE_BIRTH_YEAR                 = "SaveState_BirthYear";
	private static final String SAVESTATE_BIRTH_YEAR_SELECTED        = "SaveState_BirthYearSelected";
	private static final String SAVESTATE_HIGHLIGHT_INSTRUCTIONS     = "SaveState_HighlightInstructions";

    /**
     * The instruction text switches between the normal pair of colours and the error pair when the
     * user tries to accept too early.
     */
    private final static int sInstructionsErrorTextColor  = Color.WHITE;
	private final static int sInstructionsNormalBackgroundColor =  Color.rgb(245, 245, 245);
	private final static int sInstructionsNormalTextColor       =  Color.rgb(42, 42, 42);
	private final static int sInstructionsErrorBackgroundColor  =  Color.rgb(208, 0, 27);
	// If a user has been consenting/declining quickly that they might be able to double-click the
	// Consent/Decline buttons, which could result in the NOTIFICATION_CONTROLS_ARG being sent
	// twice. This lock prevents this from occurring by guaranteeing that only one notification
	// will be sent for the button in the currently open dialog.
	private static String sLastClickedPolicyId;
	/**
	 * Static, so a single lock covers every instance of this dialog along with the shared
	 * last-clicked id.
	 */
	private static final Object sPolicyClickInputLock = new Object();

    private final static String TAG = bfgGdprPolicyDialog.class.getSimpleName();

	private bfgGdprConfig.bfgGdprPolicyConfig mDialogConfig;
	/**
	 * Keyed by checkbox index, the checkbox tag; it holds only true entries, because unchecking
	 * removes the key.
	 */
	private HashMap<Integer, Boolean> mCheckedCheckboxes = new HashMap<>();
	private String mDialogNumber;
	/**
	 * Starts at the number of opt-in texts, minus boxes restored as checked; zero means every box
	 * is checked.
	 */
	private int mUnselectedCheckboxCount;
    /**
     * Defaults to the current year, so the computed age is 0 until the user picks a year.
     */
    private int mBirthYear = bfgUtils.getCurrentYear();
    private boolean mBirthYearHasBeenSelected = false;
	private boolean mInstructionTextIsHighlighted;

	@Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Arguments must be set before the dialog is shown; the bundle is used without a null
        // check.
        Bundle argsBundle = getArguments();
        mDialogNumber = argsBundle.getString(DIALOG_NUM_ARG);
        mDialogConfig = (bfgGdprConfig.bfgGdprPolicyConfig) argsBundle.getSerializable(DIALOG_CONFIG_ARG);

		View gdprDialogView = inflater.inflate(R.layout.gdpr_dialog, null);

		// The size comes from the base class helper and is applied before the view is centred.
		Point size = getLayoutSize(460, 290, 300, 450);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size.x, size.y);
        gdprDialogView.setLayoutParams(layoutParams);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Centres the view by hand; for example, a 1080-pixel-wide display and a 600-pixel-wide
        // dialog give x = (1080 - 600) / 2 = 240.
        gdprDialogView.setX((displayMetrics.widthPixels - size.x)/2);
        gdprDialogView.setY((displayMetrics.heightPixels - size.y)/2);

		if (savedInstanceState != null)
		{
			// Restored before decorateView so that the rebuilt checkboxes start checked and are
			// left out of the unchecked count.
			mCheckedCheckboxes = (HashMap) savedInstanceState.getSerializable(SAVESTATE_CHECKED_CHECKBOXES);
		}
		else
		{
			// A new dialog takes input, even for a policy answered earlier in this process.
			sLastClickedPolicyId = null;
		}
		decorateView(gdprDialogView, inflater);
		// Posted each time the view is created, including after recreation, with the policy id as
		// the notification object.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICY_SHOWN_NOTIFICATION, mDialogConfig.id), 0);

        return gdprDialogView;
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVESTATE_CHECKED_CHECKBOXES, mCheckedCheckboxes);
		outState.putInt(SAVESTATE_BIRTH_YEAR, mBirthYear);
		outState.putBoolean(SAVESTATE_BIRTH_YEAR_SELECTED, mBirthYearHasBeenSelected);
		outState.putBoolean(SAVESTATE_HIGHLIGHT_INSTRUCTIONS, mInstructionTextIsHighlighted);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Restores the rest of the saved state once the view exists; the map is read again and
			// applied to the checkboxes already added.
			mCheckedCheckboxes = (HashMap) savedInstanceState.getSerializable(SAVESTATE_CHECKED_CHECKBOXES);
			setCheckboxStates();

			mBirthYear = savedInstanceState.getInt(SAVESTATE_BIRTH_YEAR);
			mBirthYearHasBeenSelected = savedInstanceState.getBoolean(SAVESTATE_BIRTH_YEAR_SELECTED);

			View rootView = getView();
			// Restored before setButtonStates, which clears the highlight again if Accept turns
			// out to be enabled.
			setInstructionalTextHighlighting(rootView, savedInstanceState.getBoolean(SAVESTATE_HIGHLIGHT_INSTRUCTIONS));
			if (rootView != null)
			{
				showBirthYear(rootView);
				setButtonStates(rootView);
			}
		}
	}

	/**
	 * restore checkbox states from last onCreate()
	 */
	private void setCheckboxStates()
	{
		// Only checks boxes whose saved value is true and never unchecks any; the container is
		// hidden when there is no opt-in text.
		ViewGroup viewGroup = (ViewGroup)getView().findViewById(R.id.gdpr_checkbox_container);
		if ((mDialogConfig.optInText == null) || (mDialogConfig.optInText.size() == 0))
		{
			viewGroup.setVisibility(View.GONE);
		}
		else
		{
			viewGroup.setVisibility(View.VISIBLE);
			int checkboxCount = viewGroup.getChildCount();

			for (int i = 0; i < checkboxCount; ++i)
			{
				CheckBox checkBox=(CheckBox)viewGroup.getChildAt(i);
				Boolean checked = mCheckedCheckboxes.get(i);
				if ((checked != null) && checked)
				{
					checkBox.setChecked(true);
				}
			}
		}
	}

	/**
	 * Enable / Disable the Accept button based on business rules.
	 */
	private void setButtonStates(View container)
	{
		Button acceptButton = (Button) container.findViewById(R.id.gdpr_accept_button);
		Button declineButton = (Button) container.findViewById(R.id.gdpr_decline_button);

		// Enabling needs every box checked and a year selected, but not a passing age; the age is
		// checked only when Accept is clicked.
		if (acceptButtonShouldBeEnabled())
		{
			acceptButton.setContentDescription("enabledButton");
			acceptButton.setAlpha(ENABLED_BUTTON_ALPHA);
			setInstructionalTextHighlighting(container, false);
		}
		else
		{
			acceptButton.setContentDescription("disabledButton");
			acceptButton.setAlpha(DISABLED_BUTTON_ALPHA);
		}

		// When the policy is not optional, the Decline button was hidden in decorateView, so its
		// alpha is left alone.
		if (mDialogConfig.config.optional)
		{
			declineButton.setAlpha(ENABLED_BUTTON_ALPHA);
		}
	}

	private void decorateView(@NonNull View rootLayout, @NonNull LayoutInflater inflater)
    {
        TextView title = (TextView) rootLayout.findViewById(R.id.gdpr_title);
        title.setText(mDialogConfig.title);

        TextView message = (TextView) rootLayout.findViewById(R.id.gdpr_message);
        message.setText(mDialogConfig.spannedPolicyText);
        // Lets the links in the spanned policy text respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());

        Button acceptButton = (Button) rootLayout.findViewById(R.id.gdpr_accept_button);
		acceptButton.setTypeface(bfgViewUtil.getMontserratMediumTypeface(getContext()));
		// Clears any transformation such as theme all-caps, so the configured text is shown as
		// written.
		acceptButton.setTransformationMethod(null);
		acceptButton.setText(mDialogConfig.acceptButtonText);
        acceptButton.setOnClickListener(this);

		Button declineButton = (Button) rootLayout.findViewById(R.id.gdpr_decline_button);
		if (mDialogConfig.config.optional) // Should this button be displayed at all?
		{
			declineButton.setTypeface(bfgViewUtil.getMontserratMediumTypeface(getContext()));
			declineButton.setTransformationMethod(null);
			declineButton.setText(mDialogConfig.declineButtonText);
			declineButton.setOnClickListener(this);
		}
		else
		{
			declineButton.setVisibility(View.GONE);
		}
        TextView instructions = (TextView) rootLayout.findViewById(R.id.gdpr_instructions);
        if (mDialogConfig.instructionText != null)
        {
            instructions.setText(mDialogConfig.instructionText);
        }
        else
        {
            instructions.setVisibility(View.GONE);
        }

		LinearLayout checkboxContainer = (LinearLayout) rootLayout.findViewById(R.id.gdpr_checkbox_container);
		// Called from onCreateView, where the map is either empty or restored, so the count starts
		// correct for this instance.
		mUnselectedCheckboxCount = mDialogConfig.optInText.size();

		int i = 0;
		for (String optInText : mDialogConfig.optInText)
		{
			CheckBox checkbox = (CheckBox) inflater.inflate(R.layout.gdpr_checkbox, null);
			// The index tag links each checkbox to its key in mCheckedCheckboxes and survives
			// rebuilds because the order of the texts is the same.
			checkbox.setTag(i);
			// setTextAppearance without a Context exists only from API 23, so older devices use
			// the deprecated two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				checkbox.setTextAppearance(R.style.Gdpr_Light_CompoundButton_CheckBox);
			}
			else
			{
				checkbox.setTextAppearance(getContext(), R.style.Gdpr_Light_CompoundButton_CheckBox);
			}
			checkbox.setText(optInText);
			if (mCheckedCheckboxes.get(i) != null)
			{
				checkbox.setChecked(true);
				--mUnselectedCheckboxCount;
			}
			checkboxContainer.addView(checkbox);
			// The listener is attached after the initial setChecked, so a restored box is not
			// counted twice; attaching it first would decrement the count again through
			// onCheckedChanged.
			checkbox.setOnCheckedChangeListener(this);

			++i;
		}

        LinearLayout ageVerificationContainer = (LinearLayout)rootLayout.findViewById(R.id.gdpr_age_verification_container);
        if (mDialogConfig.config.ageVerification)
        {
            ageVerificationContainer.setVisibility(View.VISIBLE);
			TextView gdprMinimalAgeVerificationText = (TextView)ageVerificationContainer.findViewById(R.id.gdpr_minimal_age_verification_text);
			gdprMinimalAgeVerificationText.setText(mDialogConfig.minimalAgeVerificationText);

			TextView gdprYearButton = (TextView)ageVerificationContainer.findViewById(R.id.gdpr_year_button);

			showBirthYear(ageVerificationContainer);

            gdprYearButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
					// Set as soon as the picker is opened, even before a year is chosen; the
					// buttons are refreshed only when a year is picked.
					mBirthYearHasBeenSelected = true;

                    YearPickerDialog yearPickerDialog = new YearPickerDialog();
                    yearPickerDialog.showYearPicker(getActivity(), mBirthYear, new YearPickerDialog.YearPickerCallback()
                    {
                        @Override
                        public void onYearPicked(int year)
                        {
                            mBirthYear = year;
                            // Uses the root view from getView, since this runs later, when the
                            // fragment may have been recreated.
                            showBirthYear(getView());
							setInstructionalTextHighlighting(getView(), false);
							setButtonStates(getView());

                        }
                    });
                }
            });
        }
        else
        {
			ageVerificationContainer.setVisibility(View.GONE);
			// Without age verification, a birth year of 1900 marked as selected leaves the Accept
			// state dependent on the checkboxes alone.
			mBirthYear = 1900;
			mBirthYearHasBeenSelected = true;
        }

		TextView dialogNumber = (TextView) rootLayout.findViewById(R.id.gdpr_dialog_number);
		if (mDialogNumber != null)
		{
			dialogNumber.setText(mDialogNumber);
		}
		else
		{
			dialogNumber.setVisibility(View.GONE);
		}

		setButtonStates(rootLayout);
    }

    @Override
    public void onCheckedChanged(@NonNull CompoundButton checkBox, boolean isChecked)
    {
		// Keeps the unchecked count and the map in step; each change clears the error highlight
		// and recomputes the Accept appearance.
		if (isChecked)
		{
			--mUnselectedCheckboxCount;
			mCheckedCheckboxes.put((Integer)checkBox.getTag(), true);
		}
		else // unchecked
		{
			++mUnselectedCheckboxCount;
			mCheckedCheckboxes.remove((Integer)checkBox.getTag());
		}
		setInstructionalTextHighlighting(getView(), false);
		setButtonStates(getView());
    }

	@Override
    public void onClick(@NonNull View buttonView)
    {
        // The check and the update of the last-clicked id happen under one lock, so two clicks
        // cannot both pass the duplicate test.
        synchronized (sPolicyClickInputLock)
        {
			String policyId = mDialogConfig.id;
			// A click is dropped only when both ids are non-empty and match ignoring case; an
			// empty policy id never blocks a later click.
			if ((TextUtils.isEmpty(sLastClickedPolicyId) == false)
					&& (TextUtils.isEmpty(policyId) == false)
					&& (sLastClickedPolicyId.equalsIgnoreCase(policyId)))
			{
				// Discarding this input event, assume that a previous input action was already fired off.
				bfgLog.debug(TAG, "An input event has already been received for this policy. Discarding duplicate/lagging event.");
			}
			else
			{
				// Recorded before any notification is posted; the failure branches below reset it
				// so that the user can click again.
				sLastClickedPolicyId = policyId;
				try
				{
					if (buttonView.getId() == R.id.gdpr_accept_button)
					{
						bfgLog.debug(TAG, "Accept button clicked");
						// Unlike the Accept appearance, this requires a passing age rather than a
						// selected year.
						if (acceptButtonBusinessRulesHaveBeenMet())
						{
							// Cleared so a later dialog instance does not see these checks; the
							// notification carries only the id and controls.
							mCheckedCheckboxes.clear();
							Bundle bundle = new Bundle();
							bundle.putString(NOTIFICATION_POLICY_ID_ARG, policyId);
							// Accept adds controls only when present, while Decline below always
							// puts them, possibly as null.
							if (mDialogConfig.controls != null)
							{
								bundle.putSerializable(NOTIFICATION_CONTROLS_ARG, mDialogConfig.controls);
							}

							NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICY_ACCEPTED_NOTIFICATION, bundle), 0);
						}
						else // failed Accept button business rules
						{
							// Reset so the user can fix the checkboxes or year and click Accept
							// again.
							sLastClickedPolicyId = null;
							setInstructionalTextHighlighting(getView(), true);
						}
					}
					else // Decline button
					{
						bfgLog.debug(TAG, "Decline button clicked");
						Bundle bundle = new Bundle();
						bundle.putString(NOTIFICATION_POLICY_ID_ARG, policyId);
						bundle.putSerializable(NOTIFICATION_CONTROLS_ARG, mDialogConfig.controls);
						NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICY_DECLINED_NOTIFICATION, bundle), 0);
					}
				}
				catch (ClassCastException cce)
				{
					// Reset so that a failed click does not block the next one.
					bfgLog.e(TAG, "Unable to handle GDPR button click - context is not an activity");
					sLastClickedPolicyId = null;
				}
			}
        }
    }

	/**
	 * Show/Hide highlighting of the instructional text when the user has not met all accept button business rules.
	 */
	private void setInstructionalTextHighlighting(View container, boolean showHighlighting)
	{
		TextView instructionView = (TextView)container.findViewById(R.id.gdpr_instructions);
		// When the instructions are hidden because there is no instruction text, nothing changes,
		// including the saved flag.
		if (instructionView.getVisibility() == View.VISIBLE)
		{
			mInstructionTextIsHighlighted = showHighlighting;
			if (mInstructionTextIsHighlighted)
			{
				instructionView.setBackgroundColor(sInstructionsErrorBackgroundColor);
				instructionView.setTextColor(sInstructionsErrorTextColor);
			}
			else
			{
				instructionView.setBackgroundColor(sInstructionsNormalBackgroundColor);
				instructionView.setTextColor(sInstructionsNormalTextColor);
			}
		}
	}

	/**
	 * Show the selected birth year if age verification is enabled in the dialog config
	 */
	private void showBirthYear(View ageVerificationContainer)
    {
        // Does nothing unless age verification is on and the year button is found in the given
        // view.
        if (mDialogConfig.config.ageVerification && (ageVerificationContainer != null))
        {
			TextView gdprYearButton = (TextView) ageVerificationContainer.findViewById(R.id.gdpr_year_button);
			if (gdprYearButton != null)
			{
				gdprYearButton.setText(String.valueOf(mBirthYear));
			}
        }
    }

	private boolean allCheckboxesChecked()
	{
		// With no opt-in texts the count starts at 0, so this holds at once.
		return mUnselectedCheckboxCount == 0;
	}

	private boolean ageIsVerified()
	{
		boolean result = true;
		if (mDialogConfig.config.ageVerification)
		{
			// Uses only whole years and needs the age strictly above the minimum; with a minimum
			// of 16, a birth year 16 years back gives age 16 and fails, while 17 years back
			// passes.
			int age = bfgUtils.getCurrentYear() - mBirthYear;
			result = (age > mDialogConfig.config.minimalAge);
		}
		return result;
	}

	private boolean acceptButtonShouldBeEnabled()
	{
		// Decides only the Accept appearance; the click path uses
		// acceptButtonBusinessRulesHaveBeenMet instead.
		return (allCheckboxesChecked() && mBirthYearHasBeenSelected);
	}

	/**
	 * @return true if Accept button should allow dialog to be completely dismissed.
	 */
	private boolean acceptButtonBusinessRulesHaveBeenMet()
	{
		return allCheckboxesChecked() && ageIsVerified();
	}

}
