package classes;

import brat2.Brat2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Shows Brat2.instance.extraData as text, with one Back command.
 */
final class DialogBox extends Form implements CommandListener {

   DialogBox(String title) {
      super(title);
      this.append(Brat2.instance.extraData.toString());
      this.addCommand(new Command(GameScreen2.strings[GameScreen2.backText], Command.BACK, 1));
      this.setCommandListener(this);
   }

   final void show(MIDlet midlet) {
      Display.getDisplay(midlet).setCurrent(this);
   }

   /**
    * Any command goes back to the options screen, whatever its type.
    */
   public final void commandAction(Command command, Displayable displayable) {
      GameScreen2.instance.showOptions();
   }
}
