/*
 * Shows the city map and sends the user to the other screens, which are built with this canvas as
 * their parent. paint works out which grid cells of main.cells the view covers and draws each
 * segment at most once, skipping segments whose level is deeper than the zoom. It then draws the
 * selected street again on top. screenX and screenY map 16-bit map coordinates to pixels from the
 * shared centre and zoom. Keys, reset and selectStreet change those three fields and then call
 * repaint.
 */
package Plugins.Map_omsk;

import midlettocoreletlib.lcdui.Canvas;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Font;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.Graphics;

/**
 * The map screen and the start of every other screen. The view is a centre in map coordinates and
 * a zoom step; step 0 is the whole city, and each step in halves the map units per pixel and shows
 * one more detail level.
 */
public class MapCanvas extends Canvas implements CommandListener
{
    /**
     * Ordinary streets are black, objects are blue, and the selected street is red, redrawn over
     * either.
     */
    static final int STREET_COLOR = 0x000000;
    static final int OBJECT_COLOR = 0x0000C0;
    static final int SELECTED_COLOR = 0xFF0000;
    static final String HELP_TEXT = "Стрелки или 2, 4, 6, 8 - сдвиг карты\n1 - крупнее, 3 - мельче\n"
	+ "Поиск - улица по началу названия\nОбъекты - список объектов\nОбщий план - весь город\n"
	+ "Настройки - шрифты улиц и объектов";

    MobileMap main;
    int centerX;
    int centerY;
    int zoom;
    /**
     * Index into main.streets of the highlighted street; -1 means none, so paint skips the
     * highlight pass.
     */
    int selected = -1;
    /**
     * Number of the current paint; a segment whose marker equals it is already drawn.
     */
    short marker;

    MapCanvas(MobileMap main) {
	this.main = main;
	addCommand(MobileMap.SEARCH_CMD);
	addCommand(MobileMap.OBJECTS_CMD);
	addCommand(MobileMap.OPTIONS_CMD);
	addCommand(MobileMap.RESET_CMD);
	addCommand(MobileMap.HELP_CMD);
	addCommand(MobileMap.ABOUT_CMD);
	addCommand(MobileMap.QUIT_CMD);
	setCommandListener(this);
	reset();
	Display.getDisplay(main).setCurrent(this);
    }

    /**
     * Whole-city view: the 16-bit coordinate space fits the shorter side of the screen.
     */
    void reset() {
	// 0x8000 is the middle of the 0..0xFFFF coordinate range on both axes.
	centerX = 0x8000;
	centerY = 0x8000;
	zoom = 0;
    }

    /**
     * Map units per pixel at the current zoom step.
     */
    int scale() {
	// The +1 rounds up so the whole range fits; for example, 65536 / 240 = 273, plus 1 gives 274
	// units per pixel on a 240-pixel side, and zoom 1 gives 137. keyPressed stops zooming in once
	// this reaches 1, so screenX and screenY never divide by zero.
	return (0x10000 / Math.min(getWidth(), getHeight()) + 1) >> zoom;
    }

    int screenX(int x) {
	// Offsets from the centre are divided by the scale, then shifted so the centre falls in the
	// middle of the screen.
	return (x - centerX) / scale() + getWidth() / 2;
    }

    int screenY(int y) {
	return (y - centerY) / scale() + getHeight() / 2;
    }

