/*
 * Robolectric tests that start MainActivity with a member's token against the HTTP server held in
 * mServer, then check what each menu screen shows and which Intent each tap starts. A test can
 * change the server's data through mServer.mData before it starts the activity, so the dashboard
 * answer includes the change. Screens are reached with setCurrentMenu or by clicking the drawer
 * list. Started Intents are read one at a time, so each tap's Intent is read before the next tap
 * is checked. The click helper taps feed links by calling the first ClickableSpan of a row's text
 * directly.
 */
package com.calretor.arisankita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.arisankita.fragments.FragmentGroups;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithTheMenuOnTheHomeFeed() {
        MainActivity main = startMain("andi-token");
        ListView menu = main.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            titles.add((String) menu.getAdapter().getItem(i));
        // The drawer must hold exactly the titles of the nav_items_title array, in the same order,
        // and the activity must open on the Home screen.
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.nav_items_title)), titles);
        assertEquals("Home", main.getTitle());
    }

    @Test
    public void homeFeedShowsDatesAndTextsAndFollowsItsLinks() throws Exception {
        // The added message goes to the end of the server's messages array before startMain, so it
        // becomes the fourth feed row. Its link is a relative path to a lap, and the lap uid in
        // that path is what LapActivity must receive.
        mServer.mData.getJSONArray("messages").put(new JSONObject().put("date", "2026-11-30")
                .put("text", "Bills of <a href=/circles/lap/melati-2/>Arisan Melati</a> are due"));
        MainActivity main = startMain("andi-token");
        RecyclerView feeds = main.findViewById(R.id.feeds);
        // The first row shows the date as day, short month name and year. Its message text has the
        // link markup removed, leaving only the link's words.
        assertEquals(Arrays.asList("14-Dec-2026", "Lap 2 of Arisan Kenanga is open for bids: place your bid"),
                texts(feeds.getChildAt(0)));
        assertEquals(4, feeds.getAdapter().getItemCount());
        click(row(feeds, 3));
        assertEquals("melati-2", started(main, LapActivity.class).getStringExtra("lap_uid"));

        // The first message also links to a lap, so tapping it starts LapActivity with that lap's
        // uid.
        click(feeds.getChildAt(0));
        Intent lap = started(main, LapActivity.class);
        assertEquals("kenanga-2", lap.getStringExtra("lap_uid"));

        // A link with a full https address is not an in-app path, so the tap starts an ACTION_VIEW
        // Intent that carries the address unchanged.
        click(feeds.getChildAt(2));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help/drawing", view.getDataString());

        // A link to the groups page changes screens inside MainActivity: the content frame gets
        // FragmentGroups and the title changes with it.
        click(feeds.getChildAt(1));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentGroups);
        assertEquals("My Groups", main.getTitle());
    }

    @Test
    public void myGroupsDescribeTheBidStateAndOpenTheLap() {
        MainActivity main = startMain("andi-token");
        // Menu index 1 is the My Groups screen. Its list uses the admin_groups view id, the same
        // id the admin screen's list uses in the next test.
        main.setCurrentMenu(1);
        RecyclerView groups = main.findViewById(R.id.admin_groups);
        // The member has three active groups, one per state: random drawing, bidding with a bid
        // below the highest open bid, and not started yet, where the action button is hidden.
        assertEquals(3, groups.getAdapter().getItemCount());
        assertTrue(texts(row(groups, 0)).contains("Drawing is random."));
        assertTrue(texts(row(groups, 1)).containsAll(Arrays.asList("Arisan Kenanga",
                "Your bid is lower than highest open bid.", "Update Bid")));
        assertTrue(texts(row(groups, 2)).contains("The group has not started yet, still waiting for more subscription"));
        assertFalse(row(groups, 2).findViewById(R.id.btnAction).isShown());

        View kenanga = row(groups, 1);
        // Tapping the card opens the lap with the group name, the prize and the member's bid as a
        // serializable Bid, and with no tab extra. The action button's Intent carries tab 1
        // instead.
        kenanga.performClick();
        Intent card = started(main, LapActivity.class);
        assertEquals("kenanga-2", card.getStringExtra("lap_uid"));
        assertEquals("Arisan Kenanga", card.getStringExtra("group_name"));
        assertEquals(750000, card.getDoubleExtra("group_prize", 0), 0);
        assertEquals(500000, ((Bid) card.getSerializableExtra("bid_data")).getBidAmount(), 0);
        assertFalse(card.hasExtra("tab"));
        kenanga.findViewById(R.id.btnAction).performClick();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("tab", 0));

        // A card recycled between the open group and Kenanga.
        RecyclerView.ViewHolder recycled = groups.getAdapter().createViewHolder(groups, 0);
        // Binding the not-started group and then Kenanga into one holder checks that the button is
        // made visible again, not left hidden from the earlier bind.
        groups.getAdapter().bindViewHolder(recycled, 2);
        groups.getAdapter().bindViewHolder(recycled, 1);
        assertEquals(View.VISIBLE, recycled.itemView.findViewById(R.id.btnAction).getVisibility());
        // Binding the not-started group again checks that Kenanga's click listener is replaced, so
        // tapping this card starts no activity.
        groups.getAdapter().bindViewHolder(recycled, 2);
        recycled.itemView.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Data that arrives with the list already shown.
        main.mGroups.setGroups(main, 0, new Group[0], new Bid[0]);
        // An empty group list shows the no_active_group view and hides the list.
        assertTrue(main.findViewById(R.id.no_active_group).isShown());
        assertFalse(groups.isShown());
        // The reload is not finished when loadDashboard returns, so the test waits until the list
        // is shown again before checking that the empty view is gone.
        main.loadDashboard();
        waitFor(groups::isShown);
        assertFalse(main.findViewById(R.id.no_active_group).isShown());

        // A second member's token covers the won state and a bid above the highest open bid.
        MainActivity budi = startMain("budi-token");
        budi.setCurrentMenu(1);
        RecyclerView budiGroups = budi.findViewById(R.id.admin_groups);
        assertTrue(texts(row(budiGroups, 0)).contains("You have won the prize."));
        assertTrue(texts(row(budiGroups, 1)).contains("Your bid is higher than highest open bid."));
    }

    @Test
    public void adminGroupsOpenTheGroupOrSayTheMemberOwnsNone() {
        MainActivity main = startMain("andi-token");
        // Menu index 2 lists only the groups the member administers. The first row shows how many
        // of that group's bills wait for confirmation, here 1.
        main.setCurrentMenu(2);
        RecyclerView groups = main.findViewById(R.id.admin_groups);
        assertEquals(2, groups.getAdapter().getItemCount());
        assertTrue(texts(row(groups, 0)).containsAll(Arrays.asList("Arisan Melati",
                "\uf021 Waiting confirmation: 1")));
        // A tap opens GroupActivity with the group's uid and name.
        row(groups, 0).performClick();
        Intent group = started(main, GroupActivity.class);
        assertEquals("melati", group.getStringExtra("uid"));
        assertEquals("Arisan Melati", group.getStringExtra("group_name"));

        // A member who administers no group sees the not_owner_or_admin view instead of the list.
        MainActivity citra = startMain("citra-token");
        citra.setCurrentMenu(2);
        assertTrue(citra.findViewById(R.id.not_owner_or_admin).isShown());
        assertFalse(citra.findViewById(R.id.admin_groups).isShown());
    }

    @Test
    public void outstandingBillsOpenTheNotifyForm() {
        MainActivity main = startMain("andi-token");
        // Menu index 3 lists bills still owed. The row shows the due date, the group, lap number 2
        // and the amount grouped by thousands with two decimals.
        main.setCurrentMenu(3);
        ListView bills = main.findViewById(R.id.outstanding);
        assertEquals(1, bills.getAdapter().getCount());
        View bill = row(bills, 0);
        assertTrue(texts(bill).containsAll(Arrays.asList("30-Nov-2026", "Arisan Melati", "2", "100,000.00")));
        bill.findViewById(R.id.btnNotify).performClick();
        Intent notify = started(main, NotifyPaymentActivity.class);
        assertEquals("Arisan Melati", notify.getStringExtra("group_name"));
        assertEquals("Bank Mandiri 123-456-789 a.n. Andi Wijaya", notify.getStringExtra("payment_info"));
        assertEquals("30-Nov-2026", notify.getStringExtra("due_date"));
        // The row shows lap 2 but the extra is 1: lap_idx counts from zero and the row adds one.
        assertEquals(1, notify.getIntExtra("lap_idx", -1));
        // The bill uid is the lap uid and the subscription uid joined after a bill prefix.
        assertEquals("bill-melati-2-melati-andi", notify.getStringExtra("uid"));
        // This bill has no payment reference yet, so no reference extra is sent.
        assertNull(notify.getStringExtra("reference"));

        // The second member's bill already has a reference waiting for confirmation. Its button
        // reads Update, and the tap passes that reference on to the form.
        MainActivity budi = startMain("budi-token");
        budi.setCurrentMenu(3);
        View waiting = row(budi.findViewById(R.id.outstanding), 0);
        assertEquals("\uf040 Update", ((TextView) waiting.findViewById(R.id.btnNotify)).getText().toString());
        waiting.findViewById(R.id.btnNotify).performClick();
        assertEquals("TRF-2002", shadowOf(budi).getNextStartedActivity().getStringExtra("reference"));
    }

    @Test
    public void paymentHistoryListsPaidBills() {
        MainActivity main = startMain("andi-token");
        // Menu index 4 lists paid bills only. The second of the three rows is a lap 1 bill of
        // another group.
        main.setCurrentMenu(4);
        ListView bills = main.findViewById(R.id.history);
        assertEquals(3, bills.getAdapter().getCount());
        assertTrue(texts(row(bills, 1)).containsAll(Arrays.asList("30-Nov-2026", "Arisan Kenanga", "1", "200,000.00")));
    }

    @Test
    public void menuSwitchesEveryScreen() {
        MainActivity main = startMain("andi-token");
        ListView menu = main.findViewById(R.id.left_drawer);
        // Going from the last item down, the first click leaves the starting Home screen and Home
        // is clicked last, after another screen is shown. Each click must put the very fragment
        // kept at that index of mScreens into the content frame and use the item's text as the
        // title.
        for (int i = menu.getAdapter().getCount() - 1; i >= 0; i--) {
            menu.performItemClick(menu.getChildAt(i), i, i);
            assertEquals(main.mScreens[i], main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            assertEquals(menu.getAdapter().getItem(i), main.getTitle());
        }
    }

    @Test
    public void refusedDashboardShowsTheServersMessage() {
        // launch is used with a token the server does not know. The server answers 401 with its
        // message, and the activity must show that message as a toast and hide the progress view.
        MainActivity main = launch("no-such-token");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.update_progress).isShown());
    }

    /** Clicks the first link of a feed row. */
    static void click(View feedRow) {
        // The row's text must be a Spanned holding at least one ClickableSpan, searched over the
        // whole text. Plain text fails the cast, and a row without links fails on the empty span
        // array.
        TextView text = feedRow.findViewById(R.id.text);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }
}
