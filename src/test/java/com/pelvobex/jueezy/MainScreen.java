package com.pelvobex.jueezy;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** The main screen as a user with a saved profile sees it (call AppTestBase.saveStudentProfile first). */
public final class MainScreen {

    public static MainActivity start(Application app) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps the home screen's feature card with this title. */
    public static void openFeature(MainActivity main, String title) {
        GridView grid = main.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (((TextView) card.findViewById(R.id.title)).getText().toString().equals(title))
                card.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps this drawer item. The drawer's slide animation needs a drawing surface, which the host
     * lacks, so the drawer is opened and, after the tap, closed without animating.
     */
    public static void openDrawerItem(MainActivity main, int id) {
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
