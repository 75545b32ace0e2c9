/*
 * Starts the MobileMap MIDlet headless in MicroEmulator before each test and quits it afterwards.
 * Each test then drives the map, search, object list, options, help and quit flows by calling
 * commandAction and keyPressed directly. It checks the resulting state and the pixels painted into
 * an offscreen image. current polls until the expected screen is shown. paint runs the canvas's
 * paint on the display's serial queue, and drawnAt and count inspect the resulting RGB array.
 */
package Plugins.Map_omsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import midlettocoreletlib.lcdui.Canvas;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.Image;
import midlettocoreletlib.rms.RecordStore;

/**
 * One test a job, each on a MIDlet that MicroEmulator has just started with an empty in-memory
 * RecordStore; the screens are driven through their own commandAction and keyPressed.
 */
public class MobileMapTest {
    MobileMap main;
    MapCanvas canvas;

    @Before
    public void start() throws Exception {
	// Loading the MIDlet through the system class loader makes its classes the same as the test's,
	// so the casts below succeed.
	Headless.main(new String[] {"--appclassloader", "system", "Plugins.Map_omsk.MobileMap"});
	// Polls for at most 100 × 50 ms, or five seconds, until the emulator reports the MIDlet as
	// running.
	for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof MobileMap); i++) {
	    Thread.sleep(50);
	}
	main = (MobileMap)MIDletBridge.getCurrentMIDlet();
	canvas = (MapCanvas)current(MapCanvas.class);
    }

    @After
    public void stop() {
	// quitEndsMidlet has already ended the MIDlet, and then the context is null, so quit is not
	// called a second time.
	if (MIDletBridge.getMIDletContext(main) != null) {
	    main.quit();
	}
    }

    /** Waits for the screen of the given class, since setCurrent may be shown asynchronously. */
    Displayable current(Class<?> type) throws InterruptedException {
	Displayable d = null;
	// Assigning inside the condition means that after a timeout, d still holds the last screen
	// seen, which the assertion message then reports.
	for (int i = 0; i < 100 && !type.isInstance(d = Display.getDisplay(main).getCurrent()); i++) {
	    Thread.sleep(50);
	}
	assertTrue("shown: " + d, type.isInstance(d));
	return d;
    }

    /** Paints on the host's event thread, after the repaints that it has pending. */
    int[] paint() throws InterruptedException {
	final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
	final CountDownLatch painted = new CountDownLatch(1);
	// callSerially runs after the repaints already queued, so the image reflects the state that
	// the preceding keys and commands set.
	Display.getDisplay(main).callSerially(new Runnable() {
		public void run() {
		    canvas.paint(image.getGraphics());
		    painted.countDown();
		}
	    });
	assertTrue(painted.await(5, TimeUnit.SECONDS));
	int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
	image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
	return rgb;
    }

    /** Whether the colour is drawn within a pixel of the screen point of map point (x, y). */
    boolean drawnAt(int[] rgb, int x, int y, int color) {
	int sx = canvas.screenX(x);
	int sy = canvas.screenY(y);
	// Checks a 3x3 block around the point to allow for one pixel of rounding in the drawn line;
	// the point must lie at least one pixel inside the screen.
	for (int i = sx - 1; i <= sx + 1; i++) {
	    for (int j = sy - 1; j <= sy + 1; j++) {
		if ((rgb[j * canvas.getWidth() + i] & 0xFFFFFF) == color) {
		    return true;
		}
	    }
	}
	return false;
    }

    int count(int[] rgb, int color) {
	int n = 0;
	for (int i = 0; i < rgb.length; i++) {
	    if ((rgb[i] & 0xFFFFFF) == color) {
		n++;
	    }
	}
	return n;
    }

    int indexOf(String name) {
	for (int i = 0; i < main.streets.length; i++) {
	    if (main.streets[i].name.equals(name)) {
		return i;
	    }
	}
	// Failing here stops the test at once if the sample map lacks a street it depends on.
	throw new AssertionError(name);
    }

    @Test
    public void startLoadsStreetsObjectsCellsAndDefaultOptions() throws Exception {
	for (int i = 0; i < main.streets.length; i++) {
	    Street street = main.streets[i];
	    // Names are stored in lower case, and the next check requires strictly ascending order, so
	    // no name appears twice.
	    assertEquals(main.toLowerCaseRUS(street.name), street.name);
	    assertTrue(i == 0 || main.streets[i - 1].name.compareTo(street.name) < 0);
	    for (int j = 0; j < street.segments.length; j++) {
		assertNotNull(street.name, street.segments[j]);
	    }
	}
	assertEquals("ленина ул.", main.streets[main.findStreet("лен")].name);
	assertEquals(3, main.nObjects);
	for (int i = 0; i < main.nObjects; i++) {
	    assertEquals(7, main.streets[main.Objects[i]].TypeLine);
	}
	for (int x = 0; x < MobileMap.N_CELLS; x++) {
	    for (int y = 0; y < MobileMap.N_CELLS; y++) {
		for (int i = 0; i < main.cells[x][y].length; i++) {
		    assertNotNull(main.cells[x][y][i]);
		}
	    }
	}
	// A fresh start stores default fonts as two one-byte records, 1 and 2, which font() reads as
	// small and medium.
	RecordStore rs = RecordStore.openRecordStore("Settings", false);
	assertEquals(2, rs.getNumRecords());
	assertEquals(1, rs.getRecord(1)[0]);
	assertEquals(2, rs.getRecord(2)[0]);
	assertEquals(0, canvas.zoom);
    }

    @Test
    public void keysZoomByDetailLevelAndPan() throws Exception {
	// Фрунзе ул. is at level 1; the railway station (level 0) lies above 32767 on both axes.
	int[] rgb = paint();
	// At zoom 0, the level-1 street is hidden and the level-0 object is shown.
	assertFalse(drawnAt(rgb, 31500, 27250, MapCanvas.STREET_COLOR));
	assertTrue(drawnAt(rgb, 36000, 55000, MapCanvas.OBJECT_COLOR));
	// drawn once though it lies in several cells
	assertEquals(canvas.marker, main.streets[indexOf("иртышская наб.")].segments[0].marker);
	canvas.keyPressed(Canvas.KEY_NUM1);
	assertTrue(drawnAt(paint(), 31500, 27250, MapCanvas.STREET_COLOR));
	canvas.keyPressed(Canvas.KEY_NUM3);
	// The second press is ignored, because the zoom cannot go below 0.
	canvas.keyPressed(Canvas.KEY_NUM3);
	assertEquals(0, canvas.zoom);

	int scale = canvas.scale();
	canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
	canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
	// Panning moves the centre by a quarter of the screen times the scale, in the direction of the
	// key.
	assertEquals(0x8000 + canvas.getWidth() / 4 * scale, canvas.centerX);
	assertEquals(0x8000 - canvas.getHeight() / 4 * scale, canvas.centerY);
	canvas.commandAction(MobileMap.RESET_CMD, canvas);
	assertEquals(0x8000, canvas.centerX);
	assertEquals(0x8000, canvas.centerY);
    }

    void search(String prefix) throws InterruptedException {
	canvas.commandAction(MobileMap.SEARCH_CMD, canvas);
	SearchBox box = (SearchBox)current(SearchBox.class);
	box.setString(prefix);
	box.commandAction(MobileMap.SEARCH_CMD, box);
    }

    @Test
    public void searchSelectsStreetAndBackKeepsView() throws Exception {
	// A mixed-case prefix still matches the lower-case names.
	search("ЛеН");
	StreetList list = (StreetList)current(StreetList.class);
	assertEquals(3, list.size());
	assertEquals("ленинградская пл.", list.getString(1));
	list.setSelectedIndex(1, true);
	list.commandAction(MobileMap.SELECT_CMD, list);
	current(MapCanvas.class);
	assertEquals(indexOf("ленинградская пл."), canvas.selected);
	// The view centres on the middle of the square's bounding box.
	assertEquals((12500 + 14000) / 2, canvas.centerX);
	assertEquals((27500 + 29000) / 2, canvas.centerY);
	assertTrue(count(paint(), MapCanvas.SELECTED_COLOR) > 0);

	int zoom = canvas.zoom;
	search("б");
	list = (StreetList)current(StreetList.class);
	// Expects the list to hold exactly MAX_ALTERNATIVES entries for a prefix that many names
	// share.
	assertEquals(SearchBox.MAX_ALTERNATIVES, list.size());
	assertEquals("гагарина ул.", list.getString(0));
	// Back from the list keeps the earlier selection, centre and zoom.
	list.commandAction(MobileMap.BACK_CMD, list);
	current(MapCanvas.class);
	assertEquals(indexOf("ленинградская пл."), canvas.selected);
	assertEquals((12500 + 14000) / 2, canvas.centerX);
	assertEquals(zoom, canvas.zoom);

	// An empty prefix returns straight to the map without showing a list.
	search("");
	current(MapCanvas.class);
    }

    @Test
    public void objectsListCentresOnChosenObject() throws Exception {
	canvas.commandAction(MobileMap.OBJECTS_CMD, canvas);
	StreetList list = (StreetList)current(StreetList.class);
	assertEquals(main.nObjects, list.size());
	assertEquals("ж/д вокзал", list.getString(1));
	list.setSelectedIndex(1, true);
	list.commandAction(MobileMap.SELECT_CMD, list);
	current(MapCanvas.class);
	assertEquals(main.Objects[1], canvas.selected);
	// An object here is a single point, so its bounding-box centre is that point.
	assertEquals(36000, canvas.centerX);
	assertEquals(55000, canvas.centerY);
    }

    @Test
    public void fontsAreSavedAndReadBackAndBackStoresNothing() throws Exception {
	canvas.commandAction(MobileMap.OPTIONS_CMD, canvas);
	OptionsList options = (OptionsList)current(OptionsList.class);
	options.commandAction(MobileMap.SELECT_CMD, options);
	OptionDisplay form = (OptionDisplay)current(OptionDisplay.class);
	form.fonts1.setSelectedIndex(1, true);
	form.fonts2.setSelectedIndex(0, true);
	// Saving stores one more than each list index, so index 1 becomes 2 and index 0 becomes 1, and
	// it returns to the same options list.
	form.commandAction(MobileMap.SAVE_CMD, form);
	assertSame(options, current(OptionsList.class));
	main.Option_ShowFont1 = 0;
	main.Option_ShowFont2 = 0;
	main.LoadOptions();
	assertEquals(2, main.Option_ShowFont1);
	assertEquals(1, main.Option_ShowFont2);

	options.commandAction(MobileMap.SELECT_CMD, options);
	form = (OptionDisplay)current(OptionDisplay.class);
	assertEquals(1, form.fonts1.getSelectedIndex());
	form.fonts1.setSelectedIndex(0, true);
	// Back leaves the form without saving, so the record still holds the earlier 2.
	form.commandAction(MobileMap.BACK_CMD, form);
	current(OptionsList.class);
	RecordStore rs = RecordStore.openRecordStore("Settings", false);
	assertEquals(2, rs.getRecord(1)[0]);
	options.commandAction(MobileMap.BACK_CMD, options);
	current(MapCanvas.class);
    }

    @Test
    public void helpAndAboutGoBackToMap() throws Exception {
	canvas.commandAction(MobileMap.HELP_CMD, canvas);
	Form help = (Form)current(Form.class);
	assertEquals("Помощь", help.getTitle());
	// The form's listener is the canvas, so Back goes to the canvas's commandAction.
	canvas.commandAction(MobileMap.BACK_CMD, help);
	current(MapCanvas.class);
	canvas.commandAction(MobileMap.ABOUT_CMD, canvas);
	assertEquals("О программе", current(Form.class).getTitle());
    }

    @Test
    public void quitEndsMidlet() throws Exception {
	canvas.commandAction(MobileMap.QUIT_CMD, canvas);
	// After quit, the emulator no longer has a context for the MIDlet.
	assertNull(MIDletBridge.getMIDletContext(main));
    }
}
