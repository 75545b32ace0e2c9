/*
 * A text box that takes a street-name prefix, lowercases it, and uses findStreet to find where
 * matching names start. It then scans forward to end the range and opens a StreetList for the
 * range from index up to i.
 */
package Plugins.Map_omsk;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.TextBox;
import midlettocoreletlib.lcdui.TextField;

public class SearchBox extends TextBox implements CommandListener
{
    MapCanvas canvas;
    static final int MAX_ALTERNATIVES = 10;

    SearchBox(MapCanvas canvas) {
	super("Префикс улицы", "", 256, TextField.ANY);
	this.canvas = canvas;
	setCommandListener(this);
	addCommand(MobileMap.SEARCH_CMD);
	addCommand(MobileMap.BACK_CMD);
	Display.getDisplay(canvas.main).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
	if (c == MobileMap.SEARCH_CMD) {
            String prefix = getString();
            // Empty input returns to the canvas without searching.
            if (prefix.equals("")) {
                Display.getDisplay(canvas.main).setCurrent(canvas);
            } else {
                prefix = canvas.main.toLowerCaseRUS(prefix);
                int index = canvas.main.findStreet(prefix);
                Street streets[] = canvas.main.streets;
                boolean found = false;
                int i;
                // The scan stops at the first non-match after a match. If nothing matches, it
                // stops after MAX_ALTERNATIVES names, so ten nearby names are offered instead.
                // With matches at index..index+2, it breaks at index+3 and lists three names.
                for (i = index; i < streets.length; i++) {
                    if (streets[i].name.startsWith(prefix)) {
                        found = true;
                    } else if (found || i - index  >= MAX_ALTERNATIVES) {
                        break;
                    }
                }
                new StreetList(canvas, index, i);
            }
        } else {
            Display.getDisplay(canvas.main).setCurrent(canvas);
        }
    }
}
