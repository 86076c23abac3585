package com.garleno.djisharedlibrary.ignis;

/*
 * Magic Byte
 * Packet Length
 * Sequence Number
 * Packet Type
 * Device Type
 * Bit Field:
 *        Bit 1: Arm Ignis
 *        Bit 2: Continuous Dropping using Group Mode
 *        Bit 3: Verbose Mode
 *        Bit 4: Zero
 *        Bit 5: Zero
 *        Bit 6: Zero
 *        Bit 7: Zero
 *        Bit 8: Zero
 * Dropping Period in tenths of seconds, 0-254.  0xFF means do not change, 0xFE means 254 or greater
 * Injection Amount of first injector in units of hundredths of a milliliter, 0-254.  0xFF means do not change, 0xFE means 254 or greater
 * Injection Amount of second injector in units of hundredths of a milliliter, 0-254.  0xFF means do not change, 0xFE means 254 or greater
 * Drop group size (number of individual drops to bundle/clump in a single command)
 *       0xFF means do not change
 *       0xFE means 254 or greater
 * How many times the clear errors command has been transmitted since this group of commands started, starting at 0
 * How many times the emergency release command has been transmitted since this group of commands started, starting at 0
 * How many times the empty A command has been transmitted since this group of commands started, starting at 0
 * How many times the empty B command has been transmitted since this group of commands started, starting at 0
 * How many times the fill A command has been transmitted since this group of commands started, starting at 0
 * How many times the fill B command has been transmitted since this group of commands started, starting at 0
 * How many times the purge A command has been transmitted since this group of commands started, starting at 0
 * How many times the purge B command has been transmitted since this group of commands started, starting at 0
 * How many times the agitate hoppers command has been transmitted since this group of commands started, starting at 0
 * How many times the drop group command has been transmitted since this group of commands started, starting at 0
 * How many times the stop drop group command has been transmitted since this group of commands started, starting at 0
 * Fletcher-16 checksum, MS Byte
 * Fletcher-16 checksum, LS Byte
 */
class CommandPacket
{
    /**
     * Only the low 8 bits are sent, so the number wraps: the 257th packet carries 0, the same as
     * the first.
     */
    private int sequenceNumber = 0;
    private int packetType = 1;

    private boolean armIgnis = false;
    private boolean continuousDropping = false;
    private boolean verbose = false;
    /**
     * -1 means not set. createTransmission sends it as 0xFF, "do not change", until a setter runs;
     * the same applies to the next three fields.
     */
    private int droppingPeriod = -1;
    private int injectionAmountA = -1;
    private int injectionAmountB = -1;
    private int dropGroupSize = -1;

    private long lastClearErrorsCommandTime = 0;
    /**
     * The counters are bytes. The 128th increment gives -128, which goes out as 0x80, and 256
     * increments within one window wrap back to 0.
     */
    private byte numClearErrorsCommands = 0;
    private long lastEmergencyReleaseCommandTime = 0;
    private byte numEmergencyReleaseCommands = 0;
    private long lastEmptyACommandTime = 0;
    private byte numEmptyACommands = 0;
    private long lastEmptyBCommandTime = 0;
    private byte numEmptyBCommands = 0;
    private long lastFillACommandTime = 0;
    private byte numFillACommands = 0;
    private long lastFillBCommandTime = 0;
    private byte numFillBCommands = 0;
    private long lastPurgeACommandTime = 0;
    private byte numPurgeACommands = 0;
    private long lastPurgeBCommandTime = 0;
    private byte numPurgeBCommands = 0;
    private long lastAgitateCommandTime = 0;
    private byte numAgitateHopperCommands = 0;
    private long lastDropGroupCommandTime = 0;
    private byte numDropGroupCommands = 0;
    private long lastStopDroppingGroupCommandTime = 0;
    private byte numStopDroppingGroupCommands = 0;

    /**
     * A counter returns to 0 at the next createTransmission once more than 5000 ms have passed
     * since its last command, which ends that command's group. The command times start at 0, so
     * every counter reads 0 in the first packet.
     */
    private long commandResetTime = 5000; //in ms

    public boolean isArmed()
    {
        return armIgnis;
    }

    public void arm()
    {
        armIgnis = true;
    }

    public void disarm()
    {
        armIgnis = false;
    }

    public void setDroppingPeriod(int tenthsOfSeconds)
    {
        droppingPeriod = tenthsOfSeconds;
    }

    public void setInjectionAmountA(int hundredthsOfMilliliters)
    {
        injectionAmountA = hundredthsOfMilliliters;
    }

    public void setInjectionAmountB(int hundredthsOfMilliliters)
    {
        injectionAmountB = hundredthsOfMilliliters;
    }

    public int getCommandedInjectionAmountA()
    {
        return injectionAmountA;
    }

    public int getCommandedInjectionAmountB()
    {
        return injectionAmountB;
    }

    public void setDropGroupSize(int numSpheres)
    {
        dropGroupSize = numSpheres;
    }

    public void clearErrors()
    {
        lastClearErrorsCommandTime = System.currentTimeMillis();
        numClearErrorsCommands++;
    }

    public void emergencyRelease()
    {
        lastEmergencyReleaseCommandTime = System.currentTimeMillis();
        numEmergencyReleaseCommands++;
    }

    public void emptyA()
    {
        lastEmptyACommandTime = System.currentTimeMillis();
        numEmptyACommands++;
    }

    public void emptyB()
    {
        lastEmptyBCommandTime = System.currentTimeMillis();
        numEmptyBCommands++;
    }

    public void fillA()
    {
        lastFillACommandTime = System.currentTimeMillis();
        numFillACommands++;
    }

