/*
 * Writes aircraft and Ignis state as CSV rows into flight_log_ files in the app's external files
 * directory. The constructor resumes the newest such file if it was modified less than two minutes
 * ago. setLoggingState opens or closes files as flight starts and stops, and noteState appends at
 * most one row per 100 ms while a writer is open. lastLogTime is shared by both: it holds the time
 * the file was opened or last written to, so it limits how often rows are written and also decides
 * when a pause is long enough to start a fresh file.
 */
package com.garleno.djisharedlibrary.logging;

import android.media.MediaScannerConnection;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.djisharedlibrary.ignis.Ignis;
import com.garleno.sharedlibrary.StaticApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FlightLog {
    private static final String prefix = "flight_log_";
    private static final String extension = ".csv";

    /**
     * A gap longer than this since the last row or open makes setLoggingState start a new file
     * instead of appending. The constructor applies the same limit to the newest file's
     * modification time.
     */
    private static final long timeBreakBetweenLogs = 2 * 60000; //120 seconds
    /**
     * Minimum spacing between rows, so noteState writes at most about ten rows per second however
     * often it is called.
     */
    private static final long loggingPeriod = 100; //100 ms
    /**
     * Column order must match the order in which noteState appends values. The local time column
     * is labelled with the device's default time zone name as read when the class loads.
     */
    private static final String header = "Unix Time (ms),Local Time (" + TimeZone.getDefault().getDisplayName() + "),Latitude,Longitude,Altitude (meters above takeoff point),Pitch (degrees),Roll (degrees),Yaw (degrees),Velocity North (m/s),Velocity East (m/s),Velocity Down (m/s),Going Home,Auto Takeoff,Auto Landing,Following Waypoints,Number of GPS Satellites,GPS Signal Strength (0-5),Uplink Signal Strength %,Downlink Signal Strength %,Lowest Aircraft Battery %,Battery 1 %,Battery 2 %,Battery 3 %,Battery 4 %,Battery 5 %,Battery 6 %,Ignis Status,Number of ignition spheres dropped\n";
    /**
     * Formats the local time column of each row; being static, it is one formatter for every
     * instance.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Non-null while a file is selected for logging; closeLoggingFile nulls it together with the
     * writers.
     */
    private File currentLogFile = null;
    private long lastLogTime = 0;
    private FileWriter fileWriter = null;
    private BufferedWriter bufferedWriter = null;
    /**
     * Outermost writer; rows and the header are written only when it is non-null.
     */
    private PrintWriter out = null;

    /**
     * Picks the most recently modified flight_log_*.csv file and reopens it for appending if it
     * changed within the last two minutes, so a restart mid-flight continues the same log. For
     * example, a file modified 90 s ago is resumed, while one modified 3 min ago is left alone and
     * the next setLoggingState(true) starts a new file.
     */
    public FlightLog() {
        File directory = StaticApp.getInstance().getExternalFilesDir(null);
        long latestModifiedTime = 0;
        File mostRecentLogFile = null;
        if (directory != null) {
            File[] files = directory.listFiles();
            for(int i = 0; i < files.length; i++) {
                if (files[i].getName().startsWith(prefix) && files[i].getName().endsWith(extension)) {
                    long lastModifiedTime = files[i].lastModified();
                    if(lastModifiedTime > latestModifiedTime) {
                        latestModifiedTime = lastModifiedTime;
                        mostRecentLogFile = files[i];
                    }
                }
            }
        }
        if((mostRecentLogFile != null) && ((System.currentTimeMillis() - latestModifiedTime) < timeBreakBetweenLogs)) {
            openFileForLogging(mostRecentLogFile);
            // Overrides the current time set by openFileForLogging, so the two-minute gap in
            // setLoggingState counts from the file's last write rather than from this reopen.
            lastLogTime = latestModifiedTime;
        }
    }

    /**
     * Names the file after the current local time to the second, opens it and writes the header.
     * Only this method writes the header, so a file resumed by the constructor does not get a
     * second one.
     */
    private void startNewLogFile() {
        lastLogTime = System.currentTimeMillis();
        Date date = new Date(lastLogTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String formattedDate = sdf.format(date);
        File newFile = new File(StaticApp.getInstance().getExternalFilesDir(null), prefix + formattedDate + extension);
        openFileForLogging(newFile);
        // out is null when opening failed, in which case nothing is written.
        if(out != null) {
            out.write(header);
            out.flush();
        }
    }

    /**
     * Closing out also closes the writers it wraps, so the later closes mostly just drop
     * references, with their errors ignored.
     */
    private void closeLoggingFile() {
        if(out != null) {
            out.close();
            out = null;
        }
        if(bufferedWriter != null) {
            try {
                bufferedWriter.close();
            }
            catch (IOException e) {
            }
            bufferedWriter = null;
        }
        if(fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
            }
            fileWriter = null;
        }
        // Has the media scanner index the finished file, then resets lastLogTime so the next
        // file's timing starts fresh.
        if(currentLogFile != null) {
            MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{currentLogFile.getAbsolutePath()}, null, null);
            currentLogFile = null;
            lastLogTime = 0;
        }
    }

    /**
     * Any previous file is closed first. The FileWriter opens in append mode, so an existing file
     * keeps its rows. If opening fails, closeLoggingFile clears the file and every writer, leaving
     * logging off until a later call opens a file.
     */
    private void openFileForLogging(File file) {
        closeLoggingFile();
        currentLogFile = file;
        lastLogTime = System.currentTimeMillis();
        try {
            fileWriter = new FileWriter(file, true);
            bufferedWriter = new BufferedWriter(fileWriter);
            out = new PrintWriter(bufferedWriter);
        } catch (IOException e) {
            closeLoggingFile();
        }
    }

    /**
     * With log false the file is closed. With log true an open file is kept unless more than two
     * minutes have passed since its last row or open: a last row at t=0 and a call at t=130 s
     * closes the file and starts a new one. With no open file, a new one is started.
     */
    public void setLoggingState(boolean log) {
        if(!log) {
            closeLoggingFile();
        }
        else {
            if ((currentLogFile != null) && ((System.currentTimeMillis() - lastLogTime) > timeBreakBetweenLogs)) {
                closeLoggingFile();
            }
            if (currentLogFile == null) {
                startNewLogFile();
            }
        }
    }

    /**
     * Does nothing without an open writer or within 100 ms of the previous row. Otherwise it
     * builds one CSV line with a field for every header column and flushes it at once.
     */
    public void noteState() {
        if(out != null) {
            final long currentTime = System.currentTimeMillis();
            if ((currentTime - lastLogTime) >= loggingPeriod) {
                lastLogTime = currentTime;
                final DjiApiWrapper djiApi = DjiStaticApp.getInstance().djiApi;
                final Ignis ignis = DjiStaticApp.getInstance().ignis;

                StringBuilder lineBuilder = new StringBuilder();
                lineBuilder.append(currentTime);
                lineBuilder.append(',');
                lineBuilder.append(sdf.format(new Date(currentTime)));
                lineBuilder.append(',');
                // Position fields are left empty rather than zero when the location is not
                // relevant; the NaN checks below do the same for unknown attitude and velocity
                // values.
                if (djiApi.hasRelevantUasLocation()) {
                    lineBuilder.append(djiApi.latitude);
                }
                lineBuilder.append(',');
                if (djiApi.hasRelevantUasLocation()) {
                    lineBuilder.append(djiApi.longitude);
                }
                lineBuilder.append(',');
                if (!Double.isNaN(djiApi.altitude)) {
                    lineBuilder.append(djiApi.altitude);
                }
                lineBuilder.append(',');
                if (!Double.isNaN(djiApi.pitch)) {
                    lineBuilder.append(djiApi.pitch);
                }
                lineBuilder.append(',');
                if (!Double.isNaN(djiApi.roll)) {
                    lineBuilder.append(djiApi.roll);
                }
                lineBuilder.append(',');
                if (!Double.isNaN(djiApi.yaw)) {
                    lineBuilder.append(djiApi.yaw);
                }
                lineBuilder.append(',');
                if (!Double.isNaN(djiApi.velocityX)) {
                    lineBuilder.append(djiApi.velocityX);
                }
                lineBuilder.append(',');
                if (!Double.isNaN(djiApi.velocityY)) {
                    lineBuilder.append(djiApi.velocityY);
                }
                lineBuilder.append(',');
                if (!Double.isNaN(djiApi.velocityZ)) {
                    lineBuilder.append(djiApi.velocityZ);
                }
                lineBuilder.append(',');
                // The four mode flags are written as 1 or 0.
                if (djiApi.goingHome) {
                    lineBuilder.append('1');
                } else {
                    lineBuilder.append('0');
                }
                lineBuilder.append(',');
                if (djiApi.takingOff) {
                    lineBuilder.append('1');
                } else {
                    lineBuilder.append('0');
                }
                lineBuilder.append(',');
                if (djiApi.landing) {
                    lineBuilder.append('1');
                } else {
                    lineBuilder.append('0');
                }
                lineBuilder.append(',');
                if (djiApi.isWaypointMissionExecuting()) {
                    lineBuilder.append('1');
                } else {
                    lineBuilder.append('0');
                }
                lineBuilder.append(',');
                lineBuilder.append(djiApi.numGpsSatellites);
                lineBuilder.append(',');
                lineBuilder.append(djiApi.gpsSignalStrength);
                lineBuilder.append(',');
                lineBuilder.append(djiApi.uplinkAntennaPercent);
                lineBuilder.append(',');
                lineBuilder.append(djiApi.downlinkAntennaPercent);
                lineBuilder.append(',');
                lineBuilder.append(djiApi.minimumAircraftBatteryPercent);
                lineBuilder.append(',');
                // Always emits six battery columns: with two batteries, columns 1 and 2 hold their
                // percentages and columns 3 to 6 stay empty. The sixth column's trailing comma
                // separates it from the Ignis status.
                for (int b = 0; b < 6; b++) {
                    if (b < djiApi.aircraftBatteries.size()) {
                        lineBuilder.append(djiApi.aircraftBatteries.get(b).energyPercentRemaining);
                    }
                    lineBuilder.append(',');
                }
                lineBuilder.append(ignis.getStatus());
                lineBuilder.append(',');
                // The drop count is the sum of both injection amounts, leaving out any amount of
                // 255 or more.
                int numDrops = 0;
                if(ignis.getInjectionAmountA() < 255) {
                    numDrops += ignis.getInjectionAmountA();
                }
                if(ignis.getInjectionAmountB() < 255) {
                    numDrops += ignis.getInjectionAmountB();
                }
                lineBuilder.append(numDrops);
                lineBuilder.append('\n');

                out.print(lineBuilder.toString());
                // Flushing each row keeps the file current if the process ends abruptly.
                out.flush();
            }
        }
    }
}
