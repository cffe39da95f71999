/*
 * Drives the policy dialog's widgets: it ticks opt-in boxes, picks a birth year through the year
 * picker, and taps accept or decline. It then reads the instruction colour, the 'n of m' counter
 * and the decline button's visibility. One test shows accept refused until every box is ticked and
 * the player is old enough. The other runs several sessions to show which answers are kept and
 * which policies come back.
 */
package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class bfgGdprPolicyDialogTest extends ConsentTestSupport {
    boolean instructionsWarn() {
        // White instruction text is read as the warning state: a refused accept sets it, and
        // ticking the missing box clears it.
        return ((TextView) view(R.id.gdpr_instructions)).getCurrentTextColor() == Color.WHITE;
    }

    void pickBirthYear(int year) {
        // Opens the year dialog, sets the picker directly and confirms it; idling the main looper
        // lets the chosen year reach the button before the caller reads it.
        tap(R.id.gdpr_year_button);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(year);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptNeedsEveryBoxTickedAndAnOldEnoughPlayer() throws Exception {
        // ageVerification with minimalAge 16 and two opt-in texts give two checkboxes and a year
        // button.
        newSession(startGame(), 200, "[" + policy("rules", "\"ageVerification\":true,\"minimalAge\":16",
                ",\"instructionText\":\"Tick both boxes\",\"optInText\":[\"One\",\"Two\"],\"minimalAgeVerificationText\":\"Born in\"") + "]", true);
        waitForPolicy("rules");
        TextView message = (TextView) view(R.id.gdpr_message);
        // The policy text's link reaches the message view as a URLSpan.
        assertEquals("https://example.com/rules", ((android.text.Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0].getURL());
        // This policy isn't optional, so it has no decline button, and as the only policy it shows
        // no counter.
        assertEquals(View.GONE, view(R.id.gdpr_decline_button).getVisibility());
        assertEquals(View.GONE, view(R.id.gdpr_dialog_number).getVisibility());
        assertFalse(instructionsWarn());

        LinearLayout boxes = (LinearLayout) view(R.id.gdpr_checkbox_container);
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        // One of two boxes ticked: accept is refused and the instructions warn.
        tap(R.id.gdpr_accept_button);
        assertTrue(instructionsWarn());

        // Both boxes ticked, but a player who turns 16 this year is not old enough.
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        // Ticking the last box clears the warning at once, with no new tap.
        assertFalse(instructionsWarn());
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Only a year is known, so for minimalAge 16 a player born 16 years ago is refused and one
        // born 17 years ago is accepted.
        pickBirthYear(thisYear - 16);
        assertEquals(String.valueOf(thisYear - 16), ((TextView) view(R.id.gdpr_year_button)).getText().toString());
        tap(R.id.gdpr_accept_button);
        assertTrue(instructionsWarn());
        // The refused accept has not completed the flow.
        assertFalse(mListener.calls.contains("completed"));

        pickBirthYear(thisYear - 17);
        tap(R.id.gdpr_accept_button);
        waitForCompletion();
        // The accepted report for 'rules' reaches the server after completion.
        com.telvator.bfglib.SdkTestSupport.runUntil("the report", () -> reported("rules", "accepted"));
    }

    @Test
    public void optionalPoliciesCanBeDeclinedAndOnlyUnansweredPoliciesShowLater() throws Exception {
        // 'first' is optional and carries ADS_CONTROL; 'second' is required and has no controls.
        String first = policy("first", "\"optional\":true", ADS_CONTROL);
        String second = policy("second", "\"optional\":false", "");
        ActivityController<ExampleGameActivity> game = startGame();
        newSession(game, 200, "[" + first + "," + second + "]", true);

        waitForPolicy("first");
        assertEquals("1 of 2", ((TextView) view(R.id.gdpr_dialog_number)).getText().toString());
        // Declining moves on to the next policy; it does not end the flow.
        tap(R.id.gdpr_decline_button);
        waitForPolicy("second");
        assertEquals("2 of 2", ((TextView) view(R.id.gdpr_dialog_number)).getText().toString());
        // The required policy offers no decline.
        assertEquals(View.GONE, view(R.id.gdpr_decline_button).getVisibility());
        tap(R.id.gdpr_accept_button);
        waitForCompletion();
        // The decline of 'first' is kept through its ADS control.
        assertFalse(bfgManager.didAcceptPolicyControl(ADS));

        // A policy published later is found in the next session and shown, alone, in the one after.
        newSession(game, 200, "[" + first + "," + second + "," + policy("third", "", "") + "]", false);
        com.telvator.bfglib.SdkTestSupport.runUntil("the new policy", bfgGdprPolicyHelper::isConsentRequired);
        newSession(game, 200, "[" + first + "," + second + "," + policy("third", "", "") + "]", true);
        waitForPolicy("third");
        // 'third' shows alone, with no counter, because 'first' and 'second' were already
        // answered.
        assertEquals(View.GONE, view(R.id.gdpr_dialog_number).getVisibility());
        tap(R.id.gdpr_accept_button);
        waitForCompletion();

        // A decline of a policy with no controls is not kept, so the policy shows again, and its
        // new dialog takes the answer.
        String fourth = "[" + first + "," + second + "," + policy("fourth", "\"optional\":true", "") + "]";
        // The first round declines 'fourth' and the second accepts it. The first decline isn't
        // kept, so each round finds the policy again.
        for (int button : new int[] {R.id.gdpr_decline_button, R.id.gdpr_accept_button}) {
            newSession(game, 200, fourth, false);
            com.telvator.bfglib.SdkTestSupport.runUntil("the policy", bfgGdprPolicyHelper::isConsentRequired);
            // Cleared so that this round's wait can't be met by the previous round's completion.
            mListener.calls.clear();
            newSession(game, 200, fourth, true);
            waitForPolicy("fourth");
            tap(button);
            waitForCompletion();
        }
    }
}
