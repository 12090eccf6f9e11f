/*
 * Draws a home-screen clock widget showing the time, the date with a one-character weekday label,
 * and an image that changes each minute. SetAlarm schedules a one-shot broadcast for the start of
 * the next minute back to this provider. onReceive then redraws every placed instance and
 * schedules the next alarm, which keeps the loop going. updateAppWidget rebuilds the full view
 * from the current Calendar on each call.
 */
package com.callanix.hato.hatoclock;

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
public class HatoClock extends AppWidgetProvider {
    static final String ACTION_NAME = "HatoClock.Update";
    static final String CLICK_ACTION_NAME = "HatoClock.Click";
    static int[] widgetIds = null;
    static AppWidgetManager widgetManager = null;

    // ウィジェットが呼び出されたときの処理
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        widgetIds = appWidgetIds;
        widgetManager = appWidgetManager;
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
        // The base class routes standard widget broadcasts such as update to onUpdate, so an
        // update broadcast redraws twice: once there and once in the loop below.
        super.onReceive(context, intent);

        ComponentName thisWidget = new ComponentName(context, HatoClock.class);
        // Ids are looked up here rather than taken from the static field, so the alarm broadcast,
        // which carries no ids, still reaches each placed widget.
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);

        if (appWidgetIds != null) {
            // There may be multiple widgets active, so update all of them
            final int N = appWidgetIds.length;

            // 配置されているウィジェット分、ループ
            for (int i = 0; i < N; i++) {
                updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetIds[i],this);
            }
        }
        // The alarm is one-shot, so rescheduling after each broadcast is what makes it repeat;
        // without this the display would stop changing after one minute.
        SetAlarm(context);
    }

    public void SetAlarm(Context cont){
        Log.d("KanadeClock_D", "setalarm");
        // 毎分、定時に動かすための設定
        final Intent alarmIntent = new Intent(cont, HatoClock.class);
        alarmIntent.setAction(ACTION_NAME);
        // Request code 0 and an identical intent give a matching PendingIntent each time, so a
        // repeated set replaces the pending alarm instead of adding another.
        PendingIntent op = PendingIntent.getBroadcast(cont, 0, alarmIntent, 0);
        AlarmManager am = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.SECOND, 0);
        // Dropping the seconds and then adding a minute aims at the next whole minute: at 10:15:42
        // the target becomes 10:16:00.
        cal.add(Calendar.MINUTE, 1);
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), op);
    }

    //ウィジェットを更新する
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId,HatoClock th) {
        //setRemoteした画像やテキストを適用するために、RemoteViewインスタンスを作成する。
        final Calendar cal = Calendar.getInstance();
        final CharSequence widgetText = String.format(
                "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        String day_of_week ="";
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

        // MONTH counts from 0, hence the +1; Tuesday 5 March gives "3/5 (火)" with no zero padding.
        final CharSequence widgetDay =
                Integer.toString(cal.get(Calendar.MONTH) + 1) + "/" +
                Integer.toString(cal.get(Calendar.DATE)) + " (" +
                day_of_week +
                ")";
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.kanade_clock);

        views.setTextViewText(R.id.textView,widgetText);
        views.setTextViewText(R.id.textView2,widgetDay);

        // The image cycles with a period of four minutes: remainders 0, 1, 2 and 3 pick widget_01,
        // widget_02, widget_03 and widget_02, so minute 37 gives widget_02.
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

        // The whole view is replaced with these RemoteViews, so the time, the date and the image
        // must all be set on every call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


}
