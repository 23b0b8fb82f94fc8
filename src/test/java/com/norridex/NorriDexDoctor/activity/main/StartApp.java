/*
 * Launches the app once against GatewayServer, on a screen fixed at 411 by 891 dp, and prints the
 * activity's class name and then its screen as text. print walks down from the content view. A
 * RecyclerView gives one line per row it has laid out and a count against the adapter's rows; a
 * group with a list somewhere below it is opened, keeping only the children that shown accepts;
 * anything else becomes one line of the texts beneath it. The gateway is stopped in finally, even
 * when the launch throws.
 */
package com.norridex.NorriDexDoctor.activity.main;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (see README): runs the app under Robolectric with the stand-in gateway, and prints what its screen shows,
 * one line per bar and per row of the list in front. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer gateway = GatewayServer.start();
        try {
            Activity activity = Launch.launcher();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        } finally {
            gateway.stop(0);
        }
    }

    private static void print(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + texts(list.getChildAt(i)));
            }
            // getChildCount counts only the rows laid out on screen, so a list of ten showing
            // seven prints "(7 of 10 rows on screen)".
            System.out.println("  (" + list.getChildCount() + " of " + list.getAdapter().getItemCount()
                    + " rows on screen)");
        } else if (view instanceof ViewGroup && holdsList(view)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shown(group, i)) {
                    print(group.getChildAt(i));
                }
            }
        } else {
            // A group with no list below it, such as a bar, comes here and prints as one line.
            String line = texts(view);
            if (line.length() > 0) {
                System.out.println(line);
            }
        }
    }

    /** The views of a FrameLayout lie one on another: only its last child, the one in front, shows. */
    private static boolean shown(ViewGroup group, int i) {
        return group.getChildAt(i).getVisibility() == View.VISIBLE
                && (!(group instanceof FrameLayout) || i == group.getChildCount() - 1);
    }

    /**
     * Searches every descendant, hidden or not, so a group whose only list lies in a tab behind
     * still counts.
     */
    private static boolean holdsList(View view) {
        if (view instanceof RecyclerView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holdsList(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView prints its hint in brackets, or "[null]" when it has none, since
            // string concatenation writes null that way.
            return text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = shown((ViewGroup) view, i) ? texts(((ViewGroup) view).getChildAt(i)) : "";
                // Two spaces go between parts only when both sides are non-empty, so hidden or
                // blank children leave no gaps.
                line.append(line.length() > 0 && part.length() > 0 ? "  " : "").append(part);
            }
        }
        return line.toString();
    }
}
