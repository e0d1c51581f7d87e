/*
 * Checks when Home shows its update warning. With the served version code it first stores, 158,
 * the icon stays hidden. After 159 is served, a newly built Home shows it.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.jalnotia.englishlistening.controller.ReferenceControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeActivityTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyAServedVersionAboveTheAppsShowsTheUpdateWarning() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        // Waiting until ReferenceControl holds 158 makes sure the first Home's read has finished
        // before the icon's visibility is checked.
        waitFor("the served version code", () -> ReferenceControl.getVersionCodeTxt(app) == 158);
        assertEquals(View.GONE, home.findViewById(R.id.img_warning).getVisibility());

        // A fresh Home is built after serving 159 so that a new start reads the newly served
        // value.
        server.serve("downloads.example/version_code.txt", "159\n");
        HomeActivity later = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        waitFor("the update warning", () -> later.findViewById(R.id.img_warning).getVisibility() == View.VISIBLE);
    }
}
