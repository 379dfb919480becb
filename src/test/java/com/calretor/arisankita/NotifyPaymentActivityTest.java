/*
 * Follows one bill from the outstanding list through NotifyPaymentActivity and back. An empty
 * reference keeps the form open with an alert, while a filled one finishes it with
 * NOTIFY_PAYMENT_CODE. Once that result reaches MainActivity, the bill row turns to Update and
 * carries the sent reference.
 */
package com.calretor.arisankita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class NotifyPaymentActivityTest extends AppTest {

    /**
     * Reads the first outstanding row's button text; it is polled while the list reloads.
     */
    static String notifyButton(ListView bills) {
        return ((TextView) row(bills, 0).findViewById(R.id.btnNotify)).getText().toString();
    }

    @Test
    public void sentReferenceWaitsForConfirmationAndTheBillShowsUpdate() {
        MainActivity main = startMain("andi-token");
        main.setCurrentMenu(3);
        final ListView bills = main.findViewById(R.id.outstanding);
        row(bills, 0).findViewById(R.id.btnNotify).performClick();
        final NotifyPaymentActivity notify = startNext(main, NotifyPaymentActivity.class);
        // The form shows the group, lap number, due date, payment details and the send button, in
        // this order.
        assertEquals(Arrays.asList("Arisan Melati", "Lap #2", "30-Nov-2026", "Bank Mandiri 123-456-789 a.n. Andi Wijaya",
                "Send"), texts(notify.getWindow().getDecorView().findViewById(android.R.id.content)));

        notify.findViewById(R.id.btnSend).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("Please enter the payment reference.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(notify.isFinishing());

        ((TextView) notify.findViewById(R.id.reference)).setText("TRX-777 \u2013 BCA");
        notify.findViewById(R.id.btnSend).performClick();
        waitFor(notify::isFinishing);
        assertEquals(GlobalParameters.NOTIFY_PAYMENT_CODE, shadowOf(notify).getResultCode());

        // The result is handed to MainActivity by hand, matched to the Intent that started the
        // form.
        shadowOf(main).receiveResult(notify.getIntent(), GlobalParameters.NOTIFY_PAYMENT_CODE, null);
        // The list is not reloaded at once, so the button is polled until its label ends with
        // Update.
        waitFor(() -> notifyButton(bills).endsWith("Update"));
        row(bills, 0).findViewById(R.id.btnNotify).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals("TRX-777 \u2013 BCA", again.getStringExtra("reference"));
    }
}
