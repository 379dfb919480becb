// Server stand-in, not the app's real server (which cannot be had here): see the class comment.
package com.calretor.arisankita.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server stand-in: a small working replacement of the app's server, which cannot be had here. It
 * serves the paths the app calls on 127.0.0.1 (a free port), holds its data in memory, loaded from
 * stubs/arisan-data.json, and computes every answer from that data and from what was posted since.
 * Bills are one per subscription per lap (0 unpaid, 1 waiting confirmation, 2 paid); a group's
 * next lap is its first lap without winners.
 */
public class ArisanServer implements HttpHandler {
    static final String DATA = "stubs/arisan-data.json";

    final HttpServer mServer;
    public final JSONObject mData;
    final Map<String, JSONObject> mBills = new LinkedHashMap<>();

    /** Refuses a request with an HTTP status and the message sent as {"error": ...}. */
    static class Refusal extends Exception {
        final int mStatus;

        Refusal(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    public ArisanServer() throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        for (JSONObject lap : list("laps")) {
            for (JSONObject sub : subscriptions(group(lap))) {
                JSONObject bill = new JSONObject().put("uid", billUid(lap.getString("uid"), sub.getString("uid")))
                        .put("lap", lap.getString("uid")).put("subscription", sub.getString("uid")).put("status", 0);
                mBills.put(bill.getString("uid"), bill);
            }
        }
        for (JSONObject payment : list("payments")) {
            mBills.get(billUid(payment.getString("lap"), payment.getString("subscription")))
                    .put("status", payment.getInt("status")).put("reference", payment.getString("reference"));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** host:port, for the Host header. */
    public String host() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String url() {
        return "http://" + host() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject user = find("users", "token", exchange.getRequestHeaders().getFirst("Token"));
            if (user == null)
                throw new Refusal(401, "Please sign in again.");
            answer = route(user, exchange.getRequestURI().getPath(), read(exchange.getRequestBody()));
        } catch (Refusal r) {
            status = r.mStatus;
            answer = error(r.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = error("Bad request: " + e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    JSONObject route(JSONObject user, String path, String body) throws Refusal, JSONException {
        String uid;
        if (path.equals("/api/v1.0/"))
            return dashboard(user);
        if ((uid = match("/circles/api/v1.0/lap/get/([^/]+)/", path)) != null)
            return lapData(user, lap(uid));
        if ((uid = match("/circles/api/v1.0/lap/([^/]+)/bid/", path)) != null)
            return bid(user, lap(uid), new JSONObject(body));
        if ((uid = match("/circles/api/v1.0/lap/list_winners/([^/]+)/", path)) != null)
            return winners(lap(uid));
        if ((uid = match("/circles/api/v1.0/lap/draw_winners/([^/]+)/", path)) != null)
            return drawWinners(user, lap(uid));
        if ((uid = match("/circles/api/v1.0/admin/get/([^/]+)/", path)) != null)
            return adminData(adminGroup(user, uid));
        if ((uid = match("/transactions/api/v1.0/bill/get_next_lap/([^/]+)/", path)) != null)
            return bills(new JSONObject(), currentLap(adminGroup(user, uid)));
        if (path.equals("/transactions/api/v1.0/payment/batch_notify/"))
            return batchNotify(user, new JSONArray(body));
        if (path.equals("/transactions/api/v1.0/payment/notify/"))
            return notifyPayment(user, new JSONObject(body));
        throw new Refusal(404, "Not found.");
    }

    // --- answers ---

    JSONObject dashboard(JSONObject user) throws JSONException {
        JSONArray activeGroups = new JSONArray(), activeBids = new JSONArray(), ownGroups = new JSONArray();
        JSONArray outstanding = new JSONArray(), paid = new JSONArray();
        for (JSONObject group : list("groups")) {
            JSONObject next = nextLap(group);
            if (next != null && !userSubscriptions(user, group).isEmpty()) {
                activeGroups.put(groupJson(group));
                activeBids.put(bidJson(user, next));
            }
            if (next != null && isAdmin(user, group))
                ownGroups.put(groupJson(group));
        }
        for (JSONObject bill : mBills.values()) {
            JSONObject lap = lap(bill), group = group(lap);
            if (subscription(bill).getInt("user") != user.getInt("id"))
                continue;
            if (bill.getInt("status") == 2)
                paid.put(billJson(bill));
            else if (!group.getBoolean("is_open") && isDue(lap))
                outstanding.put(billJson(bill));
        }
        JSONArray messages = mData.getJSONArray("messages");
        return new JSONObject()
                .put("message_count", messages.length()).put("messages", messages)
                .put("active_bid_count", activeBids.length()).put("active_bids", activeBids)
                .put("own_group_count", ownGroups.length()).put("own_groups", ownGroups)
                .put("active_group_count", activeGroups.length()).put("active_groups", activeGroups)
                .put("outstanding_count", outstanding.length()).put("outstanding_bills", outstanding)
                .put("paid_count", paid.length()).put("paid_bills", paid)
                .put("profile", new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name")));
    }

    JSONObject lapData(JSONObject user, JSONObject lap) throws Refusal, JSONException {
        JSONObject group = group(lap);
        if (userSubscriptions(user, group).isEmpty() && !isAdmin(user, group))
            throw new Refusal(403, "You are not a member of this group.");
        JSONArray candidates = new JSONArray();
        for (JSONObject sub : candidates(group))
            candidates.put(sub.getString("alias"));
        JSONArray subscriptions = subscriptionsJson(group);
        return new JSONObject().put("lap", lapJson(lap)).put("is_admin", isAdmin(user, group))
                .put("candidates", candidates).put("prize", prize(group)).put("bid", bidJson(user, lap))
                .put("subscription_count", subscriptions.length()).put("subscriptions", subscriptions);
    }

    /** Refusals come as {"error"} with status 200: the app reads them from a successful answer. */
    JSONObject bid(JSONObject user, JSONObject lap, JSONObject body) throws JSONException {
        JSONObject group = group(lap);
        if (userSubscriptions(user, group).isEmpty())
            return error("You are not a member of this group.");
        if (group.getInt("drawing_rule") < 2)
            return error("The winners of this group are drawn at random.");
        if (lap.getJSONArray("winners").length() > 0 || System.currentTimeMillis() >= dueTime(lap))
            return error("Bidding for this lap is closed.");
        if (billStatus(user, lap) == 0)
            return error("Please make payment before you can bid.");
        double amount;
        try {
            amount = currency().parse(body.getString("amount")).doubleValue();
        } catch (ParseException e) {
            return error("Please enter your bid.");
        }
        if (amount <= 0)
            return error("Please enter your bid.");
        JSONObject bid = userBid(user, lap);
        if (bid == null) {
            bid = new JSONObject().put("lap", lap.getString("uid")).put("user", user.getInt("id"));
            mData.getJSONArray("bids").put(bid);
        }
        bid.put("amount", amount).put("is_open", body.getBoolean("is_open"));
        double highest = maxOpenBid(lap);
        return new JSONObject().put("data", new JSONObject()
                .put("highest_bid", currency().format(highest))
                .put("percentage", new DecimalFormat("#.##%").format(highest / prize(group)))
                .put("total_bidders", bids(lap).size())
                .put("total_higher", totalHigher(lap, amount)));
    }

    JSONObject winners(JSONObject lap) throws JSONException {
        JSONArray winners = lap.getJSONArray("winners");
        if (winners.length() == 0)
            return error("The winners of this lap have not been drawn yet.");
        JSONArray names = new JSONArray();
        for (int i = 0; i < winners.length(); i++)
            names.put(find("subscriptions", "uid", winners.getString(i)).getString("alias"));
        return new JSONObject().put("count", names.length()).put("winners", names);
    }

    /**
     * Draws total_subscriptions/total_laps winners among the subscriptions that have not won, at
     * random, or by the highest bid (ties and subscriptions without a bid at random).
     */
    JSONObject drawWinners(JSONObject user, JSONObject lap) throws JSONException {
        JSONObject group = group(lap);
        if (!isAdmin(user, group))
            return error("Only the group's admin can draw the winners.");
        if (lap.getJSONArray("winners").length() > 0)
            return winners(lap);
        if (lap != nextLap(group))
            return error("The earlier laps have not been drawn yet.");
        if (System.currentTimeMillis() < dueTime(lap))
            return error("The drawing time has not come yet.");
        List<JSONObject> candidates = candidates(group);
        Collections.shuffle(candidates);
        if (group.getInt("drawing_rule") >= 2) {
            final Map<JSONObject, Double> amounts = new HashMap<>();
            for (JSONObject sub : candidates) {
                JSONObject bid = userBid(find("users", "id", sub.get("user")), lap);
                amounts.put(sub, bid == null ? 0 : bid.getDouble("amount"));
            }
            candidates.sort((a, b) -> Double.compare(amounts.get(b), amounts.get(a)));
        }
        int count = Math.min(candidates.size(), winnersPerLap(group));
        for (int i = 0; i < count; i++)
            lap.getJSONArray("winners").put(candidates.get(i).getString("uid"));
        return winners(lap);
    }

    JSONObject adminData(JSONObject group) throws JSONException {
        JSONArray laps = new JSONArray();
        for (JSONObject lap : laps(group))
            laps.put(lapJson(lap));
        JSONArray subscriptions = subscriptionsJson(group);
        return bills(new JSONObject(), currentLap(group))
                .put("group_name", group.getString("circle_name")).put("group_uid", group.getString("uid"))
                .put("next_lap", lapJson(currentLap(group)))
                .put("lap_count", laps.length()).put("laps", laps)
                .put("subscription_count", subscriptions.length()).put("subscriptions", subscriptions);
    }

    /** Puts bill_count and bills of the lap into answer. */
    JSONObject bills(JSONObject answer, JSONObject lap) throws JSONException {
        JSONArray bills = new JSONArray();
        for (JSONObject bill : mBills.values())
            if (bill.getString("lap").equals(lap.getString("uid")))
                bills.put(billJson(bill));
        return answer.put("bill_count", bills.length()).put("bills", bills);
    }

    /** Checks every bill first: either all of them become paid, or none. */
    JSONObject batchNotify(JSONObject user, JSONArray payments) throws Refusal, JSONException {
        List<JSONObject> bills = new ArrayList<>();
        for (int i = 0; i < payments.length(); i++) {
            JSONObject bill = bill(payments.getJSONObject(i).getString("ref_uid"));
            if (!isAdmin(user, group(lap(bill))))
                throw new Refusal(403, "Only the group's admin can confirm payments.");
            bills.add(bill);
        }
        for (JSONObject bill : bills)
            bill.put("status", 2);
        return new JSONObject().put("count", bills.size());
    }

    JSONObject notifyPayment(JSONObject user, JSONObject payment) throws Refusal, JSONException {
        JSONObject bill = bill(payment.getString("ref_uid"));
        if (subscription(bill).getInt("user") != user.getInt("id"))
            throw new Refusal(403, "This is not your bill.");
        if (bill.getInt("status") == 2)
            throw new Refusal(400, "This bill has been paid.");
        String reference = payment.optString("reference").trim();
        if (reference.isEmpty())
            throw new Refusal(400, "Please enter the payment reference.");
        bill.put("status", 1).put("reference", reference);
        return billJson(bill);
    }

    // --- the JSON the app parses ---

    JSONObject groupJson(JSONObject group) throws JSONException {
        JSONObject next = currentLap(group);
        List<JSONObject> laps = laps(group);
        int paid = 0, waiting = 0;
        for (JSONObject bill : mBills.values()) {
            if (bill.getString("lap").equals(next.getString("uid"))) {
                paid += bill.getInt("status") == 2 ? 1 : 0;
                waiting += bill.getInt("status") == 1 ? 1 : 0;
            }
        }
        return new JSONObject().put("uid", group.getString("uid"))
                .put("circle_name", group.getString("circle_name")).put("description", group.getString("description"))
                .put("admin_fee", group.getDouble("admin_fee")).put("amount", group.getDouble("amount"))
                .put("prize", prize(group)).put("total_laps", laps.size())
                .put("drawing_rule", group.getInt("drawing_rule")).put("is_open", group.getBoolean("is_open"))
                .put("start_date", group.getString("start_date"))
                .put("end_date", date(laps.get(laps.size() - 1)))
                .put("total_subscriptions", subscriptions(group).size())
                .put("payment_info", group.getString("payment_info"))
                .put("next_lap", new JSONObject().put("uid", next.getString("uid")).put("due_date", date(next))
                        .put("lap_idx", lapIdx(next)).put("status", paid).put("on_confirm_count", waiting));
    }

    JSONObject lapJson(JSONObject lap) throws JSONException {
        JSONArray winners = lap.getJSONArray("winners");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < winners.length(); i++)
            names.append(i > 0 ? ", " : "").append(find("subscriptions", "uid", winners.getString(i)).getString("alias"));
        JSONObject group = group(lap);
        return new JSONObject().put("uid", lap.getString("uid")).put("due_date", lap.getString("due_date"))
                .put("lap_idx", lapIdx(lap)).put("circle_name", group.getString("circle_name"))
                .put("tz_id", group.getString("tz_id")).put("winners", names.toString());
    }

    JSONObject bidJson(JSONObject user, JSONObject lap) throws JSONException {
        JSONObject group = group(lap), bid = userBid(user, lap);
        double amount = bid == null ? 0 : bid.getDouble("amount");
        List<JSONObject> subs = userSubscriptions(user, group);
        int wins = 0;
        for (JSONObject sub : subs)
            wins += hasWon(sub) ? 1 : 0;
        return new JSONObject().put("bid_amount", bid == null ? JSONObject.NULL : amount)
                .put("max_bid", maxOpenBid(lap)).put("total_bidders", bids(lap).size())
                .put("total_higher", totalHigher(lap, amount)).put("is_open", bid == null || bid.getBoolean("is_open"))
                .put("subscription_count", subs.size()).put("win_count", wins)
                .put("bill_status", billStatus(user, lap));
    }

    JSONObject billJson(JSONObject bill) throws JSONException {
        JSONObject lap = lap(bill), group = group(lap), sub = subscription(bill);
        return new JSONObject().put("uid", bill.getString("uid"))
                .put("user", sub.getString("alias")).put("user_uid", String.valueOf(sub.getInt("user")))
                .put("date", date(lap)).put("status", bill.getInt("status"))
                .put("amount", group.getDouble("amount")).put("payment_info", group.getString("payment_info"))
                .put("payment", bill.has("reference") ? new JSONObject().put("reference", bill.getString("reference")) : JSONObject.NULL)
                .put("lap", new JSONObject().put("uid", lap.getString("uid")).put("due_date", date(lap))
                        .put("lap_idx", lapIdx(lap)).put("group_name", group.getString("circle_name")));
    }

    JSONArray subscriptionsJson(JSONObject group) throws JSONException {
        JSONArray subscriptions = new JSONArray();
        for (JSONObject sub : subscriptions(group))
            subscriptions.put(new JSONObject().put("alias", sub.getString("alias")).put("has_win", hasWon(sub)));
        return subscriptions;
    }

    // --- the rules ---

    double prize(JSONObject group) throws JSONException {
        return group.getDouble("amount") * subscriptions(group).size() / winnersPerLap(group)
                - group.getDouble("admin_fee");
    }

    int winnersPerLap(JSONObject group) throws JSONException {
        return Math.max(1, subscriptions(group).size() / laps(group).size());
    }

    /** The first lap without winners, or null when every lap has them. */
    JSONObject nextLap(JSONObject group) throws JSONException {
        for (JSONObject lap : laps(group))
            if (lap.getJSONArray("winners").length() == 0)
                return lap;
        return null;
    }

    /** The next lap, or the last one of a group whose laps are all drawn. */
    JSONObject currentLap(JSONObject group) throws JSONException {
        JSONObject next = nextLap(group);
        List<JSONObject> laps = laps(group);
        return next != null ? next : laps.get(laps.size() - 1);
    }

    /** A lap's bills are due from the time it is the group's next lap. */
    boolean isDue(JSONObject lap) throws JSONException {
        return lapIdx(lap) <= lapIdx(currentLap(group(lap)));
    }

    List<JSONObject> candidates(JSONObject group) throws JSONException {
        List<JSONObject> candidates = new ArrayList<>();
        for (JSONObject sub : subscriptions(group))
            if (!hasWon(sub))
                candidates.add(sub);
        return candidates;
    }

    boolean hasWon(JSONObject sub) throws JSONException {
        for (JSONObject lap : laps(find("groups", "uid", sub.getString("group")))) {
            JSONArray winners = lap.getJSONArray("winners");
            for (int i = 0; i < winners.length(); i++)
                if (winners.getString(i).equals(sub.getString("uid")))
                    return true;
        }
        return false;
    }

    /** The lowest status among the user's bills of the lap. */
    int billStatus(JSONObject user, JSONObject lap) throws JSONException {
        int status = 2;
        for (JSONObject sub : userSubscriptions(user, group(lap)))
            status = Math.min(status, mBills.get(billUid(lap.getString("uid"), sub.getString("uid"))).getInt("status"));
        return status;
    }

    double maxOpenBid(JSONObject lap) throws JSONException {
        double max = 0;
        for (JSONObject bid : bids(lap))
            if (bid.getBoolean("is_open"))
                max = Math.max(max, bid.getDouble("amount"));
        return max;
    }

    int totalHigher(JSONObject lap, double amount) throws JSONException {
        int higher = 0;
        for (JSONObject bid : bids(lap))
            higher += bid.getDouble("amount") > amount ? 1 : 0;
        return higher;
    }

    long dueTime(JSONObject lap) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone(group(lap).getString("tz_id")));
        try {
            return format.parse(lap.getString("due_date")).getTime();
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** The format the app writes and parses: '.' groups thousands, ',' is the decimal separator. */
    static DecimalFormat currency() {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        dfs.setGroupingSeparator('.');
        DecimalFormat currency = new DecimalFormat("#,###.##", dfs);
        currency.setDecimalSeparatorAlwaysShown(true);
        return currency;
    }

    // --- lookups ---

    boolean isAdmin(JSONObject user, JSONObject group) throws JSONException {
        return group.getInt("admin") == user.getInt("id");
    }

    JSONObject adminGroup(JSONObject user, String uid) throws Refusal, JSONException {
        JSONObject group = find("groups", "uid", uid);
        if (group == null)
            throw new Refusal(404, "Group not found.");
        if (!isAdmin(user, group))
            throw new Refusal(403, "You are not the admin of this group.");
        return group;
    }

    JSONObject lap(String uid) throws Refusal, JSONException {
        JSONObject lap = find("laps", "uid", uid);
        if (lap == null)
            throw new Refusal(404, "Lap not found.");
        return lap;
    }

    JSONObject lap(JSONObject bill) throws JSONException {
        return find("laps", "uid", bill.getString("lap"));
    }

    static String billUid(String lap, String subscription) {
        return "bill-" + lap + "-" + subscription;
    }

    JSONObject bill(String uid) throws Refusal {
        JSONObject bill = mBills.get(uid);
        if (bill == null)
            throw new Refusal(404, "Bill not found.");
        return bill;
    }

    JSONObject group(JSONObject lap) throws JSONException {
        return find("groups", "uid", lap.getString("group"));
    }

    JSONObject subscription(JSONObject bill) throws JSONException {
        return find("subscriptions", "uid", bill.getString("subscription"));
    }

    List<JSONObject> laps(JSONObject group) throws JSONException {
        return filter("laps", "group", group.getString("uid"));
    }

    int lapIdx(JSONObject lap) throws JSONException {
        return laps(group(lap)).indexOf(lap);
    }

    List<JSONObject> subscriptions(JSONObject group) throws JSONException {
        return filter("subscriptions", "group", group.getString("uid"));
    }

    List<JSONObject> userSubscriptions(JSONObject user, JSONObject group) throws JSONException {
        List<JSONObject> subs = new ArrayList<>();
        for (JSONObject sub : subscriptions(group))
            if (sub.getInt("user") == user.getInt("id"))
                subs.add(sub);
        return subs;
    }

    List<JSONObject> bids(JSONObject lap) throws JSONException {
        return filter("bids", "lap", lap.getString("uid"));
    }

    JSONObject userBid(JSONObject user, JSONObject lap) throws JSONException {
        for (JSONObject bid : bids(lap))
            if (bid.getInt("user") == user.getInt("id"))
                return bid;
        return null;
    }

    List<JSONObject> list(String name) throws JSONException {
        JSONArray array = mData.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    List<JSONObject> filter(String name, String key, Object value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : list(name))
            if (String.valueOf(item.opt(key)).equals(String.valueOf(value)))
                found.add(item);
        return found;
    }

    JSONObject find(String name, String key, Object value) throws JSONException {
        List<JSONObject> found = filter(name, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    static String date(JSONObject lap) throws JSONException {
        return lap.getString("due_date").substring(0, 10);
    }

    static String match(String pattern, String path) {
        Matcher m = Pattern.compile(pattern).matcher(path);
        return m.matches() ? m.group(1) : null;
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
