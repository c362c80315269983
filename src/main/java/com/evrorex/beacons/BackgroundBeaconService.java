package com.evrorex.beacons;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evrorex.beacons.helpers.TriggerTracker;
import com.evrorex.beacons.models.BeaconModel;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Service which runs in background, monitors the configured
 * beacon regions and ranges beacons inside them to
 * evaluate triggers.
 **/


public class BackgroundBeaconService extends Service implements RangeNotifier, BeaconConsumer, MonitorNotifier {

    /*
      Final Parser used for beacons
     */
    private final static BeaconParser iBeaconParser =
            new BeaconParser("iBeacon").setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");

    @Override
    public void onDestroy() {
        TriggerTracker.killTimeSchedules();
        cleanResources();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first means a repeated start command begins from an unbound manager, with the
        // old notifiers and regions removed, before they are registered again.
        cleanResources();
        // Loads preferences and config before startTimeSchedules, which reads the session's
        // triggers.
        TriggerTracker.checkForLoadedConfig(getApplication().getApplicationContext());
        TriggerTracker.startTimeSchedules();
        initBeaconManager();
        // The system recreates the service after killing it; the intent is never read here.
        return START_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // Config and trigger preferences must be loaded first, since TriggerTracker reads both
        // while handling the beacons.
        TriggerTracker.checkForLoadedConfig(getApplication().getApplicationContext());
        TriggerTracker.handelBeaconEventInRegion( collection.toArray(new Beacon[collection.size()]), region);
    }

    @Override
    public void didEnterRegion(Region region) {
        // Nothing to do here as handling of beacons is done above in ranging event.
    }

    @Override
    public void didExitRegion(Region region) {
        // Nothing to do here as handling of beacons is done above in ranging event.
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        try {
            // Ranging runs only while inside a monitored region, so triggers see beacons only from
            // regions the device is in.
            if(i == MonitorNotifier.INSIDE) {
                BeaconManager.getInstanceForApplication(getApplicationContext()).startRangingBeaconsInRegion(region);
            }
            else {
                BeaconManager.getInstanceForApplication(getApplicationContext()).stopRangingBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            // Nothing to do here
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.d("Beacon Service:", "Connected and monitoring beacons");
        // Start monitoring and ranging specific beacons
        initBeaconRanging();
    }




    /**
     * Binding leads to onBeaconServiceConnect, where monitoring of the configured regions starts.
     */
    private void initBeaconManager() {
        Log.d("Beacon Service:", "Init beaconManager for defaults");
        final BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplication());
        // The parser list is cleared and set to the iBeacon layout only when that parser is
        // missing, which drops any other layouts.
        if (!beaconManager.getBeaconParsers().contains(iBeaconParser)) {
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(iBeaconParser);
        }
        // Each cycle scans for 5.1 s and then pauses for 0.25 s, in foreground and background
        // alike, so ranging results come about every 5.35 s.
        beaconManager.setBackgroundScanPeriod(5100L);
        beaconManager.setForegroundScanPeriod(5100L);
        beaconManager.setBackgroundBetweenScanPeriod(250L);
        beaconManager.setForegroundBetweenScanPeriod(250L);

        // For adjusting bind
        beaconManager.bind(this);

        // Enable monitoring
        beaconManager.addMonitorNotifier(this);
        beaconManager.addRangeNotifier(this);
    }


    private void initBeaconRanging() {
        Log.d("Beacon Service:", "Init beacons for monitoring");

        // Check to see if a session has loaded into memory
        TriggerTracker.checkForLoadedConfig(getApplication().getApplicationContext());

        // For each beacon adjust the beacon manager to handle our beacons
        ArrayList<BeaconModel> beacons = Session
                .getInstance()
                .getConfig()
                .getBeacons();

        // Check for zero beacons
        if(beacons.size() == 0) {
            Log.d("Beacon Service:", "No Beacons set to range");
            // With no beacons configured, the manager is released again and only the time
            // schedules keep running.
            cleanResources();
        }
        else {
            // Monitor the region of each configured beacon
            final BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplication());

            // A RemoteException ends the loop, so regions after the failing one are not monitored.
            try {
                for (BeaconModel beacon : beacons) {
                    beaconManager.startMonitoringBeaconsInRegion(beacon.getBeaconRegion());
                }
            } catch(RemoteException e) {
                // Nothing to do here
            }
        }
    }

    private void cleanResources() {
        // Disconnect from the service
        final BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplication());

        // Scans for 10 ms and then pauses for 250,000,000 ms (about 69 hours), keeping the manager
        // near idle while unbound.
        beaconManager.setBackgroundScanPeriod(10L);
        beaconManager.setForegroundScanPeriod(10L);
        beaconManager.setBackgroundBetweenScanPeriod(250000000L);
        beaconManager.setForegroundBetweenScanPeriod(250000000L);

        beaconManager.removeRangeNotifier(this);
        beaconManager.removeMonitorNotifier(this);
        beaconManager.unbind(this);

        // Clean up ranges
        try {
            for (Region region : beaconManager.getRangedRegions()) {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
            for (Region region : beaconManager.getMonitoredRegions()) {
                beaconManager.stopMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException rE) {
            // Nothing to do here
        }
    }

}
