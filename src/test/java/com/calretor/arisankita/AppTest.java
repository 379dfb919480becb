package com.calretor.arisankita;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.arisankita.preference.CommonPreference;
import com.calretor.arisankita.stub.ArisanServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts a fresh server stand-in for each test and points the app at it; the app itself is started
 * as a user starts it, with a member's token stored first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String ERROR_PAGE = "<html>Bad Gateway</html>";
    protected ArisanServer mServer;
    HttpServer mGateway;

    @Before
    public void startServer() throws Exception {
        mServer = new ArisanServer();
        GlobalParameters.SERVER_URL = mServer.url();
        GlobalParameters.SERVER_NAME = mServer.host();
    }

    @After
    public void stopServer() {
        mServer.stop();
        if (mGateway != null)
            mGateway.stop(0);
    }

    /** Puts a gateway in front of the server that answers every request with an error page. */
    protected void failAtTheGateway() throws IOException {
        mGateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mGateway.createContext("/", exchange -> {
            byte[] page = ERROR_PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        mGateway.start();
        GlobalParameters.SERVER_URL = "http://127.0.0.1:" + mGateway.getAddress().getPort() + "/";
    }

    /** MainActivity for the member with this token, once the dashboard has loaded. */
    protected static MainActivity startMain(String token) {
        final MainActivity main = launch(token);
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.feeds)).getAdapter() != null);
        return main;
    }

    /** MainActivity for the member with this token, as it starts. */
    protected static MainActivity launch(String token) {
        CommonPreference.setAuthToken(RuntimeEnvironment.getApplication(), token);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The intent of the activity that the given one started last, which must be of the type. */
    protected static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity that the given one started last, from its intent. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Lets the main looper run until the condition holds, 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A list row as the list would show it, bound at the position. */
    protected static View row(View list, int position) {
        if (list instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) list).getAdapter();
            RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) list, 0);
            adapter.bindViewHolder(holder, position);
            return holder.itemView;
        }
        return ((ListView) list).getAdapter().getView(position, null, (ListView) list);
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