    static Font font(byte option) {
	return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, option == 1 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    protected void paint(Graphics g) {
	int w = getWidth();
	int h = getHeight();
	int scale = scale();
	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, w, h);
	// Each paint gets a new marker; when the short wraps, the count restarts at 1, so 0 is never
	// the current marker.
	if (++marker == 0) {
	    marker = 1;
	}
	// The top CELL_BITS bits of a 16-bit coordinate select its cell. Clamping the visible edges to
	// 0..0xFFFF keeps the cell indexes inside the grid even when the view extends past the map.
	int shift = 16 - MobileMap.CELL_BITS;
	int x1 = Math.max(centerX - w / 2 * scale, 0) >> shift;
	int x2 = Math.min(centerX + w / 2 * scale, 0xFFFF) >> shift;
	int y1 = Math.max(centerY - h / 2 * scale, 0) >> shift;
	int y2 = Math.min(centerY + h / 2 * scale, 0xFFFF) >> shift;
	for (int x = x1; x <= x2; x++) {
	    for (int y = y1; y <= y2; y++) {
		Segment[] cell = main.cells[x][y];
		for (int i = 0; i < cell.length; i++) {
		    Segment segment = cell[i];
		    // A segment that crosses several cells appears in each of them; the marker check draws
		    // it only once. Segments above the current zoom step stay hidden.
		    if (segment.marker != marker && segment.level <= zoom) {
			segment.marker = marker;
			// Streets with TypeLine 7 are drawn in the object colour, and drawSegment marks them
			// and labels them.
			drawSegment(g, segment, main.streets[segment.streetIndex].TypeLine == 7 ? OBJECT_COLOR : STREET_COLOR);
		    }
		}
	    }
	}
	// The selected street is drawn in full regardless of level and marker, so it stays visible at
	// every zoom.
	if (selected >= 0) {
	    Segment[] segments = main.streets[selected].segments;
	    for (int i = 0; i < segments.length; i++) {
		drawSegment(g, segments[i], SELECTED_COLOR);
	    }
	}
    }

    /**
     * Draws the polyline and finds its longest piece with both ends on the screen; the name goes on
     * that piece if it fits, and always for the selected street. An object gets a small mark at its
     * last point and its name beside it.
     */
    void drawSegment(Graphics g, Segment segment, int color) {
	Street street = main.streets[segment.streetIndex];
	int w = getWidth();
	int h = getHeight();
	int px = 0;
	int py = 0;
	// The label position is recomputed on every draw, because panning and zooming change which
	// pieces are on screen.
	segment.maxLength = 0;
	g.setColor(color);
	for (int j = 0; j < segment.x.length; j++) {
	    // Coordinates are stored as signed values, so the mask reads them as 0..65535.
	    int sx = screenX(segment.x[j] & 0xFFFF);
	    int sy = screenY(segment.y[j] & 0xFFFF);
	    if (j > 0) {
		g.drawLine(px, py, sx, sy);
		// The length uses the larger of the x and y extents, which is enough to compare pieces and
		// to test a label's width.
		int length = Math.max(Math.abs(sx - px), Math.abs(sy - py));
		if (length > segment.maxLength && px >= 0 && px < w && py >= 0 && py < h
		    && sx >= 0 && sx < w && sy >= 0 && sy < h) {
		    segment.maxLength = (short)length;
		    // Holds the index of the piece's first point; it is read back with & 0xFF, so indexes
		    // up to 255 keep their value.
		    segment.firstPoint = (byte)(j - 1);
		}
	    }
	    px = sx;
	    py = sy;
	}
	if (street.TypeLine == 7) {
	    // After the loop, px and py hold the last point.
	    g.fillRect(px - 2, py - 2, 5, 5);
	    g.setFont(font(main.Option_ShowFont2));
	    g.drawString(street.name, px + 4, py, Graphics.LEFT | Graphics.BOTTOM);
	} else {
	    Font font = font(main.Option_ShowFont1);
	    int width = font.stringWidth(street.name);
	    if (segment.maxLength > 0 && (color == SELECTED_COLOR || width <= segment.maxLength)) {
		int j = segment.firstPoint & 0xFF;
		int mx = (screenX(segment.x[j] & 0xFFFF) + screenX(segment.x[j + 1] & 0xFFFF)) / 2;
		// Clamps the label centre so the whole label stays on screen; for example, with width 60
		// on a 240-pixel screen, mx stays between 30 and 210.
		mx = Math.max(width / 2, Math.min(mx, w - width / 2));
		int my = (screenY(segment.y[j] & 0xFFFF) + screenY(segment.y[j + 1] & 0xFFFF)) / 2;
		g.setFont(font);
		g.drawString(street.name, mx, my, Graphics.HCENTER | Graphics.BOTTOM);
	    }
	}
    }

