/*
 * An implicit list of settings groups with one entry. Select opens an OptionDisplay for the chosen
 * entry, and any other command returns to the canvas.
 */
package Plugins.Map_omsk;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.List;

public class OptionsList extends List implements CommandListener
{
    MapCanvas canvas;
    int index;

    OptionsList(MapCanvas canvas){
	super("Настройки", List.IMPLICIT);
	this.canvas = canvas;
        append("Настроить шрифт", null);
	setCommandListener(this);
	addCommand(MobileMap.BACK_CMD);
	addCommand(MobileMap.SELECT_CMD);
	Display.getDisplay(canvas.main).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d){
        if(c == MobileMap.SELECT_CMD){
            int i = getSelectedIndex();

            switch(i)
            {
            // List entry 0 opens option group 1.
            case 0:
                new OptionDisplay(this,1,"Настройка шрифтов");
                break;
            }
        }
        else Display.getDisplay(canvas.main).setCurrent(canvas);
    }
}
