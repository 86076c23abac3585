package com.garleno.djisharedlibrary.ignis;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garleno.djisharedlibrary.DjiStaticApp;
import com.garleno.djisharedlibrary.Geofence;
import com.garleno.djisharedlibrary.R;
import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.PersistentMarker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/*
 * Status packet, sent by the payload:
 * Magic Byte (218)
 * Packet Length (15)
 * Sequence Number
 * Packet Type (2)
 * Device Type
 * Bit Field:
 *        Bit 1: Armed
 *        Bit 2: Dropping
 *        Bit 3: Hard Error Stop
 *        Bit 4: Abnormal Stop
 *        Bit 5: Temperature Known
 *        Bit 6: Yellow Temperature
 *        Bit 7: Red Temperature
 *        Bit 8: Zero
 * Drop Count, MS Byte
 * Drop Count, LS Byte
 * Battery Voltage in hundredths of a volt, MS Byte
 * Battery Voltage in hundredths of a volt, LS Byte
 * Temperature in degrees C, signed byte
 * Injection Amount A as the payload reports it, 0xFF means unknown
 * Injection Amount B as the payload reports it, 0xFF means unknown
 * Fletcher-16 checksum, MS Byte
 * Fletcher-16 checksum, LS Byte
 */

/**
 * The app's side of the Ignis payload: commands go out through one CommandPacket, status comes
 * back in status packets, either through the aircraft's onboard device link (checkForPackets) or
 * over Bluetooth (checkForBluetoothPackets). The getters give the values of the last status packet.
 */
public class Ignis
{
    private static final String TAG = "Ignis";
    private static final int STATUS_PACKET_TYPE = 2;
    /** The shortest status packet; a longer one is read the same way, checksum last. */
    private static final int STATUS_PACKET_LENGTH = 15;
    private static final long SIGNAL_TIMEOUT = 3000; //in ms
    private static final long BLUETOOTH_RETRY_PERIOD = 2000; //in ms
    private static final String BLUETOOTH_NAME_PREFIX = "Ignis";
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final CommandPacket packet = new CommandPacket();
    private final GarleNoProtocol oesReceiver = new GarleNoProtocol();
    private final GarleNoProtocol bluetoothReceiver = new GarleNoProtocol();

    private boolean receivedPacket = false;
    private long lastPacketTime = 0;
    private boolean armed = false;
    private boolean dropping = false;
    private boolean hardErrorStop = false;
    private boolean abnormalStop = false;
    private boolean temperatureKnown = false;
    private boolean yellowTemperature = false;
    private boolean redTemperature = false;
    private int dropCount = 0;
    private int batteryCentivolts = 0;
    private int temperatureCelsius = 0;
    private int injectionAmountA = 0xFF;
    private int injectionAmountB = 0xFF;
    private int numNotifications = 0;
    /**
     * When the first status packet reporting dropping arrived after one that did not.
     */
    public long timeDroppingStarted = 0;

    /** One entry per sphere dropped while the aircraft position was known. */
    private final ArrayList<LatLng> drops = new ArrayList<>();
    private Map map = null;
    private final ArrayList<PersistentMarker> dropMarkers = new ArrayList<>();
    private Bitmap dropIcon = null;

    /** Only touched on the main thread. Alive while connecting or reading. */
    private Thread bluetoothThread = null;
    private long nextBluetoothAttemptTime = 0;
    /** Filled by the Bluetooth thread, emptied on the main thread. */
    private final ByteArrayOutputStream bluetoothBytes = new ByteArrayOutputStream();

    public void arm()
    {
        packet.arm();
    }

    public void disarm()
    {
        packet.disarm();
    }

    /**
     * Sends nothing unless canStartDropping().
     */
    public void dropGroup()
    {
        if (canStartDropping())
            packet.dropGroup();
    }

    public void stopDropping()
    {
        packet.stopDroppingGroup();
    }

    public void emergencyRelease()
    {
        packet.emergencyRelease();
    }

    /**
     * Reads every status packet waiting in the onboard device messages, stops dropping when the
     * aircraft is outside an active geofence, then sends the command packet once.
     */
    public void checkForPackets(DjiApiWrapper djiApi)
    {
        while (!djiApi.messageQueue.isEmpty())
        {
            byte[] message = djiApi.messageQueue.remove();
            if (message != null)
                oesReceiver.append(message);
        }
        readStatusPackets(oesReceiver, djiApi);

        Geofence geofence = DjiStaticApp.getInstance().geofence;
        if (dropping && geofence != null && geofence.isActive() && djiApi.hasRelevantUasLocation()
                && !geofence.contains(djiApi.latitude, djiApi.longitude))
        {
            stopDropping();
        }

        djiApi.sendDataToOES(packet.createTransmission());
    }

