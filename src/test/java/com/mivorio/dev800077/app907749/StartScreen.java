/*
 * Launches the Audio574448 activity with its services served by ServiceHost. It then prints the
 * title, the visible list rows, the now-playing text, each control's visibility and the options
 * menu, and draws the window into a PNG. The host is made first so the activity's binds are
 * answered during setup. runStarted and a looper idle let started services and their callbacks
 * settle before anything is read.
 */
package com.mivorio.dev800077.app907749;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the app's screen as Android would, prints what it shows and saves a picture
 * of it to target/start-screen.png. Run with the command the README gives; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        ServiceHost services = new ServiceHost();
        // setup moves the activity through create, start, resume and visible.
        Audio574448 screen = Robolectric.buildActivity(Audio574448.class).setup().get();
        services.runStarted();
        ShadowLooper.idleMainLooper();

        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as children are printed, and an activated row is
        // marked as current.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + (row.isActivated() ? " (current)" : "") + ": "
                    + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        // These views are looked up from the decor view, and text gives an empty string for any
        // view that is not found.
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(screen.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View control = screen.findViewById(id);
            System.out.println("Control " + control.getContentDescription() + ": "
                    + (control.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        // The menu is inflated and prepared here by calling the activity's two callbacks in the
        // framework's order, so checked states reflect the current settings.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            StringBuilder line = new StringBuilder("Menu: " + item.getTitle());
            SubMenu subMenu = item.getSubMenu();
            for (int j = 0; subMenu != null && j < subMenu.size(); j++) {
                // Subitem titles are bracketed and joined with commas, and checked ones are
                // starred. For example, item X with subitems A (checked) and B prints as Menu: X
                // [A *, B].
                line.append(j == 0 ? " [" : ", ").append(subMenu.getItem(j).getTitle())
                        .append(subMenu.getItem(j).isChecked() ? " *" : "").append(j == subMenu.size() - 1 ? "]" : "");
            }
            System.out.println(line);
        }

        View root = screen.getWindow().getDecorView();
        // The bitmap is sized to the decor view after layout. Drawing real pixels relies on the
        // NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static CharSequence text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Returns an empty string when no view with that id exists under parent.
        return view != null ? view.getText() : "";
    }
}
