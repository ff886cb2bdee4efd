/*
 * Checks MyNotificationModule.ShowNotification under Robolectric by posting one notification per
 * header and reading back its title, text, channel and the Intent its tap sends, showing that the
 * header picks where a tap leads.
 */
package com.prinezo.squirrel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MyNotificationModule module = new MyNotificationModule(new ReactApplicationContext(app));

    @Test
    public void eachHeaderOpensItsTarget() {
        // Two set headers open system settings pages, while a header outside them, here "Meeting
        // at 10", opens MainActivity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, tapTarget("Turn on GPS!").getAction());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, tapTarget("Allow Squirrel To Track Your Location!").getAction());
        assertEquals(MainActivity.class.getName(), tapTarget("Meeting at 10").getComponent().getClassName());
    }

    private Intent tapTarget(String header) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Clearing first leaves the newly posted notification as the only one, so index 0 is it
        // whatever id the module posts under.
        manager.cancelAll();
        module.ShowNotification("Message for " + header, header);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(header, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message for " + header, shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", shown.getChannelId());
        // Robolectric's shadow keeps the Intent wrapped inside the PendingIntent, which the plain
        // Android API does not hand back.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }
}