    protected void keyPressed(int keyCode) {
	int scale = scale();
	if (keyCode == KEY_NUM1) {
	    // Zooming in stops when the scale reaches 1 map unit per pixel.
	    if (scale > 1) {
		zoom++;
	    }
	} else if (keyCode == KEY_NUM3) {
	    if (zoom > 0) {
		zoom--;
	    }
	} else {
	    switch (getGameAction(keyCode)) {
	    case UP:
		// Pans by a quarter of the screen in map units; for example, 320 / 4 * 274 moves 21920
		// units. The centre has no bound here, and paint clamps the cell range instead.
		centerY -= getHeight() / 4 * scale;
		break;
	    case DOWN:
		centerY += getHeight() / 4 * scale;
		break;
	    case LEFT:
		centerX -= getWidth() / 4 * scale;
		break;
	    case RIGHT:
		centerX += getWidth() / 4 * scale;
		break;
	    }
	}
	repaint();
    }

    /**
     * -1 leaves the view as it was; another index selects that street and centres and zooms the
     * view to fit all its segments.
     */
    void selectStreet(int index) {
	if (index == -1) {
	    return;
	}
	selected = index;
	// The extremes start past every 16-bit value, so the first point sets both the minimum and the
	// maximum.
	int x1 = Integer.MAX_VALUE;
	int y1 = Integer.MAX_VALUE;
	int x2 = Integer.MIN_VALUE;
	int y2 = Integer.MIN_VALUE;
	Segment[] segments = main.streets[index].segments;
	for (int i = 0; i < segments.length; i++) {
	    for (int j = 0; j < segments[i].x.length; j++) {
		x1 = Math.min(x1, segments[i].x[j] & 0xFFFF);
		x2 = Math.max(x2, segments[i].x[j] & 0xFFFF);
		y1 = Math.min(y1, segments[i].y[j] & 0xFFFF);
		y2 = Math.max(y2, segments[i].y[j] & 0xFFFF);
	    }
	}
	centerX = (x1 + x2) / 2;
	centerY = (y1 + y2) / 2;
	zoom = 0;
	// a point or a short street stops one step past the deepest detail level
	while (scale() > 1 && zoom < main.nLevels && x2 - x1 <= (scale() >> 1) * getWidth() && y2 - y1 <= (scale() >> 1) * getHeight()) {
	    zoom++;
	}
	repaint();
    }

    void showForm(String title, String text) {
	Form form = new Form(title);
	form.append(text);
	form.addCommand(MobileMap.BACK_CMD);
	// Because the canvas listens to the form, the form's Back command reaches the final else
	// branch of commandAction and shows the map again.
	form.setCommandListener(this);
	Display.getDisplay(main).setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
	if (c == MobileMap.SEARCH_CMD) {
	    new SearchBox(this);
	} else if (c == MobileMap.OBJECTS_CMD) {
	    new StreetList(this);
	} else if (c == MobileMap.OPTIONS_CMD) {
	    new OptionsList(this);
	} else if (c == MobileMap.RESET_CMD) {
	    reset();
	    repaint();
	} else if (c == MobileMap.HELP_CMD) {
	    showForm("Помощь", HELP_TEXT);
	} else if (c == MobileMap.ABOUT_CMD) {
	    showForm("О программе", "Карта Омска\nMobileMap для MIDP");
	} else if (c == MobileMap.QUIT_CMD) {
	    main.quit();
	} else {
	    // Any other command, such as Back from a help or about form, returns to the map and leaves
	    // the view unchanged.
	    Display.getDisplay(main).setCurrent(this);
	}
    }
}
