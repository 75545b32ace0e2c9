/*
 * Loads a city map from bundled resources into memory and holds the map data and display options
 * that the other screens read. The constructor first reads the street table and the 8x8 grid cell
 * sizes from the string resource. It then reads one segment file per level and files each segment
 * under its street and under every grid cell its bounding box touches. Options are saved to and
 * loaded from a record store named "Settings". startApp hands control to a new MapCanvas built on
 * this object.
 */
package Plugins.Map_omsk;

import java.io.DataInputStream;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.midlet.MIDlet;
import midlettocoreletlib.rms.RecordStore;

public class MobileMap extends MIDlet {
    /**
     * Commands shared by every screen; handlers compare them by identity (c ==
     * MobileMap.SEARCH_CMD), so each screen must add these same instances.
     */
    static final Command QUIT_CMD = new Command("Выход", Command.BACK, 2);
    static final Command BACK_CMD = new Command("Назад", Command.BACK, 2);
    static final Command SEARCH_CMD = new Command("Поиск", Command.SCREEN, 1);
    static final Command OBJECTS_CMD = new Command("Объекты", Command.SCREEN, 1);
    static final Command SELECT_CMD = new Command("Выбрать", Command.SCREEN, 1);
    static final Command OPTIONS_CMD = new Command("Настройки", Command.SCREEN, 1);
    static final Command SAVE_CMD = new Command("Сохранить", Command.SCREEN, 1);
    static final Command RESET_CMD = new Command("Общий план", Command.SCREEN, 2);
    static final Command HELP_CMD = new Command("Помощь", Command.SCREEN, 3);
    static final Command ABOUT_CMD = new Command("О программе", Command.SCREEN, 4);

    /**
     * Caps the Objects list at 40 entries; objects past the 40th are not listed.
     */
    static final int OBJECT_MAX_COUNT = 40;
    static final int METRO_MAX_COUNT = 70;
    static final String MAP_FILE = "/Plugins/Map_omsk/city";
    static final String MAP_FILE_STR = "/Plugins/Map_omsk/str.map";

    /**
     * CELL_BITS of 3 gives N_CELLS of 8, so the map is divided into an 8x8 grid.
     */
    static final int CELL_BITS = 3;
    static final int N_CELLS = 1 << CELL_BITS;

    int nLevels;
    /**
     * Number of segments read from each level's file, indexed by level.
     */
    int[] nLevelSegments;
    int nObjects;
    /**
     * Indices into streets of the entries whose TypeLine is 7; only the first nObjects slots are
     * filled.
     */
    int Objects[];

    Street[] streets;
    /**
     * cells[x][y] holds every segment whose bounding box overlaps that grid cell, so one segment
     * can sit in several cells.
     */
    Segment[][][] cells;

    /**
     * Font options hold 1 or 2; OptionDisplay shows them as choice index 0 or 1.
     */
    byte Option_ShowFont1;
    byte Option_ShowFont2;

