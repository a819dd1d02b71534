/*
 * Tests the rating prompt: when it comes due, what a submitted rating and message lead to, and how
 * Never stops it. promptDue backdates the saved last-shown time before launching, so the launched
 * screen finds the prompt due and the latest dialog is that prompt. find and submit then reach the
 * dialog's views by walking its tree by view type and by button text, not by id.
 */
package com.drarilia.tornadovpn.free;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RatePromptTest extends AppTest {

    /**
     * 11 × 24 × 3600 × 1000 = 950,400,000 ms, eleven days, more than the ten days named by the
     * first test.
     */
    private static final long ELEVEN_DAYS = 11L * 24 * 3600 * 1000;

    private Dialog promptDue() {
        // commit() writes synchronously, so the backdated time is stored before launch() reads it.
        app.getSharedPreferences("lastTimeShowRate", Context.MODE_PRIVATE).edit()
                .putLong("timeShowRate", System.currentTimeMillis() - ELEVEN_DAYS).commit();
        launch();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void submit(Dialog dialog, float stars, String message) {
        RatingBar stars5 = find(content(dialog), RatingBar.class);
        // The listener is called directly with fromUser true, so the dialog treats the rating as
        // one the user set.
        stars5.getOnRatingBarChangeListener().onRatingChanged(stars5, stars, true);
        find(content(dialog), EditText.class).setText(message);
        findByText(content(dialog), "Submit").performClick();
    }

    @Test
    public void promptIsDueOnlyAfterTenDays() {
        launch();
        // Without backdating, launching shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(promptDue() != null);
    }

    @Test
    public void submittedFeedbackIsSentAndThanked() {
        submit(promptDue(), 3, "Slow at night");

        assertTrue(waitFor(5000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(string(R.string.tnx_for_send_report_comment), ShadowToast.getTextOfLatestToast());
        // The first /feedback record holds the fields the app sent.
        Map<String, String> sent = server.received.get("/feedback").get(0);
        assertEquals("Slow at night", sent.get("message"));
        // The rating arrives as text, so it is parsed before it is compared.
        assertEquals(3.0, Double.parseDouble(sent.get("rating")), 0);
        assertEquals(app.getAndroidId(), sent.get("deviceId"));
        assertFalse(app.shouldShowRate());
    }

    @Test
    public void refusedFeedbackSaysItFailed() {
        // Rating 2 with an empty message counts as incomplete feedback, which the app must report
        // as a failure.
        submit(promptDue(), 2, "");

        assertTrue(waitFor(5000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(string(R.string.faild_to_send_report_comment), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void neverStopsThePrompt() {
        findByText(content(promptDue()), "Never").performClick();

        // Backdating again after Never shows that the stop holds even when the prompt would be due
        // by time.
        app.getSharedPreferences("lastTimeShowRate", Context.MODE_PRIVATE).edit()
                .putLong("timeShowRate", System.currentTimeMillis() - ELEVEN_DAYS).commit();
        assertFalse(app.shouldShowRate());
    }
}
