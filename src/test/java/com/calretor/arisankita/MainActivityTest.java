package com.calretor.arisankita;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithTheMenu() {
        MainActivity main = startMain("andi-token");
        ListView menu = main.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            titles.add((String) menu.getAdapter().getItem(i));
        assertEquals(java.util.Arrays.asList(main.getResources().getStringArray(R.array.nav_items_title)), titles);
        System.out.println(texts(main.getWindow().getDecorView()));
    }
}
