/*
 * Finds the package's launch intent, builds that activity and sets it up, then walks its content
 * view depth first, printing one line per view and indenting two spaces per level.
 */
package com.sollerix.aplink.demo3;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app in Robolectric as Android's launcher does, from the manifest's
 * MAIN/LAUNCHER activity, and prints the views it shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives create, start and resume, so the printed tree is what the user would
        // first see; with no launcher entry in the manifest, launch is null and this line throws.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
        // Only TextViews and their subclasses print text, and a hint only when it is non-null,
        // e.g. an empty field with hint "Name" prints "" hint "Name".
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" + (hint == null ? "" : " hint \"" + hint + "\"") : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isShown() ? "" : " (hidden)") + (view.isEnabled() ? "" : " (disabled)"));
        // Testing the type in the loop condition ends the loop at once for leaf views, before any
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
