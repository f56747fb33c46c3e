import java.io.File;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet as a user does, in MicroEmulator (headless) as the Siemens x65 phone, once per JVM.
class Phone {
	static File home=new File("target/phone").getAbsoluteFile(),storage=new File(home,".microemulator/filesystem/0:");
	static ReadPlay play;

	static ReadPlay start() throws Exception {
		// One MIDlet per JVM, so later calls return the same one; clearing play starts it anew.
		if(play!=null) return play;
		System.setProperty("user.home",home.getPath());
		storage.mkdirs();
		Headless.main(new String[] {"--usesystemclassloader","--device","org/microemu/device/default/x65.xml","--impl","org.microemu.cldc.file.FileSystem","Main"});
		// Waits at most 10 s for the MIDlet to finish its start.
		for(int i=0;i<100&&(play==null||!play.bstart);i++) {
			Thread.sleep(100);
			if(MIDletBridge.getCurrentMIDlet() instanceof Main) play=((Main)MIDletBridge.getCurrentMIDlet()).play;
		}
		return play;
	}

	// presses and releases a phone key on the event thread, past the key delay, and waits for it
	static void key(final int code) {
		// Zero lets the next key pass the delay between presses.
		play.timelastkey=0;
		final java.util.concurrent.CountDownLatch done=new java.util.concurrent.CountDownLatch(1);
		// Runs on the event thread as a real press would; the wait gives up after 10 s.
		Display.getDisplay(play.main).callSerially(new Runnable() {
			public void run() {try {play.keyPressed(code); play.keyReleased(code);} finally {done.countDown();}}
		});
		try {done.await(10,java.util.concurrent.TimeUnit.SECONDS);} catch(InterruptedException e) {}
	}

	// the open file list, painted as the phone does before each step, with the cursor walked down to name
	static void to(String name) {
		screen();
		// The list fills on paint, so the screen is painted before each step, for at most 40
		// steps.
		for(int i=0;i<40&&(play.menupos<2||!name.equals(play.filelist[play.fileidx[play.menupos-1]&ReadPlay.f3ff]));i++) {key(ReadPlay.K_DOWN); screen();}
	}

	// what the phone's screen shows now
	static int[] screen() {
		Image image=Image.createImage(play.width,play.height);
		play.paint(image.getGraphics());
		int[] rgb=new int[play.width*play.height];
		image.getRGB(rgb,0,play.width,0,0,play.width,play.height);
		return rgb;
	}

	// puts a file into the phone's storage, with its folders
	static void put(String name, byte[] data) throws Exception {
		File f=new File(storage,name);
		f.getParentFile().mkdirs();
		java.io.FileOutputStream out=new java.io.FileOutputStream(f); out.write(data); out.close();
	}

	static void clean(File f) {
		File[] list=f.listFiles();
		// Children go first, since a folder with files in it is not deleted.
		if(list!=null) for(int i=0;i<list.length;i++) clean(list[i]);
		f.delete();
	}
}
