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
        for (int i = 0; i < main.mScreens.length; i++) {
            main.setCurrentMenu(i);
            waitFor(() -> true);
            System.out.println("== " + main.getTitle());
            for (String text : texts(main.findViewById(R.id.content_frame)))
                System.out.println("   " + text);
        }
    }
}