    public void fillB()
    {
        lastFillBCommandTime = System.currentTimeMillis();
        numFillBCommands++;
    }

    public void purgeA()
    {
        lastPurgeACommandTime = System.currentTimeMillis();
        numPurgeACommands++;
    }

    public void purgeB()
    {
        lastPurgeBCommandTime = System.currentTimeMillis();
        numPurgeBCommands++;
    }

    public void agitate()
    {
        lastAgitateCommandTime = System.currentTimeMillis();
        numAgitateHopperCommands++;
    }

    /**
     * Ignored while disarmed. A count made while armed is still sent after disarm() until its 5000
     * ms window passes.
     */
    public void dropGroup()
    {
        if (armIgnis)
        {
            lastDropGroupCommandTime = System.currentTimeMillis();
            numDropGroupCommands++;
        }
    }

    public void stopDroppingGroup()
    {
        lastStopDroppingGroupCommandTime = System.currentTimeMillis();
        numStopDroppingGroupCommands++;
    }

    byte[] createTransmission()
    {
        long currentTime = System.currentTimeMillis();
        // Resets happen only here and are measured from the last command, not the last
        // transmission. A command followed by a 6 s gap before the next createTransmission is
        // never sent with a nonzero count.
        if (currentTime - lastClearErrorsCommandTime > commandResetTime)
        {
            numClearErrorsCommands = 0;
        }

        if (currentTime - lastEmergencyReleaseCommandTime > commandResetTime)
        {
            numEmergencyReleaseCommands = 0;
        }

        if (currentTime - lastEmptyACommandTime > commandResetTime)
        {
            numEmptyACommands = 0;
        }

        if (currentTime - lastEmptyBCommandTime > commandResetTime)
        {
            numEmptyBCommands = 0;
        }

        if (currentTime - lastFillACommandTime > commandResetTime)
        {
            numFillACommands = 0;
        }

        if (currentTime - lastFillBCommandTime > commandResetTime)
        {
            numFillBCommands = 0;
        }

        if (currentTime - lastPurgeACommandTime > commandResetTime)
        {
            numPurgeACommands = 0;
        }

        if (currentTime - lastPurgeBCommandTime > commandResetTime)
        {
            numPurgeBCommands = 0;
        }

        if (currentTime - lastAgitateCommandTime > commandResetTime)
        {
            numAgitateHopperCommands = 0;
        }

        if (currentTime - lastDropGroupCommandTime > commandResetTime)
        {
            numDropGroupCommands = 0;
        }

        if (currentTime - lastStopDroppingGroupCommandTime > commandResetTime)
        {
            numStopDroppingGroupCommands = 0;
        }

        // 23 bytes: 21 bytes of header, settings and counters, then 2 checksum bytes.
        byte[] packet = new byte[23];
        // Magic byte, the first field of the layout above.
        packet[0] = (byte) 218;
        packet[1] = (byte) packet.length;
        packet[2] = (byte) sequenceNumber;
        sequenceNumber++;
        packet[3] = (byte) packetType;

        packet[4] = 1; //This device type
        packet[5] = 0;
        if (armIgnis)
        {
            // Bit 1 of the layout is the lowest bit, 0x01.
            packet[5] |= 0x01;
        }
        if (continuousDropping)
        {
            packet[5] |= 0x02;
        }
        if (verbose)
        {
            packet[5] |= 0x04;
        }
        // Clamped to the wire range: values above 254 are sent as 0xFE ("254 or greater") and
        // negative values as 0xFF ("do not change"). For example, 300 tenths (30 s) goes out as
        // 254 and -1 as 255. Bytes 7 to 9 follow the same rule.
        if (droppingPeriod > 254)
        {
            packet[6] = (byte) 254;
        }
        else if (droppingPeriod < 0)
        {
            packet[6] = (byte) 255;
        }
        else
        {
            packet[6] = (byte) droppingPeriod;
        }
        if (injectionAmountA > 254)
        {
            packet[7] = (byte) 254;
        }
        else if (injectionAmountA < 0)
        {
            packet[7] = (byte) 255;
        }
        else
        {
            packet[7] = (byte) injectionAmountA;
        }
        if (injectionAmountB > 254)
        {
            packet[8] = (byte) 254;
        }
        else if (injectionAmountB < 0)
        {
            packet[8] = (byte) 255;
        }
        else
        {
            packet[8] = (byte) injectionAmountB;
        }
        if (dropGroupSize > 254)
        {
            packet[9] = (byte) 254;
        }
        else if (dropGroupSize < 0)
        {
            packet[9] = (byte) 255;
        }
        else
        {
            packet[9] = (byte) dropGroupSize;
        }
        packet[10] = numClearErrorsCommands;
        packet[11] = numEmergencyReleaseCommands;
        packet[12] = numEmptyACommands;
        packet[13] = numEmptyBCommands;
        packet[14] = numFillACommands;
        packet[15] = numFillBCommands;
        packet[16] = numPurgeACommands;
        packet[17] = numPurgeBCommands;
        packet[18] = numAgitateHopperCommands;
        packet[19] = numDropGroupCommands;
        packet[20] = numStopDroppingGroupCommands;
        // Computed before bytes 21 and 22 are filled, over the fields ahead of the checksum.
        int checksum = GarleNoProtocol.Fletcher16(packet, 0, 21);
        // High byte first, matching the MS/LS order above: a checksum of 0x1A2B goes out as 0x1A,
        // then 0x2B.
        packet[21] = (byte) (checksum >> 8);
        packet[22] = (byte) checksum;
        return packet;
    }
}
