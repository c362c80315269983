package com.evrorex.beacons.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.evrorex.CommonUtilities;
import com.evrorex.beacons.enums.Proximity;
import com.evrorex.beacons.enums.TriggerConditionType;
import com.evrorex.beacons.models.ConditionModel;
import com.evrorex.beacons.models.TriggerModel;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.SessionConfigHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * Static trigger state. conditionState maps a condition id to 1 for time and trigger-happened
 * conditions, or to the last sighting in ms for proximity; absent or 0 means unmet. frequencyState
 * maps a trigger id to its last fire time in ms.
 */
public class TriggerTracker {
    private static final HashMap<String, Long> conditionState = new HashMap<>();
    private static final HashMap<String, Long> frequencyState = new HashMap<>();
    private static final String TRIGGER_SHARED_PREFERENCES = "triggerPreferences";
    private static SharedPreferences sharedPreferences;
    private static ScheduledThreadPoolExecutor executor;

    /**
     * Each map has its own lock, since executor tasks and ranging callbacks both touch it.
     */
    private static Long getCondition(final String key) {
        synchronized (conditionState) {
            return conditionState.get(key);
        }
    }

    private static void putCondition(final String key, final Long value) {
        synchronized (conditionState) {
            conditionState.put(key, value);
        }
    }

    private static void removeCondition(final String key) {
        synchronized (conditionState) {
            conditionState.remove(key);
        }
    }

    private static void putFrequency(final String key, final Long value) {
        synchronized (frequencyState) {
            frequencyState.put(key, value);
        }
    }

    private static Long getFrequency(final String key) {
        synchronized (frequencyState) {
            return frequencyState.get(key);
        }
    }


    private static int numberOfTimeConditions() {
        int counter = 0;
        ArrayList<TriggerModel> triggers;
        if(Session.getInstance().getConfig() != null) {
            triggers = Session.getInstance().getConfig().getTriggers();
        }
        else {
            triggers = new ArrayList<>();
        }

        for(TriggerModel trigger : triggers) {
            for(ConditionModel condition : trigger.getConditions()) {
                switch (condition.getType()) {
                    case BetweenTime:
                    case BetweenDateTime:
                        counter += 1;
                        break;
                    default:
                        // Nothing to do
                        break;
                }
            }
        }
        return counter;
    }


    public static void killTimeSchedules() {
        if(executor != null) {
            executor.shutdownNow();
        }
        executor = null;
    }

    public static void startTimeSchedules() {
        killTimeSchedules();

        // Uses one core thread per time condition; a null config counts as zero.
        executor = new ScheduledThreadPoolExecutor(numberOfTimeConditions());

        ArrayList<TriggerModel> triggers;
        if(Session.getInstance().getConfig() != null) {
            triggers = Session.getInstance().getConfig().getTriggers();
        }
        else {
            triggers = new ArrayList<>();
        }
        for(TriggerModel trigger : triggers) {
            for(ConditionModel condition : trigger.getConditions()) {
                switch (condition.getType()) {
                    case BetweenTime:
                    case BetweenDateTime:
                        scheduleTimeCondition(condition, trigger.getTriggerId());
                        break;
                    default:
                        // Nothing to do
                        break;
                }
            }
        }
    }

