package ie.valvovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.TimeZone;

/** Reminders: set from the guide or the details dialog, raised by the job or the alarm path. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private final JobScheduler js = ctx.getSystemService(JobScheduler.class);

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    // The guide's times are the device's local times and start on the hour: the device's zone is
    // set so that it is hh:mm there now, whatever the hour of the run ("Lunchtime News" is at 12:00
    // on Valley One every day).
    private static void deviceTime(int hh, int mm) {
        long now = System.currentTimeMillis();
        long offset = ((hh * 60 + mm) - (now % 86400000L) / 60000 + 36 * 60) % (24 * 60) - 12 * 60;
        // a named offset, so that java.time (the stand-in server in this JVM) takes the same zone
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    private static Button find(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    // Opens the guide, waits for the day's bars and selects the programme's bar.
    private EpgGrid guideWith(String title) throws Exception {
        EpgGrid guide = Robolectric.buildActivity(EpgGrid.class).setup().get();
        Button bar = null;
        for (int i = 0; i < 400 && bar == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            bar = find(guide.getWindow().getDecorView(), " " + title);
            Thread.sleep(50);
        }
        bar.performClick();
        return guide;
    }

    private Notification waitForNotification() throws Exception {
        for (int i = 0; i < 400 && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getNotification(0);
    }

    private static void assertReminder(Notification n, String text) {
        assertEquals("iBox Programme Reminder", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SplashStart.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reminderFromGuideIsRaisedOnceByTheJob() throws Exception {
        deviceTime(11, 55);
        EpgGrid guide = guideWith("Lunchtime News");
        shadowOf(guide).clickMenuItem(EpgGrid.MENU_REMIND);
        assertEquals("Reminder Created", ShadowToast.getTextOfLatestToast());
        assertEquals(RemindJobService.class.getName(), js.getPendingJob(777).getService().getClassName());
        assertTrue(js.getPendingJob(777).isPersisted());

        // The guide runs the reminder task at once: the programme is within its window.
        Notification n = waitForNotification();
        assertReminder(n, "Lunchtime News starts at 12:00 on Valley One");
        assertEquals("iBoxReminder", n.getChannelId());

        // Tapping opens SplashStart, which schedules the job again while reminders remain.
        js.cancelAll();
        Robolectric.buildActivity(SplashStart.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        assertNotNull(js.getPendingJob(777));

        // The scheduled job runs (its task on this thread): the reminder is done, nothing is posted again.
        nm.cancelAll();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(Robolectric.setupService(RemindJobService.class).onStartJob(null));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void reminderForStartedProgrammeIsRefused() throws Exception {
        // Two minutes in: the guide still offers Remind, the save must refuse it.
        deviceTime(12, 2);
        EpgGrid guide = guideWith("Lunchtime News");
        shadowOf(guide).clickMenuItem(EpgGrid.MENU_REMIND);
        assertEquals("Sorry, you can only set reminders for programmes that have not yet started.",
                ShadowToast.getTextOfLatestToast());
        assertNull(js.getPendingJob(777));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void alarmPathServicePostsTheReminder() throws Exception {
        // The details dialog as SearchEPG opens it; it stores the reminder and only schedules.
        deviceTime(11, 55);
        Intent details = new Intent(ctx, ProgrammeDialogActivity.class)
                .putExtra("Programme", new Programme("Valley One", "vn1", "Lunchtime News",
                        "The news at one", "Today", new Date(), "12:00 13:00"));
        ProgrammeDialogActivity dialog = Robolectric.buildActivity(ProgrammeDialogActivity.class, details).setup().get();
        dialog.findViewById(R.id.btRemind).performClick();
        assertEquals("Reminder Created", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(nm).size());

        // Below API 26 the save schedules the wakeful alarm instead; its alarm reaches the service.
        WakefulIntentService.scheduleAlarms(new RemindListener(), ctx, false);
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(2 * 60 * 1000, alarm.interval);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RemindService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(RemindService.class, work).create().startCommand(0, 1);
        assertReminder(waitForNotification(), "Lunchtime News starts at 12:00 on Valley One");
    }

    // A run of the job tells the scheduler when its task is done, so the job's wakelock is let go.
    @Test
    public void jobRunEndsWithJobFinished() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RemindJobService job = Robolectric.setupService(RemindJobService.class);
        assertTrue(job.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
