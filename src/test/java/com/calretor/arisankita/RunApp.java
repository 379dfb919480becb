package com.calretor.arisankita;

import org.junit.Test;

/**
 * The start (README): the server stand-in, the app pointed at it, a member's token (-Dtoken=...),
 * then MainActivity; prints what each screen of the menu shows once the dashboard has loaded. Not
 * part of the default test run.
 */
public class RunApp extends AppTest {

    @Test
    public void run() {
        MainActivity main = startMain(System.getProperty("token", "andi-token"));
        String[] menu = main.getResources().getStringArray(R.array.nav_items_title);
        for (int i = 0; i < menu.length; i++) {
            main.setCurrentMenu(i);
            waitFor(() -> true);
            System.out.println("== " + menu[i]);
            for (String text : texts(main.findViewById(R.id.content_frame)))
                System.out.println("   " + text);
        }
    }
}
