/*
 * A settings form for one option group, selected by num_option; only group 1, the street and
 * object font sizes, builds controls. The constructor shows the form at once. Save copies each
 * choice's index plus one into MobileMap and calls SaveOptions, and both commands return to the
 * OptionsList.
 */
package Plugins.Map_omsk;

import midlettocoreletlib.lcdui.Choice;
import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;

public class OptionDisplay extends Form implements CommandListener
{
    OptionsList oplist;
    MobileMap main;
    /**
     * Group id from OptionsList; 1 means font settings.
     */
    int num_option;

    ChoiceGroup fonts1;
    ChoiceGroup fonts2;
    ChoiceGroup ShowNames;

    String fonts_elements[] = { "Мелкий","Средний" };
    String Names[] = { "Показывать назв. парков","Показывать назв. улиц","Показывать назв. площадей"
                                ,"Показывать назв. объектов","Показывать назв. метро" };

    OptionDisplay(OptionsList opt, int num_option, String name_option){
        super(name_option);
        oplist=opt;
        main=opt.canvas.main;
        this.num_option=num_option;

        if(num_option==1){
            fonts1=new ChoiceGroup("Шрифт улиц", Choice.EXCLUSIVE, fonts_elements, null);
            // A stored value of 1 selects the first entry, and any other value selects the second.
            if(main.Option_ShowFont1==1) fonts1.setSelectedIndex(0,true );
            else fonts1.setSelectedIndex(1,true );
            append(fonts1);

            fonts2=new ChoiceGroup("Шрифт объектов", Choice.EXCLUSIVE, fonts_elements, null);
            if(main.Option_ShowFont2==1) fonts2.setSelectedIndex(0,true );
            else fonts2.setSelectedIndex(1,true );
            append(fonts2);
        }

        setCommandListener(this);
        addCommand(MobileMap.BACK_CMD);
        addCommand(MobileMap.SAVE_CMD);
        Display.getDisplay(oplist.canvas.main).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        if(c==MobileMap.SAVE_CMD){
            if(num_option==1){
             // Choice index 0 or 1 is stored as 1 or 2, matching the defaults set in LoadOptions.
             int indx=fonts1.getSelectedIndex();
             indx++;
             main.Option_ShowFont1=(byte)indx;
             indx=fonts2.getSelectedIndex();
             indx++;
             main.Option_ShowFont2=(byte)indx;
             main.SaveOptions();
            }
        }
        // Back and Save both return here; when num_option is not 1, Save writes nothing.
        Display.getDisplay(oplist.canvas.main).setCurrent(oplist);
    }
}
