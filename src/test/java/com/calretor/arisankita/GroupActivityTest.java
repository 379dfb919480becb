/*
 * Opens GroupActivity as a member does, from MainActivity's admin screen, and checks the bills,
 * history and subscription tabs against the data ArisanServer serves. It also checks the confirm
 * flow's local refusal, the server refusal and the gateway failure, and the refusal of a
 * non-admin. Results are polled with waitFor, because they arrive through the main looper after
 * the requests.
 */
package com.calretor.arisankita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class GroupActivityTest extends AppTest {

    /** The admin screen of the member's administered group at the position. */
    static GroupActivity openGroup(String token, int position) {
        // Menu position 2 is the admin screen, in MainActivity's mScreens order.
        MainActivity main = startMain(token);
        main.setCurrentMenu(2);
        // The row is bound through the adapter rather than taken from the laid-out list. Its click
        // starts GroupActivity, which startNext then builds from the recorded intent.
        row(main.findViewById(R.id.admin_groups), position).performClick();
        final GroupActivity group = startNext(main, GroupActivity.class);
        // The bills adapter appears only once the admin data has been applied; the refusal test
        // relies on it staying null.
        waitFor(() -> ((ListView) group.findViewById(R.id.bills)).getAdapter() != null);
        return group;
    }

    static String status(ListView bills, int position) {
        // A fresh row is bound on each call, so the status reflects the adapter's data after a
        // confirm.
        return ((TextView) row(bills, position).findViewById(R.id.status)).getText().toString();
    }

    static AlertDialog dialog(String title) {
        // Takes the latest dialog of any kind and fails unless its title matches.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void confirmsTheTickedPaymentsInOneBatch() {
        GroupActivity group = openGroup("andi-token", 0);
        assertEquals("Arisan Melati", group.getTitle());
        final ListView bills = group.findViewById(R.id.bills);
        // The melati group has four bills; texts returns a row's shown texts in layout order.
        assertEquals(4, bills.getAdapter().getCount());
        assertEquals(Arrays.asList("Andi", "Rp. 100,000.00", "\uf0d6 Unpaid"), texts(row(bills, 0)));
        // Row 2's checkbox is hidden, so that bill cannot be ticked.
        assertEquals(View.INVISIBLE, row(bills, 2).findViewById(R.id.bill_select).getVisibility());

        // These views are built only for the click, so the ticks reach the confirm only through
        // state that the clicks leave outside them.
        row(bills, 1).findViewById(R.id.bill_select).performClick();
        row(bills, 3).findViewById(R.id.bill_select).performClick();
        group.findViewById(R.id.btnConfirm).performClick();
        // The test waits on the last ticked row and then checks the other one. One confirm settles
        // both, while the unticked row 0 stays Unpaid.
        waitFor(() -> status(bills, 3).endsWith("Paid"));
        assertTrue(status(bills, 1).endsWith("Paid"));
        assertTrue(status(bills, 0).endsWith("Unpaid"));
        // A confirmed bill's checkbox is hidden, as row 2's was.
        assertEquals(View.INVISIBLE, row(bills, 1).findViewById(R.id.bill_select).getVisibility());
    }

    @Test
    public void confirmNeedsATickAndShowsARefusal() throws Exception {
        GroupActivity group = openGroup("andi-token", 0);
        // With nothing ticked, the confirm is refused locally by a No Selection dialog, which is
        // checked at once without waiting.
        group.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please select payment to be confirmed.", shadowOf(dialog("No Selection")).getMessage());

        // The group has been handed to another admin meanwhile.
        mServer.mData.getJSONArray("groups").getJSONObject(0).put("admin", 2);
        // The served data changed after the screen loaded, so only the confirm request sees the
        // new admin.
        final ListView bills = group.findViewById(R.id.bills);
        row(bills, 0).findViewById(R.id.bill_select).performClick();
        group.findViewById(R.id.btnConfirm).performClick();
        // The wait checks the title because the No Selection dialog stays the latest one until the
        // server's refusal arrives.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
                && "Confirm Payments".equals(shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
        assertEquals("Only the group's admin can confirm payments.", shadowOf(dialog("Confirm Payments")).getMessage());
        // A refused confirm leaves the bill unpaid and the outstanding list shown.
        assertTrue(status(bills, 0).endsWith("Unpaid"));
        assertTrue(group.findViewById(R.id.outstanding_bills).isShown());

        // From here every request gets the gateway's 502 page, whose body becomes the alert
        // message.
        failAtTheGateway();
        // Row 0 is still ticked, so this confirm reaches the network rather than being refused
        // locally.
        group.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> ERROR_PAGE.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(group.findViewById(R.id.outstanding_bills).isShown());
    }

    @Test
    public void historyListsTheLapsAndTheirWinners() {
        GroupActivity group = openGroup("andi-token", 0);
        ListView laps = group.findViewById(R.id.history);
        // Four laps are listed. The first shows its number, due date, winner and mark; the second,
        // not yet drawn, shows only its number and date.
        assertEquals(4, laps.getAdapter().getCount());
        assertEquals(Arrays.asList("1", "31-Oct-2026", "Budi", "\uf00c"), texts(row(laps, 0)));
        assertEquals(Arrays.asList("2", "30-Nov-2026"), texts(row(laps, 1)));
    }

    @Test
    public void subscriptionsTickTheWinners() {
        GroupActivity group = openGroup("andi-token", 0);
        ListView subscriptions = group.findViewById(R.id.subscriptions);
        assertEquals(4, subscriptions.getAdapter().getCount());
        // Numbers have a leading space and a dot. Budi, a winner, has the mark and Citra does not.
        assertEquals(Arrays.asList(" 2.", "Budi", "\uf00c"), texts(row(subscriptions, 1)));
        assertEquals(Arrays.asList(" 3.", "Citra"), texts(row(subscriptions, 2)));
    }

    @Test
    public void aMemberWhoIsNotTheAdminIsRefused() {
        // startMain stores Budi's token for GroupActivity to read. The intent is built by hand to
        // open a group that Budi does not administer.
        startMain("budi-token");
        Intent intent = new Intent().putExtra("uid", "melati").putExtra("group_name", "Arisan Melati");
        final GroupActivity group = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        // Any dialog ends the wait. Its title is the group_name extra, because GroupActivity
        // titles its alert with getTitle.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("You are not the admin of this group.", shadowOf(dialog("Arisan Melati")).getMessage());
        // A refused request leaves the bills tab without an adapter.
        assertNull(((ListView) group.findViewById(R.id.bills)).getAdapter());
    }
}
