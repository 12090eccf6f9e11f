/*
 * Robolectric tests, run once per widget provider with its update action and layout, fake the wall
 * clock by swapping the JVM default time zone. They then drive the provider by placing widgets,
 * firing its scheduled alarm or broadcasting its action. setClock records the shift in offset,
 * which assertAlarmArmedAfter uses to turn real alarm times back into faked wall time. Each check
 * reads the rendered views for time, date, weekday and frame, and expects exactly one re-armed
 * minute alarm.
 */
package com.callanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.callanix.hato.hatoclock.HatoClock;
import com.callanix.jyuni.jyuniclocktest.JyuniClock;
import com.callanix.jyuni.jyuniclocktest.R;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

/** The four jobs of ../shared/JOBS.md, run for each widget class as the manifest joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ClockWidgetTest {
    /**
     * Indexed by ISO day-of-week minus one, so Monday (value 1) reads the first character.
     */
    private static final String WEEKDAYS = "月火水木金土日";
    /**
     * Frame for minute % 4; the second frame repeats at remainder 3, so minute 5 expects widget_02
     * and minute 58 expects widget_03.
     */
    private static final int[] FRAMES = {R.drawable.widget_01, R.drawable.widget_02,
            R.drawable.widget_03, R.drawable.widget_02};

    /**
     * The name pattern uses the action string, so each run is labelled by its widget.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> widgets() {
        return Arrays.asList(new Object[][] {
                {JyuniClock.class, "JyuniClock.Update", R.layout.kanade_clock},
                {HatoClock.class, "HatoClock.Update", com.callanix.hato.hatoclock.R.layout.kanade_clock}});
    }

    private final Class<? extends AppWidgetProvider> widget;
    private final String action;
    private final int layout;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    /**
     * Captured at construction so restoreZone can undo the JVM-wide zone change made by setClock.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    /**
     * Set by setClock; adding it to a real epoch time gives the faked wall time as a UTC epoch.
     */
    private long offset;

    public ClockWidgetTest(Class<? extends AppWidgetProvider> widget, String action, int layout) {
        this.widget = widget;
        this.action = action;
        this.layout = layout;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void placedWidgetsShowTimeDateAndFrameAndArmTheNextMinute() {
        LocalDate day = LocalDate.now(ZoneOffset.UTC);
        // Moves to a single-digit day so the unpadded M/d text is checked. This lands at most 22
        // days ahead, from the 10th of a 31-day month, so the offset stays near 1.9e9 ms, within
        // the int range Math.toIntExact requires.
        while (day.getDayOfMonth() > 9) {
            day = day.plusDays(1);
        }
        LocalDateTime at = day.atTime(9, 5);
        setClock(at);
        for (int id : host.createWidgets(widget, layout, 2)) {
            assertShows(id, at);
        }
        assertAlarmArmedAfter(at);
    }

    @Test
    public void minuteAlarmRedrawsEveryWidgetAndArmsAgain() throws Exception {
        LocalDateTime placed = LocalDate.now(ZoneOffset.UTC).atTime(9, 5);
        setClock(placed);
        int[] ids = host.createWidgets(widget, layout, 2);
        // The next day near midnight changes the date, the weekday and the frame (58 % 4 = 2) from
        // the values placed at 09:05.
        LocalDateTime next = placed.toLocalDate().plusDays(1).atTime(23, 58);
        setClock(next);
        // Fires the alarm the provider armed itself, so its PendingIntent must reach the provider;
        // idling the main looper delivers the broadcast.
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        for (int id : ids) {
            assertShows(id, next);
        }
        assertAlarmArmedAfter(next);
    }

    @Test
    public void minuteBroadcastWithNoWidgetPlacedArmsTheAlarmAgain() {
        LocalDateTime at = LocalDate.now(ZoneOffset.UTC).atTime(12, 0);
        setClock(at);
        // No widget ids exist, yet the update must still re-arm the alarm.
        tick();
        assertAlarmArmedAfter(at);
    }

    @Test
    public void weekdayFollowsTheDateAndFrameFollowsTheMinute() {
        int id = host.createWidget(widget, layout);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int i = 0; i < 7; i++) {
            // Day i at minute i covers all seven weekdays and minute remainders 0 to 3 with a
            // single widget.
            LocalDateTime at = today.plusDays(i).atTime(0, i);
            setClock(at);
            tick();
            assertShows(id, at);
        }
    }

    /** Makes the default zone read 30 s into the given local minute now, plus what elapses from here. */
    private void setClock(LocalDateTime local) {
        // For a target of 09:05 with a real time of 09:00:00 UTC, the offset is 330000, so the
        // default zone reads 09:05:30. The 30 s margin keeps the minute from rolling over before
        // the widget renders.
        offset = local.withSecond(30).toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone(Math.toIntExact(offset), "test"));
    }

    private void tick() {
        context.sendBroadcast(new Intent(context, widget).setAction(action));
        ShadowLooper.idleMainLooper();
    }

    private void assertShows(int id, LocalDateTime at) {
        View view = host.getViewFor(id);
        assertEquals(at.format(DateTimeFormatter.ofPattern("HH:mm")), text(view, R.id.textView));
        assertEquals(at.getMonthValue() + "/" + at.getDayOfMonth() + " ("
                + WEEKDAYS.charAt(at.getDayOfWeek().getValue() - 1) + ")", text(view, R.id.textView2));
        ImageView image = view.findViewById(R.id.imageView);
        assertEquals(FRAMES[at.getMinute() % 4], shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** One RTC alarm, within the first second of the minute after the given one, for this widget. */
    private void assertAlarmArmedAfter(LocalDateTime at) {
        // Exactly one alarm shows that re-arming replaced the earlier alarm rather than adding
        // another.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // After setClock to 09:05:30, an alarm at faked 09:06:00.000 gives 0; up to 999 ms late is
        // accepted.
        long late = alarm.triggerAtTime + offset - at.plusMinutes(1).toInstant(ZoneOffset.UTC).toEpochMilli();
        assertTrue("alarm " + late + " ms after the minute", late >= 0 && late < 1000);
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isBroadcast());
        Intent intent = operation.getSavedIntent();
        // The saved intent must target this parameter's provider with its action, the same pair
        // that tick sends.
        assertEquals(widget.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }
}