    /**
     * Called on the main thread; never blocks. Connects to a bonded device named "Ignis..." over
     * the serial port profile on a background thread, which reads what it sends; here the bytes
     * read so far are taken and their status packets applied. Does nothing while Bluetooth is off,
     * absent or not permitted.
     */
    public void checkForBluetoothPackets()
    {
        try
        {
            BluetoothManager manager = (BluetoothManager) StaticApp.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled())
                return;

            long currentTime = System.currentTimeMillis();
            if ((bluetoothThread == null || !bluetoothThread.isAlive()) && currentTime >= nextBluetoothAttemptTime)
            {
                BluetoothDevice device = findIgnisDevice(adapter);
                if (device != null)
                {
                    nextBluetoothAttemptTime = currentTime + BLUETOOTH_RETRY_PERIOD;
                    startBluetoothThread(device);
                }
            }

            byte[] received;
            synchronized (bluetoothBytes)
            {
                received = bluetoothBytes.toByteArray();
                bluetoothBytes.reset();
            }
            if (received.length > 0)
            {
                bluetoothReceiver.append(received);
                readStatusPackets(bluetoothReceiver, DjiStaticApp.getInstance().djiApi);
            }
        }
        catch (SecurityException e)
        {
            // Without the Bluetooth permissions there is no Bluetooth link.
        }
    }

    private BluetoothDevice findIgnisDevice(BluetoothAdapter adapter)
    {
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices == null)
            return null;
        for (BluetoothDevice device : bondedDevices)
        {
            String name = device.getName();
            if (name != null && name.startsWith(BLUETOOTH_NAME_PREFIX))
                return device;
        }
        return null;
    }

    private void startBluetoothThread(final BluetoothDevice device)
    {
        bluetoothThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                BluetoothSocket socket = null;
                try
                {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    socket.connect();
                    InputStream in = socket.getInputStream();
                    byte[] chunk = new byte[256];
                    int count;
                    while ((count = in.read(chunk)) >= 0)
                    {
                        synchronized (bluetoothBytes)
                        {
                            bluetoothBytes.write(chunk, 0, count);
                        }
                    }
                }
                catch (IOException | SecurityException e)
                {
                    Log.w(TAG, "Bluetooth link ended: " + e);
                }
                finally
                {
                    if (socket != null)
                    {
                        try
                        {
                            socket.close();
                        }
                        catch (IOException e)
                        {
                            Log.w(TAG, "Closing the Bluetooth socket failed: " + e);
                        }
                    }
                }
            }
        }, "Ignis Bluetooth");
        bluetoothThread.setDaemon(true);
        bluetoothThread.start();
    }

    private void readStatusPackets(GarleNoProtocol receiver, DjiApiWrapper djiApi)
    {
        byte[] statusPacket;
        while ((statusPacket = receiver.nextPacket()) != null)
        {
            if (statusPacket.length >= STATUS_PACKET_LENGTH && statusPacket[3] == STATUS_PACKET_TYPE)
                applyStatusPacket(statusPacket, djiApi);
        }
    }

    private void applyStatusPacket(byte[] status, DjiApiWrapper djiApi)
    {
        long currentTime = System.currentTimeMillis();
        int bits = status[5] & 0xFF;
        boolean newDropping = (bits & 0x02) != 0;
        boolean newHardErrorStop = (bits & 0x04) != 0;
        boolean newAbnormalStop = (bits & 0x08) != 0;
        int newDropCount = ((status[6] & 0xFF) << 8) | (status[7] & 0xFF);

        if ((newHardErrorStop && !hardErrorStop) || (newAbnormalStop && !abnormalStop))
            numNotifications++;
        if (newDropping && !dropping)
            timeDroppingStarted = currentTime;
        if (newDropCount > dropCount && djiApi != null && djiApi.hasRelevantUasLocation())
        {
            for (int i = dropCount; i < newDropCount; i++)
                addDrop(new LatLng(djiApi.latitude, djiApi.longitude));
        }

        receivedPacket = true;
        lastPacketTime = currentTime;
        armed = (bits & 0x01) != 0;
        dropping = newDropping;
        hardErrorStop = newHardErrorStop;
        abnormalStop = newAbnormalStop;
        temperatureKnown = (bits & 0x10) != 0;
        yellowTemperature = (bits & 0x20) != 0;
        redTemperature = (bits & 0x40) != 0;
        dropCount = newDropCount;
        batteryCentivolts = ((status[8] & 0xFF) << 8) | (status[9] & 0xFF);
        temperatureCelsius = status[10];
        injectionAmountA = status[11] & 0xFF;
        injectionAmountB = status[12] & 0xFF;
    }

    private boolean hasSignal()
    {
        return receivedPacket && System.currentTimeMillis() - lastPacketTime <= SIGNAL_TIMEOUT;
    }

    /**
     * A short text without commas: no signal (no packet for 3 s), hard error stop, abnormal stop,
     * dropping, armed or disarmed, the first that holds.
     */
    public String getStatus()
    {
        if (!hasSignal())
            return StaticApp.getStr(R.string.ignis_status_no_signal);
        else if (hardErrorStop)
            return StaticApp.getStr(R.string.ignis_status_hard_error_stop);
        else if (abnormalStop)
            return StaticApp.getStr(R.string.ignis_status_abnormal_stop);
        else if (dropping)
            return StaticApp.getStr(R.string.ignis_status_dropping);
        else if (armed)
            return StaticApp.getStr(R.string.ignis_status_armed);
        else
            return StaticApp.getStr(R.string.ignis_status_disarmed);
    }

    /**
     * A status packet within 3 s, armed, no hard error stop, and the aircraft inside the geofence
     * when one is active (an unknown aircraft position counts as outside).
     */
    public boolean canStartDropping()
    {
        if (!hasSignal() || !armed || hardErrorStop)
            return false;
        DjiStaticApp app = DjiStaticApp.getInstance();
        Geofence geofence = app.geofence;
        if (geofence != null && geofence.isActive())
        {
            DjiApiWrapper djiApi = app.djiApi;
            return djiApi != null && djiApi.hasRelevantUasLocation() && geofence.contains(djiApi.latitude, djiApi.longitude);
        }
        return true;
    }

    public boolean isHardErrorStop()
    {
        return hardErrorStop;
    }

    public boolean isAbnormalStop()
    {
        return abnormalStop;
    }

    public boolean isConditionRed()
    {
        return hardErrorStop || redTemperature;
    }

    public boolean isConditionYellow()
    {
        return abnormalStop || yellowTemperature;
    }

    public boolean isRedTemperature()
    {
        return redTemperature;
    }

    public boolean isYellowTemperature()
    {
        return yellowTemperature;
    }

    public boolean isDropping()
    {
        return dropping;
    }

    public boolean knowsTemperature()
    {
        return temperatureKnown;
    }

    public int getTemperatureCelsius()
    {
        return temperatureCelsius;
    }

    public int getDropCount()
    {
        return dropCount;
    }

    /** In volts. */
    public double getBatteryVoltage()
    {
        return batteryCentivolts / 100.0;
    }

    /** How many status packets newly reported a hard error stop or an abnormal stop. */
    public int getNumNotifications()
    {
        return numNotifications;
    }

    /** 0xFF (255) when unknown. */
    public int getInjectionAmountA()
    {
        return injectionAmountA;
    }

    /** 0xFF (255) when unknown. */
    public int getInjectionAmountB()
    {
        return injectionAmountB;
    }

    /**
     * Shows a marker for each recorded drop on the map, and for each one recorded later, until
     * removeDrawing().
     */
    public void drawDropsOnMap(Map map)
    {
        removeDrawing();
        this.map = map;
        for (LatLng drop : drops)
            drawDrop(drop);
    }

    public void removeDrawing()
    {
        for (PersistentMarker marker : dropMarkers)
            marker.remove();
        dropMarkers.clear();
        map = null;
    }

    private void addDrop(LatLng position)
    {
        drops.add(position);
        if (map != null)
            drawDrop(position);
    }

    private void drawDrop(LatLng position)
    {
        if (dropIcon == null)
            dropIcon = BitmapFactory.decodeResource(StaticApp.getContext().getResources(), R.drawable.ignition_sphere_icon);
        PersistentMarker marker = new PersistentMarker(position.latitude, position.longitude).icon(dropIcon).anchorCenter();
        map.drawMarker(marker);
        dropMarkers.add(marker);
    }
}
