/*
 * Turns a packed resource file into named objects (raw byte arrays, images and animated sprites)
 * and keeps two small integer tables, settings and a save game, in MIDP record stores, one value
 * per four-byte little-endian record. It also drives a loading bar: beginProgress splits 0..65536
 * into equal steps, beginPhase opens the next step with its own sub-steps, and advanceStep and
 * updateProgress compute progress and call GameView.flushFrame. The constructor, readSettings and
 * writeSettings each open a phase, and each of them and both save-game methods end with
 * advanceStep. beginProgress must come before any phase, and endProgress puts back the GameView
 * state that beginProgress saved.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceStore
{
    /**
     * Index 0 names the settings store and index 1 the save-game store; recordStoreExists and all
     * four record-store methods pick a store by this index.
     */
    private static String[] recordStoreNames = new String[]{"settings", "savegame"};
    /**
     * One default per entry of settingValues, so its length must stay at 3.
     */
    private static int[] settingsDefaults = new int[]{2, 1, -1};
    /**
     * One default per entry of saveGameValues, so its length must stay at 6.
     */
    private static int[] saveGameDefaults = new int[]{0, 0, 0, 0, 500, 0};
    /**
     * When set, the next write rewrites every record, even those equal to their saved copy.
     */
    private static boolean settingsDirty = false;
    private static boolean saveGameDirty = false;
    public static int[] settingValues = new int[3];
    /**
     * Copy of each setting as last read or written; hasSettingsChanged and writeSettings compare
     * against it.
     */
    private static int[] settingsSaved = new int[3];
    public static int[] saveGameValues = new int[6];
    private static int[] saveGameSaved = new int[6];
    /**
     * resources, resourceNames and resourceKinds are parallel arrays with one entry per packed
     * resource, in file order.
     */
    private Object[] resources;
    private String[] resourceNames;
    private int[] resourceKinds;
    public static int savedGameState = 0;
    public static int stepCount = 0;
    public static int stepIndex = 0;
    public static int stepWithinPhase = 0;
    public static int stepSize = 0;
    /**
     * Share of one step that a single sub-step covers, set by beginPhase.
     */
    public static int phaseSize = 0;
    /**
     * Fixed-point fraction in 0..65536, where 65536 means fully loaded.
     */
    public static int progress = 0;
    public static boolean progressActive = false;

    /**
     * Each entry in the stream is an int, a category byte, a subcategory byte, an int data length,
     * a name string, then the data. On an exception the loop stops, the error is shown, and
     * entries read so far stay loaded.
     */
    public ResourceStore(DataInputStream resourceStream)
    {
        System.out.println("Res.Res(): Read resource package");

        try
        {
            int totalLength = resourceStream.readInt();
            int resourceCount = resourceStream.readInt();
            beginPhase(resourceCount);
            this.resources = new Object[resourceCount];
            this.resourceNames = new String[resourceCount];
            this.resourceKinds = new int[resourceCount];

            for (int i = 0; i < resourceCount; i++)
            {
                int u32unknown = resourceStream.readInt();
                int category = resourceStream.readByte();
                int subcategory = resourceStream.readByte();
                // Packs both bytes into one kind, e.g. category 2, subcategory 1 gives 0x0201 =
                // 513.
                this.resourceKinds[i] = category << 8 | subcategory;
                int resourceDataLength = resourceStream.readInt();
                this.resourceNames[i] = readString(resourceStream);

                switch (category)
                {
                    case 1:
                        this.resources[i] = readBytes(resourceStream, resourceDataLength);
                        advanceStep();
                        break;
                    case 2:
                        switch (subcategory)
                        {
                            case 0:
                                // The sprite reads its own data from the stream, so the length
                                // field goes unused here and no advanceStep follows.
                                this.resources[i] = new AnimatedSprite(resourceStream);
                                break;
                            case 1:
                            case 2:
                                byte[] imageBytes = readBytes(resourceStream, resourceDataLength);
                                this.resources[i] = Image.createImage(imageBytes, 0, resourceDataLength);
                                advanceStep();
                                break;
                            case 3:
                                // Subcategories 3 to 5 are skipped over, and their resources slot
                                // stays null.
                                TextRenderer.skipFully(resourceStream, resourceDataLength);
                                advanceStep();
                                break;
                            case 4:
                            case 5:
                                TextRenderer.skipFully(resourceStream, resourceDataLength);
                                advanceStep();
                        }

                        break;
                    case 3:
                        this.resources[i] = readBytes(resourceStream, resourceDataLength);
                        advanceStep();
                }
            }

            return;
        }
        catch (Exception error)
        {
            Main.alert(error + "", error);
        }
    }

    public final void unload()
    {
        if (this.resources != null)
        {
            for (int i = 0; i < this.resources.length; i++)
            {
                this.resources[i] = null;
                this.resourceNames[i] = null;
            }
        }

        this.resources = null;
        this.resourceNames = null;
    }

    private String readString(DataInputStream inputStream) throws Exception
    {
        // readByte is signed, so a length byte of 128 or more becomes negative and the array
        // allocation in readBytes throws.
        int length = inputStream.readByte();
        byte[] bytes = readBytes(inputStream, length);
        // Decodes with the platform default character encoding.
        return new String(bytes);
    }

    private static byte[] readBytes(DataInputStream inputStream, int length) throws Exception
    {
        // Allocates exactly the requested size and lets TextRenderer.readFully fill all of it.
        byte[] bytes = new byte[length];
        TextRenderer.readFully(inputStream, bytes, 0, bytes.length);
        return bytes;
    }

    public final Object getResource(String resourceName)
    {
        System.out.println("getResource(\"" + resourceName + "\")");

        // The first exact name match wins. After unload the names array is null, and
        // this throws NullPointerException.
        for (int i = 0; i < this.resourceNames.length; i++)
        {
            if (resourceName.compareTo(this.resourceNames[i]) == 0)
            {
                System.out.println("returning: " + i + " -resObject=" + this.resources[i]);
                return this.resources[i];
            }
        }

        System.out.println("resource '" + resourceName + "' not found!");
        return null;
    }

    private static boolean recordStoreExists(int index)
    {
        // Out-of-range indexes give false without querying RMS.
        if (index < 0 || index >= recordStoreNames.length) return false;
        
        String[] availableStores = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite has no record stores at all.
        if (availableStores == null) return false;

        for (int i = 0; i < availableStores.length; i++)
        {
            if (availableStores[i].equals(recordStoreNames[index]))
                return true;
        }

        return false;
    }

    private static void resetSettings()
    {
        // The dirty flag makes the next writeSettings overwrite every record with these defaults.
        settingsDirty = true;

        for (int i = 0; i < settingValues.length; i++)
        {
            settingValues[i] = settingsDefaults[i];
            settingsSaved[i] = settingsDefaults[i];
        }
    }

    public static void readSettings()
    {
        beginPhase(1);

        try
        {
            System.out.println("Res.rmsReadSettings()");

            if (recordStoreExists(0))
            {
                System.out.println("Res.rmsReadSettings(): Exists!");
                RecordStore rs = RecordStore.openRecordStore(recordStoreNames[0], false);

                // Only a store holding exactly one record per setting is trusted; any other count
                // falls through to the defaults.
                if (rs.getNumRecords() == settingValues.length)
                {
                    int recordIndex = 0;

                    for (int i = 0; i < settingValues.length; i++)
                    {
                        // RMS record IDs start at 1, so setting i lives in record i + 1.
                        settingValues[i] = bytesToInt(rs.getRecord(recordIndex + 1));
                        settingsSaved[i] = settingValues[i];
                        System.out.println("Res.rmsReadSettings(): rmsValue[" + i + "]=" + settingValues[i]);
                        // Sub-progress in 256ths of the phase: with 3 settings it goes 85, 170,
                        // 256.
                        updateProgress((++recordIndex << 8) / settingValues.length);
                    }

                    // The early return skips the advanceStep at the end, so each path advances
                    // exactly once.
                    advanceStep();
                    rs.closeRecordStore();
                    return;
                }

                rs.closeRecordStore();
            }

            resetSettings();
        }
        catch (Exception error)
        {
            Main.alert("Setup.readSettings: " + error.toString(), error);
        }

        advanceStep();
    }

    public static void writeSettings()
    {
        beginPhase(1);

        try
        {
            RecordStore rs = RecordStore.openRecordStore(recordStoreNames[0], true);
            int recordCount = rs.getNumRecords();

            // A wrong record count means IDs would not line up, so the store is deleted and
            // recreated empty.
            if (recordCount != 0 && recordCount != settingValues.length)
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreNames[0]);
                rs = RecordStore.openRecordStore(recordStoreNames[0], true);
                recordCount = 0;
            }

            int recordIndex = 0;

            for (int i = 0; i < settingValues.length; i++)
            {
                byte[] recordBytes = intToBytes(settingValues[i]);

                // An existing store is patched in place, touching only records that are dirty or
                // differ from the saved copy.
                if (recordCount != 0)
                {
                    if (settingsDirty || settingValues[i] != settingsSaved[i])
                    {
                        rs.setRecord(recordIndex + 1, recordBytes, 0, recordBytes.length);
                    }
                }
                else
                {
                    // A fresh store hands out IDs 1, 2, 3 in order, matching the i + 1 mapping
                    // used for reading.
                    rs.addRecord(recordBytes, 0, recordBytes.length);
                }

                settingsSaved[i] = settingValues[i];
                updateProgress((++recordIndex << 8) / settingValues.length);
            }

            rs.closeRecordStore();
            // Cleared only after every record was written and the store closed; an exception
            // leaves it set.
            settingsDirty = false;
        }
        catch (Exception error)
        {
            Main.alert("Setup.writeSettings: " + error.toString(), error);
        }

        advanceStep();
    }

    /**
     * Same record layout and fallback as readSettings, but no beginPhase is called, so its
     * progress lands in whatever phase is current.
     */
    public static void readSaveGame()
    {
        System.out.println("Res.rmsReadSaveGame()");

        try
        {
            if (recordStoreExists(1))
            {
                System.out.println("Res.rmsReadSaveGame(): Exists");
                RecordStore recordStore = RecordStore.openRecordStore(recordStoreNames[1], false);

                if (recordStore.getNumRecords() == saveGameValues.length)
                {
                    int recordIndex = 0;

                    for (int i = 0; i < saveGameValues.length; i++)
                    {
                        System.out.println("Res.rmsReadSaveGame(): i=" + i);
                        byte[] recordBytes = recordStore.getRecord(recordIndex + 1);
                        // Reads four bytes, so a shorter record throws here and is reported by the
                        // catch.
                        System.out.println("Res.rmsReadSaveGame() - array=" + recordBytes[0] + "-" + recordBytes[1] + "-" + recordBytes[2] + "-" + recordBytes[3]);
                        saveGameValues[i] = bytesToInt(recordBytes);
                        saveGameSaved[i] = saveGameValues[i];
                        System.out.println("Res.rmsReadSaveGame(): rmsSaveGameValue[" + i + "]=" + saveGameValues[i]);
                        updateProgress((++recordIndex << 8) / saveGameValues.length);
                    }

                    advanceStep();
                    recordStore.closeRecordStore();
                    return;
                }

                recordStore.closeRecordStore();
            }

            resetSaveGame();
        }
        catch (Exception error)
        {
            Main.alert("Setup.readSaveGame: " + error.toString(), error);
        }

        advanceStep();
    }

    /**
     * Restores the six defaults in memory and flags a full rewrite; nothing is persisted until
     * writeSaveGame runs.
     */
    public static void resetSaveGame()
    {
        saveGameDirty = true;

        for (int i = 0; i < saveGameDefaults.length; i++)
        {
            saveGameValues[i] = saveGameDefaults[i];
            saveGameSaved[i] = saveGameDefaults[i];
        }
    }

    public static void writeSaveGame()
    {
        System.out.println("Res.rmsWriteSaveGame()");

        try
        {
            System.out.println("Res.rmsWriteSaveGame(): Get the recordstore");
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreNames[1], true);
            int recordCount = recordStore.getNumRecords();
            System.out.println("Res.rmsWriteSaveGame(): Check consistancy");

            if (recordCount != 0 && recordCount != saveGameValues.length)
            {
                System.out.println("Res.rmsWriteSaveGame(): Inconsistant!");
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreNames[1]);
                recordStore = RecordStore.openRecordStore(recordStoreNames[1], true);
                // Records are added fresh after recreation anyway, since recordCount becomes 0.
                saveGameDirty = true;
                recordCount = 0;
            }

            System.out.println("Res.rmsWriteSaveGame(): Ready to write! (" + saveGameValues.length + ")");
            int recordIndex = 0;

            for (int i = 0; i < saveGameValues.length; i++)
            {
                System.out.println("Res.rmsWriteSaveGame(): Writing!");
                byte[] recordBytes = intToBytes(saveGameValues[i]);

                if (recordCount != 0)
                {
                    System.out.println("Res.rmsWriteSaveGame() - array=" + recordBytes[0] + "-" + recordBytes[1] + "-" + recordBytes[2] + "-" + recordBytes[3]);
                    System.out.println("Res.rmsWriteSaveGame() - value=" + saveGameValues[i] + " - copy=" + saveGameSaved[i]);

                    if (saveGameDirty || saveGameValues[i] != saveGameSaved[i])
                    {
                        System.out.println("Res.rmsWriteSaveGame(): rmsSaveGameValue[" + i + "]=" + saveGameValues[i]);
                        recordStore.setRecord(recordIndex + 1, recordBytes, 0, recordBytes.length);
                    }
                }
                else
                {
                    System.out.println("Res.rmsWriteSaveGame(): add - rmsSaveGameValue[" + i + "]=" + saveGameValues[i]);
                    recordStore.addRecord(recordBytes, 0, recordBytes.length);
                }

                saveGameSaved[i] = saveGameValues[i];
                updateProgress((++recordIndex << 8) / saveGameValues.length);
            }

            recordStore.closeRecordStore();
            saveGameDirty = false;
        }
        catch (Exception error)
        {
            Main.alert("Setup.writeSaveGame: " + error.toString(), error);
        }

        advanceStep();
    }

    /**
     * True as soon as any setting differs from its last read or written value.
     */
    public static boolean hasSettingsChanged()
    {
        for (int i = 0; i < settingValues.length; i++)
        {
            if (settingValues[i] != settingsSaved[i]) return true;
        }

        return false;
    }

    /**
     * Little-endian; masking with 255 stops sign extension, e.g. {0xF4, 0x01, 0, 0} gives 500
     * instead of a negative number.
     */
    private static int bytesToInt(byte[] bytes)
    {
        return (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
    }

    /**
     * Inverse of bytesToInt: 500 becomes {0xF4, 0x01, 0, 0} and -1 becomes four 0xFF bytes.
     */
    private static byte[] intToBytes(int value)
    {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(value & 255);
        bytes[1] = (byte)(value >> 8 & 255);
        bytes[2] = (byte)(value >> 16 & 255);
        bytes[3] = (byte)(value >> 24 & 255);
        return bytes;
    }

    public static DataInputStream openResource(String filename)
    {
        try
        {
            System.out.println("Res.openResource(): open file: " + filename);
            // The leading slash makes the name absolute from the root of the application's class
            // path; a missing file yields null without an alert.
            InputStream fileStream = "".getClass().getResourceAsStream("/" + filename);
            if (fileStream == null) return null;
            return new DataInputStream(fileStream);
        }
        catch (Exception error)
        {
            Main.alert("Res.openResource(String) error: " + error, error);
            return null;
        }
    }

    /**
     * Returns false after showing the alert when close throws.
     */
    public static boolean closeResource(DataInputStream resourceStream)
    {
        try
        {
            resourceStream.close();
            return true;
        }
        catch (Exception error)
        {
            Main.alert("Res.closeResource(): " + error, error);
            return false;
        }
    }

    public static boolean readResource(DataInputStream resourceStream, byte[] targetArray)
    {
        int totalBytesRead = 0;

        try
        {
            int bytesRead;

            // A -1 from read is added to the total before the loop stops; a short read returns
            // false.
            do
            {
                bytesRead = resourceStream.read(targetArray, totalBytesRead, targetArray.length - totalBytesRead);
                totalBytesRead += bytesRead;
            }
            while (bytesRead != -1 && totalBytesRead < targetArray.length);

            // An empty target array reads zero bytes and returns true.
            return totalBytesRead == targetArray.length;
        }
        catch (Exception error)
        {
            Main.alert("Res.readResource error: " + error, error);
            return false;
        }
    }

    /**
     * stepSize is 65536 divided by steps, e.g. 4 steps gives 16384; zero steps throws
     * ArithmeticException. stepIndex starts at -1, so the first beginPhase lands on step 0. The
     * GameView state is switched to loading even when progress tracking stays off.
     */
    public static void beginProgress(int steps, boolean isGameplay, boolean isIntro, boolean isPreload)
    {
        savedGameState = GameView.state;
        GameView.state = GameView.STATE_LOADING;
        stepCount = steps;
        stepSize = 65536 / stepCount;
        stepIndex = -1;
        progressActive = isGameplay;
    }

    public static void beginPhase(int subSteps)
    {
        if (progressActive)
        {
            // With 16384 per step and 3 sub-steps each sub-step is 5461; zero sub-steps throws,
            // and the constructor's try turns that into an alert.
            phaseSize = stepSize / subSteps;
            ++stepIndex;
            stepWithinPhase = 0;
        }
    }

    public static void advanceStep()
    {
        if (progressActive)
        {
            ++stepWithinPhase;
            updateProgress(0);
        }
    }

    public static void updateProgress(int subProgress)
    {
        if (progressActive)
        {
            // 256 is one full sub-step, so larger values cannot spill into the next one.
            if (subProgress > 256) subProgress = 256;

            if (stepIndex >= 0)
            {
                // Example: step 1, 16384 per step, 2 finished sub-steps of 5461 and subProgress
                // 128 give 16384 + 10922 + 2730 = 30036.
                progress = stepIndex * stepSize + stepWithinPhase * phaseSize + (phaseSize * subProgress >> 8);
                if (progress > 65536) progress = 65536;
            }
            else
            {
                // Before the first beginPhase there is no current step, so the bar shows zero.
                progress = 0;
            }

            GameView.flushFrame();
        }
    }

    /**
     * Restores the state captured by beginProgress and stops further progress updates and redraws.
     */
    public static void endProgress()
    {
        progressActive = false;
        GameView.state = savedGameState;
    }
}
