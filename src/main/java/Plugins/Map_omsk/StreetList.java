/*
 * A pick list with two modes: search results for a streets range, or the Objects list. Any command
 * turns the chosen row into a street index and passes it to canvas.selectStreet, or passes -1 on
 * Back, then shows the canvas.
 */
package Plugins.Map_omsk;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.List;

public class StreetList extends List implements CommandListener
{
    MapCanvas canvas;
    /**
     * In search mode this is the first listed street's index; -1 marks object mode.
     */
    int index;

    StreetList(MapCanvas canvas, int from, int till) {
	super("Результат поиска", List.IMPLICIT);
	this.canvas = canvas;
	index = from;
	Street[] streets = canvas.main.streets;
	for (int i = from; i < till; i++) {
	    append(streets[i].name, null);
        }
	setCommandListener(this);
	addCommand(MobileMap.BACK_CMD);
	addCommand(MobileMap.SELECT_CMD);
	Display.getDisplay(canvas.main).setCurrent(this);
    }

    StreetList(MapCanvas canvas) {
	super("Список объектов", List.IMPLICIT);
	this.canvas = canvas;
	index = -1;

	for (int i=0;i<canvas.main.nObjects;i++) {
	    append(canvas.main.streets[canvas.main.Objects[i]].name, null);
	}

	setCommandListener(this);
	addCommand(MobileMap.BACK_CMD);
	addCommand(MobileMap.SELECT_CMD);
	Display.getDisplay(canvas.main).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
	if (index == -1) {
	    // In object mode, the row is mapped to a street through Objects.
	    index = canvas.main.Objects[getSelectedIndex()];
	} else {
	    // In search mode, the row is an offset from the first street; for example, from=12 and the
	    // third row give 14.
	    index += getSelectedIndex();
	}
	canvas.selectStreet(c == MobileMap.BACK_CMD ? -1 : index);
	Display.getDisplay(canvas.main).setCurrent(canvas);
    }
}
