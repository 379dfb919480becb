/*
 * Exercises LapActivity opened from MainActivity's group cards and feeds against ArisanServer. The
 * tests cover drawing winners as admin and refreshing as a member, failed requests, the countdown
 * that completes a lap, posting a bid and the dashboard reload it causes, the locked form for an
 * unpaid bill, and the subscriptions tab. Several tests keep two LapActivity screens open at once
 * and act on both.
 */
package com.calretor.arisankita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class LapActivityTest extends AppTest {

    /** The lap screen of the member's group card at the position. */
    static LapActivity openGroup(MainActivity main, int position) {
        // Position 1 is the groups screen; its list is also looked up by the admin_groups id.
        main.setCurrentMenu(1);
        row(main.findViewById(R.id.admin_groups), position).performClick();
        return startNext(main, LapActivity.class);
    }

    static String text(LapActivity lap, int id) {
        // Reads any TextView's text, including a button's label.
        return ((TextView) lap.findViewById(id)).getText().toString();
    }

    @Test
    public void adminDrawsTheWinnersOthersRefreshThem() {
        final LapActivity budi = openGroup(startMain("budi-token"), 0);
        // As a non-admin, Budi is offered Refresh rather than Draw Winners.
        waitFor(() -> budi.findViewById(R.id.btnRefresh).isShown());
        assertEquals("The winners of this lap have not been drawn yet.", text(budi, R.id.description));
        assertTrue(text(budi, R.id.btnRefresh).endsWith("Refresh"));

        // A second MainActivity stores Andi's token, while Budi's lap screen stays open for the
        // end of the test.
        final LapActivity andi = openGroup(startMain("andi-token"), 0);
        waitFor(() -> andi.findViewById(R.id.btnRefresh).isShown());
        assertTrue(text(andi, R.id.btnRefresh).endsWith("Draw Winners"));
        // The drawn winner is one of the candidates, so any of the three names is accepted.
        andi.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> andi.findViewById(R.id.winners).isShown());
        assertEquals("Lap #2 winner is", text(andi, R.id.description));
        String winner = text(andi, R.id.winners);
        assertTrue(winner, Arrays.asList("Andi", "Citra", "Dewi").contains(winner));
        assertFalse(andi.findViewById(R.id.btnRefresh).isShown());

        // Budi's refresh must show the winner Andi drew, so the draw was kept on the server and
        // not only shown.
        budi.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> budi.findViewById(R.id.winners).isShown());
        assertEquals(winner, text(budi, R.id.winners));
    }

    @Test
    public void failedRequestsShowTheirMessageAndOfferTheButtonAndTheFormAgain() throws Exception {
        MainActivity main = startMain("budi-token");
        final LapActivity drawing = openGroup(main, 0);
        waitFor(() -> drawing.findViewById(R.id.btnRefresh).isShown());
        // The test waits until the second lap's bid field has text, so both screens are loaded
        // before the gateway goes down.
        final LapActivity bidding = openGroup(main, 1);
        waitFor(() -> text(bidding, R.id.your_bid).length() > 0);
        // Only requests made after this point fail.
        failAtTheGateway();

        drawing.findViewById(R.id.btnRefresh).performClick();
        // The error page body replaces the description text.
        waitFor(() -> text(drawing, R.id.description).equals(ERROR_PAGE));
        // The button returns and the spinner hides, so the user can try again.
        assertTrue(drawing.findViewById(R.id.btnRefresh).isShown());
        assertFalse(drawing.findViewById(R.id.loading_progress).isShown());

        bidding.findViewById(R.id.update_bid_button).performClick();
        waitFor(() -> text(bidding, R.id.info).equals(ERROR_PAGE));
        // The form is shown again after the failed update, not left behind a progress view.
        assertTrue(bidding.findViewById(R.id.bidding_scroll_view).isShown());
    }

    @Test
    public void countdownRunsUntilTheDueTimeThenTheLapCompletes() throws Exception {
        // Kenanga's next lap falls due within two minutes.
        JSONArray laps = mServer.mData.getJSONArray("laps");
        // The due time is formatted to the minute in Asia/Jakarta time, so the seconds are cut
        // off. For example, at 10:00:40 now+2 min is 10:02:40, written as 10:02, which leaves 80
        // s, hence the 00:00 or 00:01 minute pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        for (int i = 0; i < laps.length(); i++)
            if (laps.getJSONObject(i).getString("uid").equals("kenanga-2"))
                laps.getJSONObject(i).put("due_date", format.format(new Date(System.currentTimeMillis() + 120000)));

        MainActivity main = startMain("andi-token");
        main.setCurrentMenu(1);
        // The card's btnAction, not the row, opens this lap.
        row(main.findViewById(R.id.admin_groups), 1).findViewById(R.id.btnAction).performClick();
        final LapActivity lap = startNext(main, LapActivity.class);
        waitFor(() -> text(lap, R.id.description).equals("Lap #2 drawing in"));
        // That action opens the pager on page 1, the bidding tab.
        assertEquals(1, ((ViewPager) lap.findViewById(R.id.pager)).getCurrentItem());
        // Robolectric leaves the window's app visibility off, which a Chronometer needs to tick;
        // frames wait for the clock, so that the scroll bars' fading ends.
        ShadowChoreographer.setPaused(true);
        // dispatchAppVisibility is not public, so it is called by reflection on the decor view's
        // ViewRootImpl.
        ReflectionHelpers.callInstanceMethod(lap.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // 100 ms lets the first tick write the remaining time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(text(lap, R.id.count_down), text(lap, R.id.count_down).matches(" 00:0[01]:[0-5][0-9]"));

        // 125 one-second steps cover the at most 120 s left with slack, and each step lets the
        // ticks due in it run.
        for (int second = 0; second < 125; second++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Completion switches to page 0 and sets LAP_CODE; the drawing tab then reloads as not yet
        // drawn.
        assertEquals(0, ((ViewPager) lap.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(GlobalParameters.LAP_CODE, shadowOf(lap).getResultCode());
        waitFor(() -> lap.findViewById(R.id.btnRefresh).isShown());
        assertEquals("The winners of this lap have not been drawn yet.", text(lap, R.id.description));
    }

    @Test
    public void bidIsPostedShownAndKeptThenTheDashboardReloads() {
        MainActivity main = startMain("andi-token");
        // Feed 0 on the home screen leads to Andi's lap, clicked through MainActivityTest's
        // helper.
        click(main, 0);
        final LapActivity lap = startNext(main, LapActivity.class);
        // Bids are shown in the bidding format, with '.' grouping thousands and a trailing ','.
        waitFor(() -> text(lap, R.id.your_bid).equals("500.000,"));
        assertEquals("Arisan Kenanga", lap.getTitle());
        assertEquals("Rp. 750.000,", text(lap, R.id.prize));
        // The highest bid of 750.000 against a prize of 750.000 is 100%.
        assertEquals("Rp. 750.000, (100%)", text(lap, R.id.highest_bid));
        assertEquals("2 persons", text(lap, R.id.total_bidders));
        assertEquals("1 person", text(lap, R.id.higher_bid));
        assertEquals("Your bid is lower than open bid.", text(lap, R.id.info));

        ((TextView) lap.findViewById(R.id.your_bid)).setText("");
        lap.findViewById(R.id.update_bid_button).performClick();
        // An empty bid is refused locally: the message appears, the form stays and the update
        // progress is hidden.
        waitFor(() -> text(lap, R.id.info).equals("Please enter your bid."));
        View form = lap.findViewById(R.id.bidding_scroll_view);
        assertTrue(form.isShown());
        assertFalse(((View) form.getParent()).findViewById(R.id.update_progress).isShown());
        ((TextView) lap.findViewById(R.id.your_bid)).setText("800000");
        // NumberTextWatcher regroups the set text, so 800000 becomes 800.000.
        assertEquals("800.000", text(lap, R.id.your_bid));
        lap.findViewById(R.id.update_bid_button).performClick();
        waitFor(() -> text(lap, R.id.info).equals("Your bid is higher than open bid."));
        // 800.000 / 750.000 = 1.0667, shown as 106,67% with ',' as the decimal separator; no
        // bidder is now above Andi.
        assertEquals("Rp. 800.000, (106,67%)", text(lap, R.id.highest_bid));
        assertEquals("0 person", text(lap, R.id.higher_bid));
        // A successful bid sets LAP_CODE, so the starter reloads when this screen finishes.
        assertEquals(GlobalParameters.LAP_CODE, shadowOf(lap).getResultCode());

        click(main, 0);
        // A fresh LapActivity reads the bid back from the server, so the bid was kept.
        final LapActivity again = startNext(main, LapActivity.class);
        waitFor(() -> text(again, R.id.your_bid).equals("800.000,"));

        // receiveResult feeds LAP_CODE into MainActivity.onActivityResult, which reloads the
        // dashboard; card 1 on the groups screen then shows the new bid's message.
        shadowOf(main).receiveResult(lap.getIntent(), GlobalParameters.LAP_CODE, null);
        main.setCurrentMenu(1);
        final RecyclerView groups = main.findViewById(R.id.admin_groups);
        waitFor(() -> texts(row(groups, 1)).contains("Your bid is higher than highest open bid."));
    }

    @Test
    public void unpaidBillLocksTheBidForm() {
        MainActivity main = startMain("citra-token");
        click(main, 0);
        final LapActivity lap = startNext(main, LapActivity.class);
        // Citra has an unpaid bill, so the form disables both the bid field and the is_open
        // control.
        waitFor(() -> text(lap, R.id.info).equals("Please make payment before you can bid."));
        assertFalse(lap.findViewById(R.id.your_bid).isEnabled());
        assertFalse(lap.findViewById(R.id.is_open).isEnabled());
    }

    @Test
    public void subscriptionsTickTheWinners() {
        // Card 1 as Andi. These subscriptions show aliases, and only row 3 carries the winner
        // mark.
        final LapActivity lap = openGroup(startMain("andi-token"), 1);
        final ListView subscriptions = lap.findViewById(R.id.subscriptions);
        waitFor(() -> subscriptions.getAdapter() != null);
        assertEquals(4, subscriptions.getAdapter().getCount());
        assertEquals(Arrays.asList(" 1.", "Pak Andi"), texts(row(subscriptions, 0)));
        assertEquals(Arrays.asList(" 4.", "Bu Dewi", "\uf00c"), texts(row(subscriptions, 3)));
    }

    static void click(MainActivity main, int feed) {
        // This clicks the feed's laid-out child, so the feeds list must already have laid out at
        // least feed+1 children.
        MainActivityTest.click(((RecyclerView) main.findViewById(R.id.feeds)).getChildAt(feed));
    }
}
