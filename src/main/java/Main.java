/*
 * On the first start, creates the one ReadPlay canvas and starts it on the event thread. Also
 * shows the find box and passes its text back, and moves to the next sound when a player reports
 * end of media.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener, PlayerListener {

	ReadPlay play=null;
	TextBox box;
	Command ok=new Command("OK",Command.OK,1),cancel=new Command("Cancel",Command.CANCEL,2);

	protected void startApp() {
		// Also called on resume; the guard keeps the existing ReadPlay.
		if(play!=null) return;
		Display.getDisplay(this).setCurrent(play=new ReadPlay(this));
		// on the event thread, after the title's paint: both write the canvas's image
		Display.getDisplay(this).callSerially(new Runnable() {public void run() {play.start();}});
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {}

	void exit() {
		notifyDestroyed();
	}

	void find() {
		box=new TextBox(play.fenglish?"Find":"Поиск",play.findtext,64,TextField.ANY);
		box.addCommand(ok); box.addCommand(cancel); box.setCommandListener(this);
		Display.getDisplay(this).setCurrent(box);
	}

	public void commandAction(Command c, Displayable d) {
		Display.getDisplay(this).setCurrent(play);
		// The search runs later on the event thread, after the canvas is current again.
		if(c==ok) {play.findtext=box.getString(); Display.getDisplay(this).callSerially(new Runnable() {public void run() {play.gofind();}});}
	}

	public void playerUpdate(Player player, String event, Object data) {
		if(END_OF_MEDIA.equals(event)) play.nextsound(true);
	}
}