    /**
     * Only the uppercase Cyrillic range А..Я is shifted by the fixed offset to а..я; Latin letters
     * and Ё fall outside that range and stay unchanged.
     */
    String toLowerCaseRUS(String  s) {
	char chars[] = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    if (chars[i] >= 'А' && chars[i] <= 'Я') {
		chars[i] += 'а' - 'А';
	    }
	}
	return String.valueOf(chars);
    }

    /**
     * Binary search that needs streets sorted by name in String.compareTo order; it returns the
     * first index whose name is not less than prefix. For names a, b, c and prefix b: m=1 sets
     * r=1, then m=0 sets l=1, giving 1. If every name is smaller, it returns streets.length.
     */
    int findStreet(String prefix) {
	int l = 0;
	int r = streets.length;
	while (l < r) {
	    int m = (l+r)/2;
	    if (prefix.compareTo(streets[m].name) > 0) {
		l = m + 1;
	    } else {
		r = m;
	    }
	}
	return r;
    }

    /**
     * Each font option is stored as a one-byte record, id 1 and id 2, overwriting a record that
     * exists and adding one otherwise. The finally block closes the store even when a write
     * throws; errors are printed and the result is always 1.
     */
    int SaveOptions()
    {
        RecordStore rs = null;
        try
        {
            byte[] record = new byte[1];
            rs = RecordStore.openRecordStore("Settings", true);
            try
            {
                int num_par=1;
                record[0]=Option_ShowFont1;
                if(rs.getNumRecords() >= num_par){
                    rs.setRecord(num_par,record, 0, record.length);
                }
                else rs.addRecord(record, 0, record.length);
                num_par++;
                record[0]=Option_ShowFont2;
                if(rs.getNumRecords() >= num_par){
                    rs.setRecord(num_par,record, 0, record.length);
                }
                else rs.addRecord(record, 0, record.length);
            }
            finally
            {
                  rs.closeRecordStore();
                  rs = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 1;
    }

    /**
     * An empty store gets the defaults 1 and 2, which are saved at once. A store holding only one
     * record leaves Option_ShowFont2 unchanged. The result is always 1.
     */
    int LoadOptions()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Settings", true);
            if(rs.getNumRecords()>0){
                byte[] record;
                int num_par=1;

                record = rs.getRecord(num_par);
                if(record != null){
                    Option_ShowFont1=record[0];
                }
                num_par++;

                if(rs.getNumRecords()>=num_par){
                    record = rs.getRecord(num_par);
                    if(record != null){
                        Option_ShowFont2=record[0];
                    }
                }

            }
            else{
                 Option_ShowFont1 = 1;
                 Option_ShowFont2 = 2;
                 SaveOptions();
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Arrays are sized from counts read up front, then filled through the cursors segmentPos and
     * cellPos during the level pass, so the resource order must match these reads.
     */
    public MobileMap() throws Exception {
	LoadOptions();

	Objects = new int[OBJECT_MAX_COUNT];
	nObjects = 0;

	DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(MAP_FILE_STR));
	int nStreets = stream.readShort();
	streets = new Street[nStreets];
	for (int i = 0; i < nStreets; i++) {
	    Street street = new Street();
	    // Each street's segment count comes first; its array is filled later, while the level
	    // files are read.
	    street.segments = new Segment[stream.readShort()];
	    int len = stream.readByte();
	    byte name[] = new byte[len];
	    for (int j = 0; j < len; j++) {
		name[j] = stream.readByte();
	    }
	    byte typeline = stream.readByte();
	    // Names are stored lowercased so that findStreet compares them against the lowercased
	    // prefix from SearchBox.
	    street.name = toLowerCaseRUS(Locale.decodeString(name));
	    street.TypeLine = typeline;
	    streets[i] = street;
	    // Streets of TypeLine 7 are kept as objects, in file order.
	    if (typeline == 7 && nObjects < OBJECT_MAX_COUNT) {
		nObjects += 1;
		Objects[nObjects - 1] = i;
	    }
	}

	cells = new Segment[N_CELLS][N_CELLS][];

	for (int x = 0; x < N_CELLS; x++) {
	    for (int y = 0; y < N_CELLS; y++) {
		// Each cell's array is sized from the file; cellPos fills it later.
		cells[x][y] = new Segment[stream.readShort()];
	    }
	}

	nLevels = stream.readByte();
	nLevelSegments = new int[nLevels];
	int[][] cellPos = new int[N_CELLS][N_CELLS];
	short[] segmentPos = new short[nStreets];

	for (int level = 0; level < nLevels; level++) {
	    stream.close();
	    // Level n reads /Plugins/Map_omsk/city<n>.map, for example city0.map; the previous stream
	    // is closed first.
	    stream = new DataInputStream(getClass().getResourceAsStream(MAP_FILE + level + ".map"));
	    int n = stream.readShort();
	    nLevelSegments[level] = n;
	    for (int i = 0; i < n; i++) {
		Segment segment = new Segment();
		segment.streetIndex = stream.readShort();
		// Segments are appended to their street's array in the order the level files list them.
		streets[segment.streetIndex].segments[segmentPos[segment.streetIndex]++] = segment;
		segment.level = (byte)level;
		// Masked to read the point count as 0..255.
		int nPoints   = stream.readByte() & 0xFF;
		segment.x = new short[nPoints];
		segment.y = new short[nPoints];
		int x1 =  Integer.MAX_VALUE;
		int y1 =  Integer.MAX_VALUE;
		int x2 =  Integer.MIN_VALUE;
		int y2 =  Integer.MIN_VALUE;
		for (int j = 0; j < nPoints; j++) {
		    // Coordinates are unsigned 16-bit values (0..65535); they are kept in shorts, so
		    // readers must mask with 0xFFFF again.
		    int x = stream.readShort() & 0xFFFF;
		    int y = stream.readShort() & 0xFFFF;
		    if (x < x1) {
			x1 = x;
		    }
		    if (x > x2) {
			x2 = x;
		    }
		    if (y < y1) {
			y1 = y;
		    }
		    if (y > y2) {
			y2 = y;
		    }
		    segment.x[j] = (short)x;
		    segment.y[j] = (short)y;
		}
		// the top CELL_BITS bits of the 16-bit coordinates select the cell
		x1 >>>= 16 - CELL_BITS;
		// Keeps the top 3 bits, giving a cell index from 0 to 7; for example 40000 >>> 13 gives 4.
		x2 >>>= 16 - CELL_BITS;
		y1 >>>= 16 - CELL_BITS;
		y2 >>>= 16 - CELL_BITS;
		// The segment is added to every cell of its bounding box; a box over x cells 2..3 and y
		// cell 5 lands in two cells.
		for (int x = x1; x <= x2; x++) {
		    for (int y = y1; y <= y2; y++) {
			cells[x][y][cellPos[x][y]++] = segment;
		    }
		}
	    }
	}
	stream.close();
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
	new MapCanvas(this);
    }

    /**
     * Calls destroyApp before notifyDestroyed.
     */
    public void quit() {
	destroyApp(true);
	notifyDestroyed();
    }
}
