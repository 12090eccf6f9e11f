/*
 * Runs a clock widget that refreshes itself once a minute through a chain of alarms. onUpdate and
 * onReceive both redraw instances through updateAppWidget, and then call SetAlarm to arm a
 * broadcast for the next whole minute. That broadcast comes back to onReceive and restarts the
 * cycle. Each redraw reads the clock afresh and builds the time text, the date text and an image
 * choice.
 */
package com.callanix.jyuni.jyuniclocktest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class JyuniClock extends AppWidgetProvider {
    /**
     * This action is set on the alarm intent in SetAlarm; onReceive never checks it, so any
     * broadcast delivered to this provider causes the same redraw.
     */
    static final String ACTION_NAME = "JyuniClock.Update";
    static final String CLICK_ACTION_NAME = "JyuniClock.Click";
    static int[] widgetIds = null;
    /**
     * These are static, so they outlive the provider object that handled onUpdate; they are
     * written only there.
     */
    static AppWidgetManager widgetManager = null;

    // ウィジェットが呼び出されたときの処理
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        widgetIds = appWidgetIds;
        widgetManager = appWidgetManager;
        // The alarm is armed before drawing, so the minute cycle starts even when the id array is
        // empty.
        SetAlarm(context);

        for (int i = 0; i < N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i], this);
        }

    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Standard widget actions are dispatched first by the base class, possibly into onUpdate,
        // before the unconditional redraw below.
        super.onReceive(context, intent);

        ComponentName thisWidget = new ComponentName(context, JyuniClock.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);

        if (appWidgetIds != null) {
            // There may be multiple widgets active, so update all of them
            final int N = appWidgetIds.length;

            // 配置されているウィジェット分、ループ
            for (int i = 0; i < N; i++) {
                updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetIds[i],this);
            }
        }
        // This rescheduling runs on every broadcast, including ones that are not from the alarm;
        // the matching PendingIntent means the newest call sets the time.
        SetAlarm(context);
    }

    public void SetAlarm(Context cont){
        Log.d("KanadeClock_D", "setalarm");
        // 毎分、定時に動かすための設定
        final Intent alarmIntent = new Intent(cont, JyuniClock.class);
        alarmIntent.setAction(ACTION_NAME);
        PendingIntent op = PendingIntent.getBroadcast(cont, 0, alarmIntent, 0);
        AlarmManager am = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Only seconds are cleared, so the milliseconds read from currentTimeMillis remain in the
        // target time. At 23:59:30 the minute added below carries into 00:00 of the next day.
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.MINUTE, 1);
        // RTC uses wall-clock time and does not wake a sleeping device, so the update is delivered
        // once the device wakes.
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), op);
    }

    //ウィジェットを更新する
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId,JyuniClock th) {
        //setRemoteした画像やテキストを適用するために、RemoteViewインスタンスを作成する。
        final Calendar cal = Calendar.getInstance();
        // This is a zero-padded 24-hour clock, for example 9:05 in the evening becomes "21:05".
        final CharSequence widgetText = String.format(
                "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        String day_of_week ="";
        // This maps Calendar's weekday constant to a one-character label; the empty default
        // remains only if no case matches.
        switch(cal.get(Calendar.DAY_OF_WEEK)){
            case Calendar.SUNDAY:
                day_of_week = "日";
                break;
            case Calendar.MONDAY:
                day_of_week = "月";
                break;
            case Calendar.TUESDAY:
                day_of_week = "火";
                break;
            case Calendar.WEDNESDAY:
                day_of_week = "水";
                break;
            case Calendar.THURSDAY:
                day_of_week = "木";
                break;
            case Calendar.FRIDAY:
                day_of_week = "金";
                break;
            case Calendar.SATURDAY:
                day_of_week = "土";
                break;
        }

        final CharSequence widgetDay =
                Integer.toString(cal.get(Calendar.MONTH) + 1) + "/" +
                Integer.toString(cal.get(Calendar.DATE)) + " (" +
                day_of_week +
                ")";
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.kanade_clock);

        views.setTextViewText(R.id.textView,widgetText);
        views.setTextViewText(R.id.textView2,widgetDay);

        // The minute is taken modulo 4, so minutes 0, 4, 8 and so on show widget_01, and widget_02
        // appears twice per cycle.
        switch(cal.get(Calendar.MINUTE)%4) {
            case 0:
                views.setImageViewResource(R.id.imageView,R.drawable.widget_01);
                break;
            case 1:
                views.setImageViewResource(R.id.imageView,R.drawable.widget_02);
                break;
            case 2:
                views.setImageViewResource(R.id.imageView,R.drawable.widget_03);
                break;
            case 3:
                views.setImageViewResource(R.id.imageView,R.drawable.widget_02);
                break;
        }

        // The view for this single id is pushed; the caller loops to cover each instance.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


}