    private static synchronized void scheduleTimeCondition(final ConditionModel condition, final String triggerID) {
        boolean started;
        // Holds the current epoch second until it is replaced by the delay in seconds.
        long timeToDispatch = System.currentTimeMillis() / 1000L;
        switch (condition.getType()) {
            case BetweenTime: // Note in this case we do not remove cause of it's daily reoccurrence
                // This is seconds past midnight UTC, not local time. For a 3600–7200 window, at
                // 5000 the window is open and the next run is in 2200 s; at 1000 the window opens
                // in 2600 s.
                long currentHour = (timeToDispatch % 86400L); // Getting rid of the "days since epoch"
                // If hours don't cross midnight
                if (condition.getParameter1Long() < condition.getParameter2Long()) {
                    // If our time is between these crossings then we're started
                    started = (currentHour >= condition.getParameter1Long()) && (currentHour <= condition.getParameter2Long());
                    // Check to see if we've started
                    if(started) {
                        timeToDispatch = condition.getParameter2Long() - currentHour;
                    }
                    else {
                        timeToDispatch = (condition.getParameter1Long() - currentHour + 86400L) % 86400L;
                    }
                }
                // Else the hours will cross midnight
                else {
                    // Transform times to not have this condition
                    long offset = (86400L - condition.getParameter1Long());
                    // Shifting the start to 0 removes the wrap. For 79200–7200: offset 7200, end
                    // 14400. At 82800, current is 3600, so the window is open with 10800 s left.
                    // At 43200, current is 50400, so it opens in 36000 s. Equal start and end also
                    // take this branch.
                    long end = condition.getParameter2Long() + offset;
                    long current = (currentHour + offset) % 86400L;

                    // Check to see if we've started
                    started = current <= end;

                    // Check to see if we've started
                    if(started) {
                        timeToDispatch = end - current;
                    }
                    else {
                        timeToDispatch = 86400L - current;
                    }
                }
                break;
            case BetweenDateTime:
                // Parameters are epoch seconds. The window is open only when now is strictly
                // between start and end; the delay runs to the end if open, otherwise to the start.
                started = condition.getParameter1Long() < timeToDispatch && timeToDispatch < condition.getParameter2Long();
                timeToDispatch = (started ? condition.getParameter2Long() : condition.getParameter1Long()) - timeToDispatch;
                break;
            default:
                // Nothing to do
                started = false;
                break;
        }


        // Handle time to dispatch upto frequency
        if(started) {
            // While the window is open, the condition is set now and a positive frequency caps the
            // delay. For example, 2200 s left with frequency 600 reruns after 600 s.
            putCondition(condition.getConditionId(), 1L);

            TriggerModel trigger = getTriggerWithID(triggerID);
            if(trigger != null && trigger.getFrequency() > 0) {
                if(timeToDispatch >= trigger.getFrequency()) {
                    timeToDispatch = trigger.getFrequency();
                }
            }
        }

        // If the window was open, the task re-marks the condition, rechecks the trigger and
        // reschedules from that moment; otherwise the condition is cleared now and the task
        // reschedules when the window opens. The task waits at least a second, so a check on the
        // window's edge second does not reschedule itself at once.
        final boolean shouldStart = started;
        final long dispatchDelay = timeToDispatch;
        if (!started) {
            removeCondition(condition.getConditionId());
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (shouldStart) {
                    TriggerModel trigger = getTriggerWithID(triggerID);
                    if(trigger != null) {
                        putCondition(condition.getConditionId(), 1L);
                        checkConditionsForTrigger(trigger);
                        scheduleTimeCondition(condition, triggerID);
                    }
                }
                else if (dispatchDelay >= 0) {
                    scheduleTimeCondition(condition, triggerID);
                }
            }
        }, Math.max(timeToDispatch, 1L), TimeUnit.SECONDS);
    }

    private static synchronized TriggerModel getTriggerWithID(String triggerID) {
        ArrayList<TriggerModel> triggers;
        if(Session.getInstance().getConfig() != null) {
            triggers = Session.getInstance().getConfig().getTriggers();
        }
        else {
            triggers = new ArrayList<>();
        }
        for(TriggerModel trigger : triggers) {
            if(trigger.getTriggerId().equals(triggerID)) {
                return trigger;
            }
        }
        return null;
    }

    /**
     * Preferences are opened once, from the first non-null context. Must run before
     * checkConditionsForTrigger, which reads them.
     */
    public static synchronized void checkForLoadedConfig(@Nullable Context context) {
        if(sharedPreferences == null && context != null) {
            sharedPreferences = context.getSharedPreferences(TRIGGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }

        if(!Session.getInstance().isConfigAlreadyLoaded()) {
            SessionConfigHelper.updateConfig(false, null, null);
        }
    }

    public static void handelBeaconEventInRegion(Beacon[] beacons, Region region) {

        // Iterate through the triggers to see if conditions have been met!
        for(TriggerModel trigger : Session.getInstance().getConfig().getTriggers()) {

            for(Beacon beacon : beacons) {

                int beaconProximity = Proximity.cast(beacon.getDistance()).code;

                for(ConditionModel condition : trigger.getConditions()) {

                    // Check for if this beacon condition has been already met
                    if(condition.getType() == TriggerConditionType.BeaconProximity &&
                            Integer.parseInt(condition.getParameter2()) >= beaconProximity && region.getUniqueId().equals(condition.getParameter1())) {
                        // A condition is met when the region id equals parameter1 and the beacon's
                        // proximity code is at most parameter2; for example, "2" accepts Immediate
                        // and Near. Stores the sighting time in ms.
                        putCondition(condition.getConditionId(), System.currentTimeMillis());
                    }
                }
            }

            // Check to see if all conditions have been met
            checkConditionsForTrigger(trigger);
        }
    }

    private static synchronized void checkConditionsForTrigger(final TriggerModel trigger) {

        // Frequency guard make sure if now before frequency cutoff (or 5 seconds so frequency is at leas 5 seconds)
        Long lastFired = getFrequency(trigger.getTriggerId());
        // Seconds since the last fire must reach the frequency, with a minimum of 5; frequency -1
        // or 2 waits 5 s. Integer division counts 5.9 s as 5.
        if (lastFired == null || ((System.currentTimeMillis() - lastFired) / 1000) >= (trigger.getFrequency() < 5 ? 5 : trigger.getFrequency())) {

            // Trigger has not already happened
            if(sharedPreferences.getBoolean(trigger.getTriggerId(), false) == false) {

                // Every condition needs nonzero state, and a beacon sighting older than 10000 ms
                // blocks firing.
                for(ConditionModel condition : trigger.getConditions()) {

                    Long state = getCondition(condition.getConditionId());

                    // Validate state for Stand conditions as well as for Location Conditions
                    if(state == null || state == 0
                            || (condition.getType() == TriggerConditionType.BeaconProximity && (state + 10000) < System.currentTimeMillis())) {
                        return;
                    }
                }

                // Trigger update preferences if once
                if(trigger.getFrequency() < 0) {

                    // Update that trigger has been "fired" once.
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Negative frequency means fire once: this persisted flag sends later checks
                    // to the else branch, which only records the time and propagates.
                    editor.putBoolean(trigger.getTriggerId(), true);
                    editor.apply();
                }

                // Update the frequency
                putFrequency(trigger.getTriggerId(), System.currentTimeMillis());

                // Send the notification if there is one!
                if (trigger.getActionUrl() != null) {
                    // Send the notification
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(Session.getInstance().getApplicationContext(), notification);
                    r.play();

                    CommonUtilities.generateNotification(
                            Session.getInstance().getABApplicationContext(),
                            trigger.getTitle(),
                            trigger.getActionUrl(),
                            trigger.getTriggerId().hashCode());
                }
                // Also runs without an action URL; the fire time is recorded in both cases.
                updateTriggerHappenedCondition(trigger);
            }
            else {
                putFrequency(trigger.getTriggerId(), System.currentTimeMillis());
                updateTriggerHappenedCondition(trigger);
            }
        }
    }


    /**
     * Sets TriggerHappened conditions naming the fired trigger and rechecks the other triggers;
     * the nested synchronized calls re-enter the class lock on the same thread.
     */
    private static void updateTriggerHappenedCondition(final TriggerModel triggeredTrigger) {

        // Iterate through all triggers looking for our condition
        for(TriggerModel trigger : Session.getInstance().getConfig().getTriggers()) {

            // Make sure our triggered didn't trigger
            if(trigger.getTriggerId().equals(triggeredTrigger.getTriggerId())) {
                // Continue to the next
                continue;
            }

            // Look for the condition
            for(ConditionModel condition : trigger.getConditions()) {
                if(condition.getType() == TriggerConditionType.TriggerHappened
                        && condition.getParameter1().equals(triggeredTrigger.getTriggerId())) {

                    // Update the condition
                    putCondition(condition.getConditionId(), 1L);
                }
            }

            // Check to see if trigger can happen
            checkConditionsForTrigger(trigger);
        }
    }

}
