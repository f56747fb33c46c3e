/*
 * A full-screen MIDP canvas that is at once a text reader, a sound player and the host for a Z80
 * and a GB CPU emulator, switched between by the fzx and fgb flags. start() detects the device,
 * splits an ini resource into the sign string table indexed through fonidx, restores saved
 * settings and reopens the last text and sound. Text pages are rendered sideways into the int[]
 * screen buffer by bookscreen and shown by paint as an RGB image. Every key goes through keys(),
 * which hands it to an emulator, an open prompt (yesno), the menus (menuaction) or page turning
 * (PgDn, PgUp). Three timers drive emulator repaints, slideshow paging and once-a-minute
 * housekeeping, and saveparam writes the settings back.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import jazzlib.DataFormatException;
import jazzlib.Inflater;

class ReadPlay extends Canvas implements Runnable {

	static final boolean flight = false;

	/**
	 * fonmax is both the number of glyphs in a font (its first 224 bytes hold glyph widths) and
	 * the index in fonidx where the table of string-group starts begins.
	 */
	static final int fonmax = 224;
	/**
	 * The first pagemax slots of page[] form the ring of page starts used for paging back; the
	 * zaklmax slots after them hold the saved reading position and five labels.
	 */
	static final int pagemax = 32;
	static final int zaklmax = 6;
	static final int symmax = 256;
	static final int symnamemax = 44;
	/**
	 * In getsym, bytes from zxcstart hold the current zip entry name; in sign, bytes from zxcstart
	 * are the ZX key code table and from zxkstart (256+44) the key names shown while remapping.
	 */
	static final int zxcstart = 256;
	static final int zxkstart = 300;
	static final int datamaxstr = 164;
	static final int volumestep = 25;
	/**
	 * Flags in the high bits of getidx entries: fdir marks a folder and fzip a zip archive, while
	 * f3ff masks the low 14 bits, which index the name array.
	 */
	static final int fdir = 32768;
	static final int fzip = 16384;
	static final int f3ff = 16383;
	/**
	 * Raw key codes, which keys() compares directly against the incoming code rather than using
	 * game actions.
	 */
	static final int K_LEFT  = -61;
	static final int K_RIGHT = -62;
	static final int K_UP    = -59;
	static final int K_DOWN  = -60;
	static final int K_FIRE  = -26;
	static final int K_CALL  = -11;
	static final int K_EXIT  = -12;
	static final int K_SOFT_LEFT  = -1;
	static final int K_SOFT_RIGHT = -4;
	static final int K_GARNITURE = -39;
	static final int KEY_S65_UP = -13;

	static final int menuxx = 8;
	static final int menux0 = 3;
	static final int menuy0 = 3;
	static final int tryloop = 20;
	static final int staty = 14;
	static final int MID = 1145654574;
	static final int keydelay = 300;
	static final int paramlength = 72;
	static final int tab = 6;
	static final int textrezerv = 2000;
	static final int timemax = 6000000;
	/**
	 * Line of string group 0 that error() overwrites, and also the most bytes copied there.
	 */
	static final int ErrMessage = 22;
	static final int MAXDIRS = 256;
	/**
	 * zipbufsize is the chunk of compressed input fed to the inflater; outfilesize is the staging
	 * buffer used when unpacking to a file.
	 */
	static final int zipbufsize = 24576;
	static final int outfilesize = 77824;

	/**
	 * Zip record signatures and fixed sizes: the end-of-central-directory record is 22 bytes, and
	 * each central header has 46 fixed bytes before its name.
	 */
	static final int pk0506size = 22;
	static final int pk0506 = 0x06054b50;
	static final int pk0102 = 0x02014b50;
	static final int pk0102size = 46;

	static final String helptxt = "/Help.txt";
	static final String helpeng = "/Help.eng";

	/**
	 * Many of these are saved as bit flags in bytes 7, 8 and 33 of the settings record (see
	 * saveparam); the rest track the current mode.
	 */
	boolean
	fdelcr,fperenos,fshirina,ftab,fbigfont,frotate,frnd,fmute,ldir,fenglish,
	funzipnall,fsna,floop,fupdn,fautoplay,fhidden,fshowidx,f123down,fshowmid,
	fzxrotate,fzxsmall,fc65,flock,fmenu,fpaint,fstat,fplay,fslideshow,faltkey,
	fz128,fx65,fx75,fmp3,fs75,fnofiles,fsiemens;
	boolean fzx=false,fgb=false;
	/**
	 * Per-line layout state that getlastpos sets and bookscreen reads: hyphen wanted, indent this
	 * line, indent the next line, line has a visible glyph, previous line was blank.
	 */
	boolean
	bperenos,btab,bnextab,bissym,ballspace,bsoftr,bstart,bpgup,bcolor;

	Main main;
	Random random=new Random();
	/**
	 * timer runs TimerMinute, stimer the slideshow and zxtimer the emulator repaint; exit()
	 * cancels all three.
	 */
	Timer timer=new Timer(),stimer=new Timer(),zxtimer=new Timer();
	TimerTask timerrepaint=null;
	TimerTask timerminute=new TimerMinute(this);
	TimerTask timerslide=null;
	Player player=null;
	OutputStream os;
	InputStream is,txtis;
	StreamConnection con,txtcon,inicon,soundcon;
	FileConnection fc,fcc;
	File file,inifile;
	int handle,inihandle;
	Inflater inflater=null,txtinflater=null;
	Thread thread=null;

	/**
	 * Central directory bytes of the open text zip and sound zip; the idx arrays hold each entry's
	 * offset into them from index 1, with the entry count at index 0.
	 */
	byte[] zipdir=null,soundzipdir=null;
	short[] zipidx=null,soundzipidx=null;
	byte[] sound=null,text=null,zipbuf=null;

	Calendar calendar;
	VolumeControl volume;
	int width,height,screenlength,menux=55,wavsize,maxfiles;
	Image image=null;
	String findtext="";
	/**
	 * Folder listings for the text and sound browsers, with their getidx indexes; setting a list
	 * to null makes the next full menu paint read the folder again.
	 */
	String[] filelist=null,soundlist=null;
	short[] fileidx=null,soundidx=null;
	/**
	 * screen holds width*height RGB pixels that every drawing routine writes; scrrot is a copy
	 * used while turning it.
	 */
	int[] screen=null,scrrot=null;
	/**
	 * Current font: glyph widths in the first fonmax bytes, then each glyph's columns as one byte
	 * each; fonidx[0..223] gives where each glyph's columns start.
	 */
	byte[] fon=null;
	short[] fonidx=null;
	byte[] sign=null,getsym=null;
	int[] page=null;
	int pagestart,pageend,pagetmp;
	/**
	 * textpos is the start of the page on screen, textnextpos the byte after the last rendered
	 * page, textpagepos the start PgDn pushes next, textcachepos the start already rendered into
	 * image (-1 forces a render), and textend the text length.
	 */
	int textpos,textnextpos,textpagepos,textcachepos,textend;
	/**
	 * menunum selects the menu (negative for zip listings, 0 text files, 2 sounds, others
	 * string-group menus); menupos is the 1-based highlighted row, menuy the row count, menupage
	 * the first row shown and menuold the row highlighted last.
	 */
	int menuy,menunum,menuold,menupos,menutmp,menupage=0;
	int fonsizey,txtbufsize,spaces,tmp,color,cmessage;
	int inputpos,onpage,lastkey,soundnamenum,soundlastnum,soundcachenum;
	long timelastkey=0;

	/**
	 * slash is the '..' row of file lists; symup and symdn are the '<' and '>' markers for more
	 * rows above or below; eof is drawn past the end of the text.
	 */
	byte
	slash[]={'.','.'},symup[]={0x3c},symdn[]={0x3e},eof[]={'E','N','D'};
	/**
	 * timelight, timeexit, timesave and timestop count minutes in TimerMinute against their limits
	 * below; timeslide counts 500 ms ticks in TimerSlide.
	 */
	byte
	timelight,timeexit,timesave,timeguard,timestop,timeslide,timetmp;
	String
	path,soundpath,curfile=null,temps;
	String
	filename=null,filenamepath=null,soundname=null,soundnamepath=null,zipname=null,zipnamepath=null;
	String emptystr="";
	int fmessage,fyesno,foncolor,bkcolor;
	byte
	foncur,codepage,lastcodepage,fondeltay,vol,mp3c,repeat,zstep;
	byte
	light,autoexit,eyeguard,txtbufshift,gbfps;
	byte
	slideshow1,slideshow2,slideshow3,slideshow;
	byte
	autosave,autostop;
	/**
	 * Byte offsets in the settings record: offile is the current text's record (0 if none),
	 * offsound where the sound name is stored and where the text records end; the numinzip values
	 * are 1-based zip entry numbers, 0 when not from a zip.
	 */
	int
	offile,offsound,numinzip,filenuminzip,soundnuminzip;
	MP3 mp3=null;
	Z80 z80=null;
	boolean znostop=false;

	//fps: frames per second (1..9)
	//mhz: CPU speed factor (1..16)
	public int fps=1,mhz=4;

	/**
	 * Z80 key mapping: entries 0..16 for the keys as getkey numbers them, 17..33 for the same keys
	 * with the alternate set; each value indexes the ZX code table in sign.
	 */
	public byte[] key=new byte[34];
	int fzxkey=0;
	int keydata,keynumber;
	boolean zxkeyalt;
	/**
	 * minx and miny scroll the emulated 32x24-cell screen; maxx counts 8-pixel cells in the height
	 * and maxy in the width.
	 */
	public int minx=0;
	public int miny=0;
	public int maxx;
	public int maxy;

	ChipGrafico gbchip=null;
	CPU gbcpu=null;

	/**
	 * Starts or resumes the GB emulation on a new thread. restart allocates buffers when needed,
	 * drops saved RAM, takes the cartridge type from ROM byte 0x147 and resets; false continues
	 * from the current state.
	 */
	public void gbstart(boolean restart)
	{
		if(restart)
		{
			if(ChipGrafico.backBuffer==null) gbinit();
			CPU.saveram=null;
			CPU.cartType=CPU.rom[0x147];
			CPU.resetRom();
			gbcpu.reset();
		}
		// On screens taller than 160 rows, everything below row 160 is cleared and message 2 shown
		// before the CPU thread starts.
		if(height>160)
		{
			for(int i=width*160;i<screenlength;i++) screen[i]=0;
			fmessage=2;
			repaint(); serviceRepaints();
		}
		fgb=true;
		thread=new Thread(this); thread.start();
	}
	/**
	 * Asks the CPU loop to end through CPU.terminate and opens menu 11 with a full redraw;
	 * textcachepos -1 makes the page render again once the menus close.
	 */
	public void gbstop()
	{
		CPU.terminate = true;
		thread=null;
		textcachepos=-1;
		menupage=-1;
		menunum=11;
		menupos=1;
		fmenu=true;
		fpaint=true;
		fgb=false;
		repaint();
	}

	/**
	 * Allocates the GB graphics and memory buffers; backBuffer holds 160x160 = 25600 pixels, and
	 * gbexit releases all of them.
	 */
	public void gbinit()
	{
		ChipGrafico.backBuffer = new int[25600];
		ChipGrafico.videoRam = new byte[0x4000];
		for(int i=0;i<0x4000;i++) ChipGrafico.videoRam[i]=0;
		CPU.mainRam = new byte[0x8000];
		CPU.ram = new byte[0x2000];
	}

	public void gbexit()
	{
		fgb=false;
		ChipGrafico.backBuffer=null;
		ChipGrafico.videoRam=null;
		CPU.rom=null;
		CPU.saveram=null;
		CPU.ram=null;
		CPU.mainRam=null;
	}

	/**
	 * gbexit runs first, so GB memory is freed before a Z80 session. The repaint timer fires every
	 * 1000/fps ms, e.g. 250 ms at fps 4.
	 */
	public void z80start(boolean restart)
	{
		gbexit();
		z80.zxspstart(restart);
		fzx=true;
		znostop = true;
		for (int i = 0; i < screenlength; i++) screen[i]=0x000000;
		thread=new Thread(this); thread.start();
		timerrepaint=new TimerRepaint(this);
		zxtimer.schedule(timerrepaint,1000/fps,1000/fps);
		repaint();
	}
	/**
	 * Clears fzx and znostop, cancels the repaint timer started by z80start (so a session must be
	 * running) and opens menu 9 with a full redraw.
	 */
	public void z80stop()
	{
		fzx=false; znostop = false;
		thread=null;
		timerrepaint.cancel();
		textcachepos=-1;
		menupage=-1;
		menunum=9;
		menupos=1;
		fmenu=true;
		fpaint=true;
		repaint();
	}
	public void stop() {znostop = false;}

	/**
	 * Thread body shared by both emulators; fgb selects which execute loop this thread runs.
	 */
	public void run()
	{
		if(fgb) gbcpu.execute();
		else z80.execute();
	}

	ReadPlay(Main main) {
		this.main=main;
		z80=new Z80(this);
		gbchip=new ChipGrafico(null); gbcpu=new CPU(gbchip, this);

		// Full-screen mode is set before the size is read, so getWidth and getHeight report the
		// whole display.
		setFullScreenMode(true);
		width=getWidth();
		height=getHeight();
		// screenlength fixes the pixel count of every buffer later copied to or from screen.
		screen=new int[screenlength=width*height];
		if(height<150) menux=30;
		maxy=width>>3; maxx=height>>3;
		page=new int[pagemax+zaklmax];
		// 404 entries: 224 glyph starts, the string-group start table from index 224 and string
		// line starts from index 240 (see loadini).
		fonidx=new short[404];
		zipbuf=new byte[zipbufsize];
		getsym=new byte[zxkstart];
	}

	void start() {
		frnd=ftab=fperenos=fdelcr=true;
		// Every mode flag is reset here; loadparam then restores the saved ones.
		fzx=fsiemens=fx75=fx65=fnofiles=fs75=fmp3=fc65=fenglish=fz128=bpgup=bstart=fslideshow=f123down=fshowidx=fhidden=fautoplay=fupdn=fplay=fstat=fpaint=fmenu=fmute=flock=frotate=fbigfont=fshirina=faltkey=false;
		lastcodepage=timeslide=timestop=timeguard=timesave=timeexit=timelight=0;
		fyesno=fmessage=filenuminzip=inihandle=fonsizey=lastkey=soundcachenum=soundlastnum=soundnamenum=soundnuminzip=numinzip=0;
		repaint();
		// getmobile must run first: it sets fsiemens, path and fnofiles, which decide how every
		// later file access is made.
		getmobile();
		if(fsiemens) {
			file=new File();
			inifile=new File();
		}
		inflater=new Inflater(true);
		// The ini strings are needed before loadparam, which takes the settings file name from
		// them; if the saved settings choose English the ini is loaded again in that language.
		loadini();
		offile=loadparam();
		if(fenglish) loadini();
		if(fsiemens) {
			// The last text is reopened only when its record exists and the file is still there; a
			// text from a zip first reloads the zip directory and opens its listing at that entry,
			// and any failure falls back to the built-in help.
			if(offile>0 && filename!=null && filenamepath!=null && File.exists(filenamepath+filename)>=0) {
				path=filenamepath;
				if(numinzip>0) {
					txtcon=loadzipdir((zipnamepath=filenamepath)+(zipname=filename), true, false);
					menunum=-1;
					menupos=numinzip;
				}
				if(numinzip>0&&txtcon==null||!loadtext(filenamepath,filename,numinzip)) loadtext(null,fenglish?helpeng:helptxt,0);
			} else loadtext(null,fenglish?helpeng:helptxt,0);
			// The last sound comes back only when its file exists and, for a zip entry, the zip
			// directory loads; soundcon is assigned inside this condition.
			if(offsound>0 && soundname!=null && soundnamepath!=null && File.exists(soundnamepath+soundname)>=0 && (soundnuminzip==0||(soundcon=loadzipdir(soundnamepath+soundname, false, false))!=null)) {
				soundpath=soundnamepath;
				if(soundnuminzip>0) {
					// The entry is unpacked whole into sound, sized by the uncompressed size at
					// offset 24 of its central header.
					sound=new byte[getlong(soundzipdir,soundzipidx[soundnuminzip]+24)];
					unpack(soundcon, soundzipdir, soundzipidx[soundnuminzip], sound, 0, false);
					menunum=-2;
					menupos=soundnuminzip+1;
				} else {
					menupos=1;
					try {
						soundidx=getidx(soundpath,soundlist=File.list(soundpath),false);
					} catch(IOException e) {}
				}
				loadsound(soundnamepath,soundname,soundnuminzip,false,0);
			}
		} else loadtext(null,fenglish?helpeng:helptxt,0);
		// The font and character map are built after loadparam, so the saved font, big-font mode
		// and code page take effect.
		loadfon(foncur);
		prepgetsym(codepage);
		textnextpos=textpagepos=textpos;
		bookscreen(textpos);
		// bstart is set before the first PgDn; from here on loadtext saves and looks up per-file
		// records, and loadsound always starts playback.
		bstart=true;
		PgDn(true,true);
		if(light!=0&&fsiemens) Light.setLightOn();
		// TimerMinute first runs 60 s from now and then every 60 s.
		timer.schedule(timerminute,60000,60000);
	}

	void exit() {
		timer.cancel(); timer=null;
		stimer.cancel(); stimer=null;
		zxtimer.cancel(); zxtimer=null;
		timerminute=null; timerslide=null; timerrepaint=null;
		// Settings are saved and the settings file closed only with a file system; with fnofiles
		// nothing is saved here.
		if(!fnofiles)
		{
			saveparam();
			try { if(fsiemens) inifile.close(inihandle); else fcc.close(); } catch(IOException e) {}
		}
		if(player!=null) {player.deallocate(); player.close(); player=null;}
		image=null;
		screen=scrrot=null;
		fon=null; fonidx=null; text=null; page=null; sign=null; getsym=null; filelist=soundlist=null; fileidx=soundidx=null; zipbuf=null; sound=null;
		// main.exit() comes last, after every buffer and the emulators are released.
		inflater.reset(); inflater=null;
		z80.zx=null; z80.mem=null; z80=null;
		gbexit(); gbchip=null; gbcpu=null;
		mp3=null;
		main.exit();
	}

	/**
	 * Returns false when the resource is missing, no file system is available, or the file is
	 * empty or unreadable; an IOException also zeroes the position and length.
	 */
	boolean loadtext(String filenamepath, String filename, int numinzip)
	{
		// Clears the zip entry name that statistic shows; the zip branch below writes a new one.
		getsym[zxcstart]=0;
		try
		{
			if(filenamepath==null) {
				filenuminzip=0;
				is=getClass().getResourceAsStream(filename);
				if(is==null) return false;
				// available() is taken as the whole resource length.
				text=new byte[is.available()];
				textend=is.read(text,0,text.length);
				is.close();
				this.filenamepath=null; this.filename=null;
				fdelcr=false;
				// Built-in texts keep no labels or position, and with filename cleared saveparam
				// writes no record for them.
				for(int i=0;i<zaklmax;i++) page[pagemax+i]=0;
				offile=0;
				pageend=pagestart=textpagepos=textnextpos=textpos=0;
				this.numinzip=0;
				textcachepos=-1;
			} else {
				if(fnofiles) return false;
				// fdelcr is forced on only when no file was open before, as when leaving the
				// built-in help.
				if(this.filename==null) fdelcr=true;
				// After startup the outgoing text's labels are saved before the names change, then
				// the incoming file's record is searched so its labels and position return.
				if(bstart) saveparam();
				this.filenamepath=filenamepath; this.filename=filename;
				this.numinzip=numinzip;
				if(bstart) offile=loadparam();
				textpagepos=textnextpos=textpos;
				pageend=pagestart=0;
				textcachepos=-1;
				// Emulator memory and the old text are dropped and collected before the new buffer
				// is allocated.
				z80.zx=null; z80.mem=null;
				text=null; gbexit();
				System.gc();
				if((filenuminzip=this.numinzip)!=0)
				{
					text=new byte[textend=getlong(zipdir,zipidx[this.numinzip]+24)];
					unpack(txtcon, zipdir, zipidx[this.numinzip], text, 0, false);
					if(zipdir!=null) {
						// The entry name (length at offset 28, text at 46) is copied into getsym
						// at zxcstart, cut to 43 bytes to leave room for the 0.
						int len=Math.min(symnamemax-1,getshort(zipdir,zipidx[this.numinzip]+28));
						System.arraycopy(zipdir,zipidx[this.numinzip]+pk0102size,getsym,zxcstart,len);
						getsym[zxcstart+len]=0;
					}
				} else {
					// With fsiemens, paths written as 'a:/' are opened as '0:/'.
					if(fsiemens&&(this.filenamepath.startsWith("a:/") || this.filenamepath.startsWith("A:/")))
						this.filenamepath="0"+this.filenamepath.substring(1);
					txtcon=(StreamConnection)Connector.open("file:///"+this.filenamepath+this.filename);
					txtis=txtcon.openInputStream();
					if(txtis.available()<=0) {txtis.close(); txtcon.close(); return false;}
					text=new byte[textend=txtis.available()];
					txtis.read(text,0,textend);
					txtis.close(); txtcon.close();
				}
			}
		}
		catch(IOException e) {textpos=textend=0; offile=0; return false;}
		// A saved position beyond the new text starts it from the beginning.
		if(textpos>=textend) textpos=0;
		return true;
	}

	boolean loadfon(int cur) {
		// Glyph widths change with the font, so the page-back ring is emptied.
		pageend=pagestart=0;
		// The font file name is line cur+3 of string group 1; its first character is a digit
		// giving the glyph height minus one, e.g. '7' gives fonsizey 8.
		int pos=fonidx[fonidx[fonmax+1]+cur+3];
		int start,i;
		try {
			InputStream stream=getClass().getResourceAsStream(new String(sign,pos,strlen(sign,pos)));
			if(stream==null) return false;
			fon=new byte[stream.available()]; stream.read(fon); stream.close();
			start=fonmax; i=0;
		} catch(IOException e) {return false;}
		// Glyph data begins after the 224 width bytes, each glyph taking fon[i] bytes; widths 3
		// and 5 for glyphs 0 and 1 give fonidx[0]=224 and fonidx[1]=227.
		for(;i<fonmax;i++) {fonidx[i]=(short)start; start+=fon[i];}
		fonsizey=sign[pos]-'0'+1;
		foncur=(byte)cur;
		return true;
	}

	// splits the ini text into lines; fonidx[fonmax..] holds the start of each group of lines
	boolean loadini() {
		int pos,group,line;
		try {
			InputStream stream=getClass().getResourceAsStream(fenglish?"/ReadPlay.eng":"/ReadPlay.ini");
			sign=new byte[stream.available()]; stream.read(sign); stream.close();
			// The bytes before 343 are tables read by index elsewhere (the glyph classes used for
			// hyphenation, the ZX key tables at zxcstart and zxkstart); parsing starts after them
			// at the next CR.
			pos=343; group=fonmax; line=240;
		} catch(IOException e) {return false;}
		do pos++; while(pos<sign.length&&sign[pos]!='\r');
		int first=pos;
		while(true) {
			// Each outer pass opens a group: fonidx[group] gets the index of its first line entry,
			// and line entries from 240 record where each line starts in sign.
			fonidx[group++]=(short)line;
			do {
				// pos+=2 steps over the CR and the byte after it, so lines are expected to end
				// with a two-byte pair.
				pos+=2;
				fonidx[line++]=(short)pos;
				for(;pos<sign.length&&sign[pos]!='\r';pos++);
				// At the end of the data, the next group slot and the line slot after the last
				// line are written, closing both tables.
				if(pos>=sign.length) {
					fonidx[group]=(short)line;
					fonidx[line]=0;
					return true;
				}
				// Each CR becomes a 0 so lines read as 0-terminated strings in place. An empty
				// line finds the previous line's 0 two bytes back and ends the group; its own
				// entry points at a 0, which loops over a group treat as the end. Bytes at or
				// before the first CR are compared with -1 instead.
				sign[pos]=0;
			} while(sign[pos-2]!=(pos-2>first?0:-1));
		}
	}

	/**
	 * Opens and prepares a Player for a sound file, a zip entry already unpacked into sound, or a
	 * decoded MP3 chunk of size bytes; returns whether a player was set up from a file or zip
	 * entry.
	 */
	boolean loadsound(String soundnamepath, String soundname, int soundnamenum, boolean fuser, int size)
	{
		boolean result=true;
		// Only one Player exists at a time; the old one is released before any new source is
		// opened.
		if(player!=null) {player.deallocate(); player.close(); player=null;}
		// A fresh load (size 0) ends any MP3 being decoded in chunks; a continuation chunk
		// (size>0) keeps it.
		if(fmp3&&size==0) {fmp3=false; mp3.exit(); mp3=null;}
		// The outgoing number becomes soundlastnum, which nextsound(false) returns to.
		soundlastnum=this.soundnamenum;
		this.soundnamenum=soundnamenum;
		try {
			if(soundnuminzip>0) player=Manager.createPlayer(new ByteArrayInputStream(sound),"audio/x-mid");
			else if(size<=0&&(!fuser||!fx65||!soundname.toUpperCase().endsWith(".MP3"))) {
				// Plain files play from their URL, unless the user chose an MP3 on a device
				// flagged fx65, which is decoded here instead.
				this.soundnamepath=soundnamepath;
				this.soundname=soundname;
				player=Manager.createPlayer("file:///"+soundnamepath+soundname);
			} else {
				// result stays false on the decode path, so openfile keeps the menu open after a
				// decoded MP3.
				result=false;
				if(size==0) {
					// The decode buffer holds mp3c*8000 bytes, e.g. 240000 for mp3c 30.
					sound=new byte[mp3c*8000];
					mp3=new MP3(this);
					size=mp3.decode(this.soundnamepath=soundnamepath,this.soundname=soundname,sound);
					if(size==0) {mp3.exit(); mp3=null; sound=null; return result;}
					// More than 10 bytes left means more chunks: message 24 asks whether to go on,
					// answered in yesno case 14.
					if(mp3.is.available()>10) {fyesno=14; fmessage=24; fpaint=false; fmp3=true;}
					else {mp3.exit(); mp3=null;}
				}
				player=Manager.createPlayer(new ByteArrayInputStream(sound,0,size),"audio/x-mid");
			}
			player.addPlayerListener(main);
			player.realize();
			player.prefetch();
			// repeat is the loop count, where -1 means looping indefinitely.
			player.setLoopCount(repeat);
			volume=(VolumeControl)player.getControl("VolumeControl");
			volume.setLevel(vol);
			// During start() (bstart false) playback begins only with fautoplay; afterwards every
			// load starts it.
			if(bstart||fautoplay) {player.start(); fplay=true;}
		} catch(IOException e) {result=false;} catch(MediaException e) {result=false;}
		return result;
	}

	/**
	 * Deletes the entry on the highlighted row; menupos counts the '..' row, so the name index is
	 * idx[menupos-1] masked with f3ff. Errors are ignored.
	 */
	void delete(String path, String[] list, short[] idx)
	{
		try {
			if(fsiemens) File.delete(path+list[idx[menupos-1]&f3ff]);
			else if(!fnofiles) {
				fc=(FileConnection)Connector.open("file:///"+path+list[idx[menupos-1]&f3ff]);
				if(fc.exists()) fc.delete();
				fc.close();
			}
		} catch(IOException e) {}
	}

	/**
	 * Erases up to size digits of the numeric field that ends just before the 0 of line sympos of
	 * group 0, writing spaces leftwards and lowering inputpos per digit; a single erase starts at
	 * the last typed digit, a bulk erase (made with inputpos=maxnum) at the byte before the 0.
	 */
	void inputdel(int sympos, int size, int maxnum)
	{
		if(inputpos>0) {
			int j=fonidx[fonidx[fonmax]+sympos];
			while(sign[++j]!=0);
			j-=maxnum-inputpos;
			if(size==1) j++;
			while(--size>=0&&inputpos>0) {sign[--j]=32; inputpos--;}
		}
	}

	/**
	 * Types digit sym as ASCII after those already in the field, allowing at most maxnum-1 digits;
	 * with maxnum 7 and two digits typed, the third lands four bytes before the line's 0.
	 */
	void inputadd(int sympos, int sym, int maxnum)
	{
		if(inputpos<maxnum-1) {
			int j=fonidx[fonidx[fonmax]+sympos];
			while(sign[++j]!=0);
			j-=maxnum-inputpos;
			sign[++j]=(byte)(sym+48);
			inputpos++;
		}
	}

	void inputkey(byte sym)
	{
		int j=fonidx[fonidx[fonmax]+13];
		while(sign[++j]!=0);
		sign[j-1]=sign[zxkstart+(sym&255)];
	}

	/**
	 * Turns a phone key (row, numbered as by getkey) and its press count pos into a ZX key code
	 * index 0..43, cycling like multi-tap: keys 1..6 hold four codes each (0..23), keys 7, 8, 9
	 * and 0 five each (24..43). Key 8 pressed twice gives 24+5+1 = 30; a fifth press of key 3
	 * wraps back to 8.
	 */
	byte getkeyval(int row, int pos)
	{
		switch(row)
		{
			case 0: row=10; break;
			case 1: case 2: case 3: case 4: case 5: case 6:
				return (byte)((row-1)*4+(pos-1)%4);
			case 7: case 8: case 9: break;
			default: return 0;
		}
		return (byte)(24+(row-7)*5+(pos-1)%5);
	}

	int getcolor()
	{
		int result=0;
		for(int num=0;num<3;num++) {
			int pos=fonidx[fonidx[fonmax]+num+6];
			while(sign[++pos]!=0);
			pos-=4;
			int value=0;
			byte b;
			while((b=sign[++pos])!=0&&b!=32) value=value*10+b-'0';
			result=result<<8|value&0xff;
		}
		return result;
	}

	int getnlabel()
	{
		int pos=fonidx[fonidx[fonmax]+5],num=0;
		while(sign[++pos]!=0);
		pos-=7;
		byte b;
		while((b=sign[++pos])!=0&&b!=32) num=num*10+b-'0';
		return num;
	}

	void gofind()
	{
		// tobytes appends a 0, so size is one less than the array length.
		byte[] find=tobytes(findtext);
		int size=find.length-1;
		int pos=textpos;
		int maxpos=textend-size;
		boolean fbigfont0=fbigfont;
		// The pattern is mapped with fbigfont forced on and code page 0, folding lower case onto
		// capital glyphs; the text is then compared through the current code page with fbigfont
		// still on, so matching ignores case.
		fbigfont=true; prepgetsym(0);
		for(int j=0;j<size;j++) find[j]=getsym[find[j]&255];
		prepgetsym(codepage);
		// The search starts one byte after textpos, so searching again finds the next match; a hit
		// puts the matched byte at the top of the page.
		while(++pos<maxpos) if(getsym[text[pos]&255]==find[0]) {
			int i;
			for(i=1;i<size&&getsym[text[pos+i]&255]==find[i];i++);
			if(i==size) {fbigfont=fbigfont0; prepgetsym(codepage); gotos(pos); return;}
		}
		// Not found: the original font mode returns, the menu closes and message 17 is shown.
		fbigfont=fbigfont0; prepgetsym(codepage); menuexit(true); fmessage=17;
	}

	/**
	 * Soft left jumps to label num; any other key stores the current position in it and closes the
	 * menu.
	 */
	void golabels(int num)
	{
		if(lastkey==K_SOFT_LEFT) gotos(page[pagemax+num]); else {page[pagemax+num]=textpos; menuexit(true);}
	}

	/**
	 * Jumps to pos, clamped to the last byte, and empties the back ring; bookscreen renders the
	 * target, and PgDn pushes it and renders the following page ahead.
	 */
	void gotos(int pos)
	{
		if(pos>=textend) pos=textend-1;
		pageend=pagestart=0;
		textcachepos=-1;
		textpos=pos;
		textnextpos=pos;
		textpagepos=pos;
		bookscreen(pos);
		PgDn(true,true);
		fmenu=false; fpaint=false;
	}

	/**
	 * Handles a key while a prompt is open: fyesno selects the prompt and fmessage the group 0
	 * line shown. When fyesno ends at 0, the message is cleared; the screen is redrawn in every
	 * case that does not return early.
	 */
	void yesno(int sym)
	{
		switch(fyesno) {
		// Case 1 deletes the highlighted text file (menu 0) or sound on soft left, dropping the
		// list so it is read again.
		case 1: fyesno=0; if(sym==K_SOFT_LEFT) {
			fmessage=2; repaint(); serviceRepaints();
			if(menunum==0) {delete(path,filelist,fileidx); filelist=null;} else {delete(soundpath,soundlist,soundidx); soundlist=null;}
			menupos=1;
		} break;
		case 2: fyesno=0; if(sym==K_SOFT_LEFT) {
			fmessage=2; repaint(); serviceRepaints();
			// Case 2 unpacks a zip beside itself, or converts an MP3 from the sound list to WAV.
			if(menunum==0) {unzip(path+filelist[fileidx[menupos-1]&f3ff]); filelist=null;} else {if((temps=soundlist[soundidx[menupos-1]&f3ff]).toUpperCase().endsWith(".MP3")) mp3towav(soundpath,temps); else unzip(soundpath+temps); soundlist=null;}
			menupos=1;
		} break;
		// Case 3 is the go-to prompt: digits type, fire or soft right jump, soft left erases, exit
		// cancels, and other keys leave the prompt open.
		case 3: if(sym>='0'&&sym<='9') {fmessage=5; inputadd(5,sym-'0',7); break;}
			switch(sym) {
			case K_FIRE: case K_SOFT_RIGHT:
				fyesno=fmessage=0; fmenu=false; gotos(getnlabel()<<7); return;
			case K_EXIT:
				fyesno=0; break;
			case K_SOFT_LEFT:
				fmessage=5; inputdel(5,1,7); break;
			default:
				return;
			} break;
		case 4: if(sym>='0'&&sym<='9') {inputadd(fmessage=cmessage,sym-'0',4); break;}
			switch(sym) {
			case K_FIRE: case K_SOFT_RIGHT:
				// Moving to the next line blanks its 4-byte field first, inputpos 4 making the
				// erase cover all of it.
				if(++cmessage<9) {fmessage=cmessage; inputpos=4; inputdel(cmessage,4,4); break;}
				if(bcolor) {color=foncolor; foncolor=getcolor();} else {color=bkcolor; bkcolor=getcolor();}
				fyesno++; fmessage=9; break;
			case K_EXIT: fyesno=0; break;
			case K_SOFT_LEFT: inputdel(fmessage=cmessage,1,4); break;
			default: return;
			} break;
		// Only soft left keeps the new colour; any other key restores the one saved in color.
		case 5: fyesno=0; if(sym!=K_SOFT_LEFT) {if(bcolor) foncolor=color; else bkcolor=color;} break;
		case 6: fyesno=fmessage=0;
			// Case 6 loads a snapshot: a digit picks a save slot, fire or soft right restart
			// without loading one, and any other key cancels.
			if(sym!=K_SOFT_RIGHT&&sym!=K_FIRE&&(sym<'0'||sym>'9')) break;
			if(z80.mem==null) z80.loadrom();
			if(sym-'0'>=0) loadsave(sym-'0',false);
			z80start(true);
			return;
		case 7: fyesno=fmessage=0;
			if(sym!=K_SOFT_RIGHT&&sym!=K_FIRE&&(sym<'0'||sym>'9')) break;
			if(z80.mem!=null) {
				// Case 7 first captures the running machine with saveZ80 into the area loadsave
				// uses (zx from 0 in 128K mode, mem from 81920 otherwise); a digit also writes it
				// to that slot before resuming.
				z80.saveZ80(fz128?z80.zx:z80.mem,fz128?0:81920);
				if(sym-'0'>=0) {fmessage=2; repaint(); serviceRepaints(); loadsave(sym-'0',true);}
			}
			repaint(); serviceRepaints();
			z80start(false);
			return;
		// Case 8 picks the phone key to remap and shows its mapping; case 9 cycles new codes with
		// repeated presses of one key, and fire or soft right store the shown code only if a key
		// was pressed.
		case 8: if((keynumber=getkey(sym))<0) {fyesno=0; break;}
			inputkey(key[keynumber+(zxkeyalt?17:0)]); fyesno++; fmessage=13; fzxkey=0; break;
		case 9: {
			int num=getkey(sym);
			if(num!=-2&&num!=12) {
				if(num<0) {fyesno=0; break;}
				if(keydata!=num) {fzxkey=0; keydata=num;}
				inputkey(getkeyval(keydata,++fzxkey)); fmessage=13; break;
			}
			fyesno=0;
			if(fzxkey>0) key[keynumber+(zxkeyalt?17:0)]=getkeyval(keydata,fzxkey);
			break;
		}
		case 10: fyesno=0; if(sym==K_SOFT_LEFT) {
			// Case 10 forgets the per-file records: with fsiemens the settings file is cut to the
			// 72-byte header and offsound moved to its end, and saveparam rewrites the header.
			try {if(fsiemens) {offsound=paramlength; File.truncate(inihandle,paramlength);}} catch(IOException e) {}
			offile=0; saveparam();
		} break;
		case 12: fyesno=0;
			// Case 12 opens a numbered built-in text; fire or soft right choose 0, and '3' opens
			// '3.TXT'.
			if(sym==K_SOFT_RIGHT||sym==K_FIRE) sym='0';
			if(sym>='0'&&sym<='9') loadtext(null,Integer.toString(sym-'0')+".TXT",0);
			break;
		case 13: fyesno=0;
			if(sym==K_SOFT_LEFT) {
				// Case 13 continues an MP3-to-WAV conversion chunk by chunk, skipping each chunk's
				// RIFF header so only data is appended; it stops when the stream runs out or free
				// space would fall to 10000 bytes, and wavexit then writes the final header.
				int headerlen=MP3.riffHeader.length;
				try {
					do {
						int len=mp3.decode(null,null,sound)-headerlen;
						if(len<=0||fsiemens&&File.spaceAvailable()<=len+10000) break;
						if(fsiemens) file.write(handle,sound,headerlen,len); else os.write(sound,headerlen,len);
						wavsize+=len;
					} while(mp3.is.available()>10);
				} catch(IOException e) {}
			}
			wavexit(wavsize); break;
		// Case 14: soft left keeps decoding MP3 chunks, other keys stop; if playback has already
		// ended, nextsound moves on at once.
		case 14: fyesno=0; if(sym!=K_SOFT_LEFT) {fmp3=false; mp3.exit(); mp3=null;}
			if(player.getState()!=Player.STARTED) nextsound(true);
			break;
		// Any other value, including the -1 error() leaves, just closes the prompt.
		default: fyesno=0; break;
		}
		if(fyesno==0) fmessage=0;
		fpaint=true; repaint(); serviceRepaints();
	}

	/**
	 * Loads save slot 0 from the application resources by setting fnofiles for the call, then
	 * restores it and starts the Z80.
	 */
	void loaddemo()
	{
		if(z80.mem==null) z80.loadrom();
		boolean fnofiles0=fnofiles;
		fnofiles=true;
		loadsave(0,false);
		fnofiles=fnofiles0;
		z80start(true);
	}

	void loadsave(int n,boolean save) {
		if(n>=0&&n<=9) {
			int pos=fonidx[fonidx[fonmax]+(fsiemens?1:20)];
			int end=pos;
			while(sign[++end]!=0);
			sign[end-5]=(byte)(n+'0');
			String filename=new String(sign,pos,strlen(sign,pos));
			try {
				if(save) {
					if(fnofiles) return;
					// With fsiemens a save needs room for the image plus 10000 bytes.
					if(fsiemens && File.spaceAvailable()<=z80.zxfilesize+10000) {error(fenglish?"Disk full":"Нет места на диске!");return;}
					if(fsiemens) {
						handle=file.open(filename);
						int written=file.write(handle,fz128?z80.zx:z80.mem,fz128?0:81920,z80.zxfilesize);
						// The file is cut to the bytes written, so a longer older snapshot leaves
						// no tail.
						File.truncate(handle,written);
						file.close(handle);
						return;
					}
					fc=(FileConnection) Connector.open("file:///"+filename);
					if(!fc.exists()) fc.create(); else fc.truncate(0);
					os=fc.openOutputStream();
					os.write(fz128?z80.zx:z80.mem,fz128?0:81920,z80.zxfilesize);
					os.close();
					fc.close();
					return;
				}
				if(!fnofiles) {
					if(fsiemens) {
						if(File.exists(filename)>=0) {
							con=(StreamConnection)Connector.open("file:///"+filename);
							is=con.openInputStream();
							// A file bigger than the 48K area switches to 128K mode and reloads
							// the ROM before reading.
							if(!fz128 && is.available()>z80.mem.length-81920) {fz128=true;z80.loadrom();}
							is.read(fz128?z80.zx:z80.mem,fz128?0:81920,z80.zxfilesize=is.available());
							is.close();
							con.close();
						}
						return;
					}
					fc=(FileConnection) Connector.open("file:///"+filename);
					if(fc.exists()) {
						is=fc.openInputStream();
						if(!fz128 && is.available()>z80.mem.length-81920) {fz128=true;z80.loadrom();}
						is.read(fz128?z80.zx:z80.mem,fz128?0:81920,z80.zxfilesize=is.available());
						is.close();
						fc.close();
					}
					return;
				}
				// Without files the snapshot comes from the resources; zxfilesize starts at 0 so a
				// missing one leaves 0.
				z80.zxfilesize=0;
				is=getClass().getResourceAsStream(filename);
				if(is!=null) {
					if(!fz128 && is.available()>z80.mem.length-81920) {fz128=true;z80.loadrom();}
					is.read(fz128?z80.zx:z80.mem,fz128?0:81920,z80.zxfilesize=is.available());
					is.close();
				}
			} catch(IOException e) {}
		}
	}

	/**
	 * Draws each phone key's mapping as 'key = name' on a white screen: 10 keys when neither
	 * fsiemens nor fs75 is set, otherwise 17, the extra ones on a second row as symbols.
	 * sign[fonmax..] serves as the 5-byte scratch string.
	 */
	void showzxkey(boolean alt) {
		int y=20,x=8;
		byte sym=32;
		for(int j=0;j<screenlength;j++) screen[j]=0xffffff;
		for(int i=0;i<(!fsiemens&&!fs75?10:17);i++,x+=12) {
			if(i<10) sym=(byte)('0'+i);
			else switch(i) {
				case 10: y=height-50; x=8; sym='#'; break;
				case 11: sym='*'; break;
				case 12: sym='X'; break;
				case 13: sym='_'; break;
				case 14: sym='^'; break;
				case 15: sym='<'; break;
				case 16: sym='>'; break;
				default: break;
			}
			sign[fonmax]=sym;
			sign[fonmax+1]=32;
			sign[fonmax+2]='=';
			sign[fonmax+3]=32;
			sign[fonmax+4]=sign[key[i+(alt?17:0)]+zxcstart+symnamemax];
			textout(y,x,sign,fonmax,0,5);
		}
		if(frotate) rotate();
	}

	/**
	 * Numbers keys for the key tables: digits 0..9, '#' 10, '*' 11, fire 12, left 13, right 14, up
	 * 15, down 16; soft right -2, soft left -3, anything else -1.
	 */
	int getkey(int sym) {
		switch(sym) {
			case K_RIGHT: return 14;
			case K_LEFT: return 13;
			case K_DOWN: return 16;
			case K_UP: return 15;
			case K_FIRE: return 12;
			case K_SOFT_RIGHT: return -2;
			case K_SOFT_LEFT: return -3;
			case '#': return 10;
			case '*': return 11;
			case '0': case '1': case '2': case '3': case '4':
			case '5': case '6': case '7': case '8': case '9': return sym-'0';
			default: return -1;
		}
	}

	public void keyPressed(int sym)
	{
		keys(sym,true,false);
	}

	/**
	 * Releases matter only to the emulators, which track keys being held.
	 */
	public void keyReleased(int sym)
	{
		if(fzx || fgb) keys(sym,false,false);
	}

	public void keyRepeated(int sym)
	{
		// Auto-repeat is ignored in emulator modes, where presses and releases are passed on
		// instead.
		if(!fzx && !fgb) keys(sym,true,true);
	}

	void keys(int sym, boolean pressed, boolean repeated)
	{
		// If the backlight timeout had turned the light off, a key turns it on; every key also
		// restarts the idle counters.
		if(timelight==light&&fsiemens) Light.setLightOn();
		timestop=timeexit=timelight=0;
		// Devices with neither fsiemens nor fs75 use '#' and '*' as the right and left soft keys.
		if(!fsiemens&&!fs75) {if(sym=='#') sym=K_SOFT_RIGHT; else if(sym=='*') sym=K_SOFT_LEFT;}
		// In either emulator these keys control the music, open its menu (stopping emulation) or
		// toggle the alternate ZX key set; every other key goes to the emulator.
		if(fzx||fgb) switch(sym) {
			case K_GARNITURE: if(pressed && player!=null && player.getState()==Player.STARTED) nextsound(true); return;
			case K_CALL: if(pressed&&player!=null) {try {if(player.getState()==Player.STARTED){player.stop();fplay=false;}else{player.start();fplay=true;}}catch(MediaException e){}} return;
			case K_SOFT_RIGHT: if(pressed) {fpaint=true; fmenu=true; menupos=1; if(fzx) {menunum=9; z80stop();} else {menunum=11; gbstop();}} return;
			case K_SOFT_LEFT: if(fzx&&pressed) faltkey=!faltkey; return;
			default: break;
		}
		if(fzx) {
			int num=getkey(sym);
			if(num<0) return;
			if(faltkey) num+=17;
			byte b=sign[key[num]+zxcstart];
			if(b<0&&!pressed) return;
			switch(b) {
			case -4: miny+=zstep; if(maxy+miny>24) miny=24-maxy; break;
			case -3: miny-=zstep; if(miny<0) miny=0; break;
			case -2: minx+=zstep; if(maxx+minx>32) minx=32-maxx; break;
			case -1: minx-=zstep; if(minx<0) minx=0; break;
			default: if(pressed) z80.keylines[(b>>4)&7]&=~(1<<(b&7)); else z80.keylines[(b>>4)&7]|=(1<<(b&7)); break;
			}
			return;
		}
		if(fgb) {gbchip.keyGB(sym,getGameAction(sym),pressed); return;}
		// A new key within 300 ms of the previous one is ignored; repeats of the same key are not
		// throttled.
		if(sym!=lastkey)
		{
			if((System.currentTimeMillis()-timelastkey)<keydelay) return;
			lastkey=sym;
			timelastkey=System.currentTimeMillis();
		}
		// While locked, only '#' on the statistics screen unlocks; every other key is dropped.
		if(flock)
		{
			if(fstat&&sym=='#') flock=false;
			return;
		}
		if(fyesno!=0) {yesno(sym); return;}
		// With f123down, '1', '2', '3' and '5' also turn the page forward while reading.
		if(f123down&&!fstat&&!fmenu) switch(sym)
		{
			case '1': case '2': case '3': case '5': sym='8'; break;
			default: break;
		}
		// frotate swaps left with right and '4' with '6'; fupdn then turns the four arrows a
		// quarter.
		if(frotate) switch(sym)
		{
			case K_RIGHT: sym=K_LEFT; break;
			case K_LEFT: sym=K_RIGHT; break;
			case '4': sym='6'; break;
			case '6': sym='4'; break;
			default: break;
		}
		if(fupdn) switch(sym)
		{
			case K_RIGHT: sym=K_UP; break;
			case K_LEFT: sym=K_DOWN; break;
			case K_DOWN: sym=K_LEFT; break;
			case K_UP: sym=K_RIGHT; break;
			default: break;
		}

		// Unless muted, call toggles playback; while playing, right goes back to the previous
		// sound, left, '*' and the side key move on, and '1' and '3' change volume by 25 within
		// 0..100.
		if(!fmute) {
			if(sym==K_CALL) {
				if(player!=null) try{if(player.getState()==Player.STARTED){player.stop();fplay=false;}else{player.start();fplay=true;}}catch(MediaException e){}
				return;
			}
			if(fplay) switch(sym) {
				case K_RIGHT:
					if(player!=null&&player.getState()==Player.STARTED) {nextsound(false); if(fstat) {repaint(); serviceRepaints();}}
					return;
				case K_LEFT: case K_GARNITURE: case '*':
					if(player!=null && player.getState()==Player.STARTED) nextsound(true);
					return;
				case '1': if((vol-=volumestep)<0) vol=0; if(player!=null) volume.setLevel(vol); return;
				case '3': if((vol+=volumestep)>100) vol=100; if(player!=null) volume.setLevel(vol); return;
				default: break;
			}
		}
		// On the statistics screen '#' toggles the lock; '4', '2' and '6' fall through to start a
		// slideshow with slideshow3, slideshow2 or slideshow1; any key other than '#' then closes
		// the screen.
		if(fstat) {
			timetmp=0;
			switch(sym) {
				case '#': flock=!flock; return;
				case '4': timetmp++;
				case '2': timetmp++;
				case '6': timetmp++;
					slideshow=timeslide=timetmp==1?slideshow1:timetmp==2?slideshow2:slideshow3;
					timerslide=new TimerSlide(this); stimer.schedule(timerslide,500,500); fslideshow=true;
					break;
				default: break;
			}
			fstat=!fstat; textcachepos=-1; PgDn(false,true); return;
		}
		// In a menu, up, right, '2' and '6' move up, wrapping to the last row; down, left, '0',
		// '4' and '8' move down, wrapping to row 1; a full redraw is asked for only when the
		// cursor crosses to another screenful.
		if(fmenu) {
			switch(sym)
			{
				case K_RIGHT: case K_UP: case '2': case '6':
					menutmp=(menupos-1)/onpage;
					if(--menupos<1&&(menupos=menuy)==0) menupos++;
					if((menupos-1)/onpage!=menutmp) fpaint=true;
					break;
				case K_LEFT: case K_DOWN: case '0': case '4': case '8':
					menutmp=(menupos-1)/onpage;
					if(++menupos>menuy) menupos=1;
					if((menupos-1)/onpage!=menutmp) fpaint=true;
					break;
				case K_FIRE: case K_SOFT_RIGHT: case K_SOFT_LEFT: case '5':
					fpaint=true; menuaction(); break;
				case '#':
					// '#' asks to delete the highlighted file in the text or sound browser (not
					// the '..' row); '9' asks to unpack a .ZIP or, in the sound browser, convert
					// an .MP3.
					if(menupos>1&&(menunum==0||menunum==2)) {fyesno=1;fmessage=3;} break;
				case '7': return;
				case '9': if(menupos<2) return;//Unzip
					if(menunum==0&&filelist!=null&&filelist[fileidx[menupos-1]&f3ff].toUpperCase().endsWith(".ZIP")) {fyesno=2;fmessage=4; break;}
					if(menunum==2&&soundlist!=null&&((temps=soundlist[soundidx[menupos-1]&f3ff].toUpperCase()).endsWith(".ZIP")||temps.endsWith(".MP3"))) {fyesno=2;fmessage=4; break;}
					return;
				// Any other key goes one menu level up.
				default: menuexit(); break;
			}
			repaint(); serviceRepaints(); return;
		}
		switch(sym)
		{
			case K_RIGHT: case K_UP: case KEY_S65_UP: case '2':
				// Up pops the back ring: the current page's entry is dropped and the one before it
				// shown; when the ring is empty, PgUp estimates the previous page from the text.
				if(pagestart==pageend) {PgUp(); break;}
				pagetmp=pageend=pageend-1;
				if(pagetmp<0) pageend=pagemax-1;
				if(pagestart==pageend) {PgUp(); break;}
				if(--pagetmp<0) pagetmp=pagemax-1;
				textpos=page[pagetmp]; PgDn(false,false);
				break;
			case K_FIRE: case '5':
				if(fslideshow) {fslideshow=false; timerslide.cancel();}
				fstat=true; repaint(); serviceRepaints(); break;
			// The exit key toggles frotate and renders the page again.
			case K_EXIT: frotate=!frotate; textcachepos=-1; PgDn(false,true); break;
			// The soft keys stop a slideshow and open menu 3 or 6 with 11 rows per screen; the
			// character map switches to code page 0 while menus show.
			case K_SOFT_RIGHT:
				onpage=11;
				if(fslideshow) {fslideshow=false; timerslide.cancel();}
				if(lastcodepage!=0) prepgetsym(0);
				menunum=3; menupos=1; fpaint=true; fmenu=true; repaint(); serviceRepaints(); break;
			case K_SOFT_LEFT:
				onpage=11;
				if(fslideshow) {fslideshow=false; timerslide.cancel();}
				if(lastcodepage!=0) prepgetsym(0);
				bsoftr=false;
				menunum=6; menupos=1; fpaint=true; fmenu=true; repaint(); serviceRepaints(); break;
			// '#' during a slideshow adds 6 ticks to the current wait; otherwise, like any
			// unlisted key, it turns the page.
			case '#': if(fslideshow) {timeslide+=6; break;}
			default: PgDn(true,true); break;
		}
	}

	/**
	 * Finds where the previous page starts by measuring backwards from textpos: glyph widths are
	 * summed until a line reaches height or a paragraph end, for as many lines as fit across the
	 * width.
	 */
	void PgUp() {
		// lines is the page's line count, e.g. a width of 132 with fonsizey 8 and fondeltay 1
		// gives 14.
		int old=0,lines=width/(fonsizey+fondeltay),cur=textpos;
		if(cur>0)
		while(true) {
			int len=ftab?tab:0;
			while(true) {
				line: {
					// Paragraph ends match getlastpos: any CR without fdelcr, and only a CR two
					// bytes before another CR with it.
					if(!fdelcr) {
						if(text[cur]==13) {cur--; break line;}
					} else if(text[cur]==13&&cur-2>0&&text[cur-2]==13) {cur--; break line;}
					// With ftab, a '.' not preceded by another '.' also ends a line.
					if(ftab&&text[cur]=='.'&&cur>0&&text[cur-1]!='.') cur--;
					else {
						int sym=getsym[text[cur]&255]&255;
						if(sym!=0||old!=0) len+=fon[sym];
						old=sym;
						if(len<height&&--cur>0) continue;
					}
				}
				if(--lines>0&&cur>0) break;
				// Unless hyphenation is on with one of fonts 0..2, the start found moves 20 bytes
				// forward.
				if(cur>0&&(!fperenos||foncur>2)) cur+=20;
				// The ring is emptied and PgDn pushes the new start.
				textpos=cur; textpagepos=cur; pageend=pagestart=0; PgDn(true,false);
				return;
			}
		}
	}

	/**
	 * next pushes textpagepos onto the ring and makes it current unless the text has ended; a full
	 * ring drops its oldest entry, leaving at most 31 pages to go back to. After the repaint shows
	 * textpos, paint renders the following page ahead into image and textcachepos, so the next
	 * press needs no rendering.
	 */
	void PgDn(boolean next,boolean paint) {
		if(next && textpagepos!=textend) {
		page[pageend]=textpos=textpagepos;
		if(++pageend>=pagemax) pageend=0;
		if(pageend==pagestart&&++pagestart>=pagemax) pagestart=0; }
		repaint(); serviceRepaints();
		textpagepos=textnextpos;
		if(paint) bookscreen(textnextpos);
	}

	/**
	 * Undoes rotate's quarter turn on square screens: new pixel (row r, column c) comes from old
	 * (height-1-c, r).
	 */
	void rotateback()
	{
		if(scrrot==null) scrrot=new int[screenlength];
		System.arraycopy(screen,0,scrrot,0,screenlength);
		int normal=0;
		for(int num=0; num<width; num++)
		for(int pos=screenlength-width+num,i=0; i<width; i++,normal++,pos-=width)
			screen[normal]=scrrot[pos];
	}

	/**
	 * With fc65 on a square screen, turns the picture a quarter: new (r, c) comes from old (c,
	 * width-1-r). Otherwise it reverses the pixel order, a half turn, which is its own inverse.
	 * For the Z80 on a 130-pixel screen, the last two columns and rows are then blanked.
	 */
	void rotate() {
		if(fc65 && width==height) {
			if(scrrot==null) scrrot=new int[screenlength];
			System.arraycopy(screen,0,scrrot,0,screenlength);
			int normal=0;
			for(int num=0; num<width; num++)
			for(int pos=width-1-num,i=0; i<width; i++,normal++,pos+=width)
				screen[normal]=scrrot[pos];
			if(fzx&&width==130) {
				for(int i=0,pos=width-2; i<height; i++,pos+=width) screen[pos+1]=screen[pos]=0;
				int end=screenlength;
				int count=width+width;
				do screen[--end]=0; while(--count>0);
			}
		} else {
			int pos=screenlength>>1;
			int pos1=pos-1;
			while(pos>0) {int swap=screen[--pos]; screen[pos]=screen[++pos1]; screen[pos1]=swap;}
		}
	}

	/**
	 * Builds getsym, the byte-to-glyph map all text drawing uses: bytes 32..127 map to glyphs
	 * 0..95 (space 0, '-' 13, '.' 14), everything else to 0, except four 16-byte ranges mapped to
	 * glyphs 160..223. Code page 0 places them at 128, 144, 160 and 224, where tobytes puts
	 * letters; code page 1 at 192..255; others at 176..239.
	 */
	void prepgetsym(int codepage)
	{
		int pos0,pos1,pos2,pos3;
		// lastcodepage records the map built, so callers rebuild only when codepage differs.
		if((lastcodepage=(byte)codepage)==0) {pos0=128;pos1=144;pos2=160;pos3=224;}
		else if(codepage==1) {pos0=192;pos1=208;pos2=224;pos3=240;}
		else {pos0=176;pos1=192;pos2=208;pos3=224;}
		for(int i=0;i<symmax;i++) {
			if(i<32) getsym[i]=0;
			else if(i<128) getsym[i]=(byte)(i-32);
			else getsym[i]=0;
		}
		for(int i=0;i<16;i++)
		{
			getsym[pos0+i]=(byte)(160+i);
			getsym[pos1+i]=(byte)(176+i);
			getsym[pos2+i]=(byte)((fbigfont?160:192)+i);
			getsym[pos3+i]=(byte)((fbigfont?176:208)+i);
		}
		// fbigfont sends lower-case letters, Latin and in the two upper ranges, to the capital
		// glyphs; outside code page 1, bytes 240 and 241 draw as 'E' and 'e'.
		if(fbigfont) for(int i='a';i<='z';i++) getsym[i]=(byte)(i-64);
		if(codepage!=1) {getsym[240]='%';getsym[241]='E';}
	}

	// finds where the screen line starting at cur ends, with word wrap and hyphenation
	int getlastpos(int cur)
	{
		// len starts at tab pixels for an indented line; old is the previous glyph, so a run of
		// spaces or control bytes (all glyph 0) counts once.
		int len=btab?tab:0,old=0,start=cur,spacecount=0;
		cur--;
		// A line is full when the summed glyph widths reach height, the line length in this
		// sideways layout.
		while(len<height) {
			cur++;
			if(cur>=textend-1) break;
			if(!fdelcr) {
				// A paragraph end sets bnextab so the next line is indented, and cur++ skips the
				// byte after the CR.
				if(text[cur]==13) {bnextab=true; cur++; break;}
			} else if(text[cur]==13&&cur<textend-3&&text[cur+2]==13) {bnextab=true; cur++; break;}
			// With ftab, a sentence end also breaks: a '.' after a non-digit, two bytes after a
			// visible glyph that is not '.', and followed by a space or CR; the '.' width is
			// added.
			if(ftab&&text[cur]=='.'&&cur>1&&cur<textend-2&&getsym[text[cur-2]&255]!=0&&text[cur-2]!='.'&&(text[cur-1]<'0'||text[cur-1]>'9')&&(text[cur+1]==' '||text[cur+1]==13)) {
				bnextab=true; cur++; len+=fon[14]; break;
			}
			int sym=getsym[text[cur]&255]&255;
			if(sym!=0) bissym=true;
			if(sym!=0||old!=0) {len+=fon[sym]; if(sym==0) spacecount++;}
			old=sym;
		}
		if(cur>textend-1) cur=textend-1;
		// A paragraph break that fits returns at once; if the line overflowed first, bnextab is
		// cleared and normal wrapping applies.
		if(bnextab) {if(len<height) return cur; bnextab=false;}
		int last=cur;
		cur++;
		if(fshirina&&getsym[text[last]&255]==0) spacecount--;
		// Walks back from the overflow point to the last space, taking off the partial word's
		// width; with no space since start, the line is cut where it overflowed.
		int sym;
		while(--cur>start&&(sym=getsym[text[cur]&255]&255)!=0) len-=fon[sym];
		if(cur<=start) return last;
		if(!fperenos) {
			// Justification: spaces is the number of extra space glyphs bookscreen adds to each
			// gap; height 132, len 120, three gaps and space width 3 give (132-120)/(3*3) = 1.
			if(fshirina&&spacecount>0) spaces=(height-len)/(spacecount*fon[0]);
			return cur;
		}
		int word=cur;
		bperenos=false;
		// Hyphenation reads sign's first bytes as a class per glyph: the loop walks left while the
		// class is below 2, then the stretch after that point is searched from the right for a
		// class-1 glyph, or two class-0 glyphs in a row, to break after with a hyphen.
		for(;word>0&&sign[getsym[text[word]&255]&255]<2;word--);
		word++;
		// Fewer than two bytes to work with: the line wraps at the word start.
		if(last-word<2) return word;
		last--;
		while(--last>word) {
			byte b=sign[getsym[text[last]&255]&255];
			if(b==1) {bperenos=true; break;}
			if(b==0&&sign[getsym[text[last+1]&255]&255]==0) {bperenos=true; break;}
		}
		if(bperenos) return last+1;
		return word;
	}

	/**
	 * Renders the page starting at cur into screen and image. Each text line is a band fonsizey
	 * pixels wide whose glyphs run down the screen, one byte per glyph column; lines step
	 * leftwards from the right edge by fonsizey+fondeltay until no band fits. Sets textcachepos to
	 * cur and textnextpos to the first byte of the next page.
	 */
	void bookscreen(int cur)
	{
		if(lastcodepage!=codepage) prepgetsym(codepage);
		// Glyph columns are bytes, so at most 8 pixels of a band are drawn.
		int bits=fonsizey>8?8:fonsizey;
		int shift=0;
		// x starts two rows plus fondeltay in, so the first line begins at row 1, column
		// width-fonsizey.
		int x=width+width+fondeltay;
		for(int i=0;i<screenlength;i++) screen[i]=bkcolor;

		if(cur<0) {}
		else if(cur<textend) {
			textcachepos=cur;
			ballspace=bnextab=btab=false;
			while(true) {
				int line=x-(fonsizey+fondeltay);
				int scr=line;
				if(line<width-1) break;
				// A line starting at index width-1 would put each glyph's first pixel at the end
				// of the row above, so shift drops that bit for this line.
				if(scr==width-1) shift=1;
				int old=0;
				spaces=0;
				btab=bnextab;
				int last;
				// Lines holding only spaces are skipped while the previous line was blank, so runs
				// of empty lines show as one.
				do {
					bissym=false; bnextab=false; bperenos=false;
					last=getlastpos(cur);
					if(bissym||!ballspace) break;
					cur=last+1;
				} while(last<textend-1);
				ballspace=!bissym;
				// An indented line starts tab rows further down.
				if(btab) scr+=tab*width;
				for(;cur<last&&cur<textend;cur++) {
					int sym=getsym[text[cur]&255]&255;
					// A space after a space is not drawn; a space after a glyph is drawn spaces+1
					// times when justifying.
					if(sym!=0||old!=0) {
						int count=spaces;
						do {
							byte size=fon[sym];
							// Glyphs that would run past the end of screen are not drawn.
							if(scr+width*(size-1)<screenlength)
							for(int k=0;k<size;k++) {
								int row=fon[fonidx[sym]+k]>>shift;
								for(int b=shift;b<bits;b++) {if((row&1)!=0) screen[scr+b]=foncolor; row>>=1;}
								scr+=width;
							}
							if(sym!=0) break;
						} while(count-->0);
					}
					old=sym;
				}
				// A hyphenated line ends with glyph 13, the '-'.
				if(bperenos) {
					int sym=13;
					if(scr+width*(fon[13]-1)<screenlength)
					for(int k=0;k<fon[sym];k++) {
						int row=fon[fonidx[sym]+k]>>shift;
						for(int b=shift;b<bits;b++) {if((row&1)!=0) screen[scr+b]=foncolor; row>>=1;}
						scr+=width;
					}
				}
				if(cur>=textend-1) break;
				x=line;
			}
			textnextpos=cur;
		} else {textcachepos=textend; textnextpos=textend; textout(0,0,eof,0,0,0);}
		// frotate is applied to the finished buffer before it becomes the image.
		if(frotate) rotate();
		image=Image.createRGBImage(screen,width,height,false);
	}

	/**
	 * Before start() finishes (bstart false), only the title picture is shown, chosen by screen
	 * height. Afterwards the emulator frame, a message box, the statistics screen, a menu or the
	 * page is drawn, in that order of priority.
	 */
	public void paint(Graphics g2) {
		if(bstart)
		{
			if(fzx)
			{
				if(fzxrotate) z80.zxpaintrotate(g2);
				else if(fzxsmall) z80.zxpaintsmall(g2);
				else z80.zxpaint(g2);
				// The ZX frame gets the same rotation as text, unless it was drawn rotated
				// already.
				if(frotate &&!fzxrotate) rotate();
				image=Image.createRGBImage(screen,width,height,false);
				g2.drawImage(image, 0, 0, 20); return;
			}
			if(fgb)
			{
				image=Image.createRGBImage(ChipGrafico.backBuffer,ChipGrafico.width,ChipGrafico.height,false);
				g2.drawImage(image, 0, 0, 20); return;
			}
			if(fmessage!=0) {
				// Overlays are drawn on the unrotated buffer: rotateback undoes the quarter turn
				// and rotate the half turn.
				if(frotate) {if(fc65) rotateback(); else rotate();}
				if(lastcodepage!=0) prepgetsym(0);
				message(sign,fonidx[fonidx[fonmax]+fmessage],0,3);
				// A message is shown once unless a prompt awaits an answer; fpaint makes the next
				// paint redraw what it covered.
				if(fyesno==0) fmessage=0; fpaint=true;
				image=Image.createRGBImage(screen,width,height,false);
			} else if(fstat) statistic();
			else if(fmenu) {
				// A full menu redraw reads the folder again when its list was dropped; otherwise
				// only the cursor moves, on the unrotated buffer.
				if(fpaint) {fpaint = false; cls(); border();
					switch(menunum) {
					case -2:
						showzip(soundzipdir,soundzipidx,false); break;
					case -1:
						showzip(zipdir,zipidx,true); break;
					case 0:
						if(filelist==null) try{fileidx=fsiemens?getidx(path,filelist=File.list(path),true):getidxjsr(true);}catch(IOException e) {}
						showlist(filelist,fileidx); break;
					case 2:
						if(soundlist==null) try{soundidx=fsiemens?getidx(soundpath,soundlist=File.list(soundpath),false):getidxjsr(false);}catch(IOException e) {}
						showlist(soundlist,soundidx); break;
					default:
						showsystem(); break;
					}
				} else if(frotate) {if(fc65) rotateback(); else rotate();}
				menucursor();
			} else if(textpos!=textcachepos) {
				bookscreen(textpos); textpagepos=textnextpos;
			}
			// Menus and statistics are drawn unrotated and turned at the end.
			if(fstat||fmenu) {if(frotate) rotate(); image=Image.createRGBImage(screen,width,height,false);}
		} else if(image==null) try { image=Image.createImage(height<133?"/Titlec65.png":"/Title.png"); } catch(IOException e) {}
		g2.drawImage(image, 0, 0, 20);
	}

	/**
	 * Swaps colours in a block of h rows from row y0 and w pixels ending x0 from the right edge;
	 * any pixel that is not bkcolor becomes bkcolor, so inverting a two-colour area twice restores
	 * it. h below 1 still does one row.
	 */
	void inverse(int y0, int x0, int h, int w)
	{
		int i,j=(y0+1)*width-x0-w;
		do {
			for(i=0;i<w;i++) screen[j+i]=screen[j+i]==bkcolor?foncolor:bkcolor;
			j+=width;
		} while(--h>0);
	}

	void cls() {
	for(int i=0;i<screenlength;i++) screen[i]=bkcolor;
	}

	/**
	 * Draws a 3-pixel checkered frame: three alternating rows at top and bottom and three
	 * alternating columns on each side.
	 */
	void border()
	{
		boolean on=true;
		int count=width*3,i1=screenlength-count;
		for(int i=0;i<width;i++) screen[i1++]=screen[count--]=bkcolor;
		for(int i=0,j=3;i<height;i++,j+=width) screen[j]=bkcolor;
		int pos=0,end=screenlength;
		for(int i=0;i<3;i++) {
			for(int j=0;j<width;j++) {screen[pos++]=screen[--end]=on?bkcolor:foncolor; on=!on;}
			on=!on;
		}
		on=true;
		for(int i=0,left=0,right=width-3;i<height-3;i++,left+=width,right+=width) {
			int c=on?bkcolor:foncolor;
			screen[right+1]=c; screen[left+2]=c; screen[left]=c;
			c=on?foncolor:bkcolor;
			screen[right+2]=c; screen[right]=c; screen[left+1]=c;
			on=!on;
		}
	}

	/**
	 * Draws a box outlined in foncolor and filled with bkcolor, h rows from row y0 and w pixels
	 * ending x0 from the right edge; h is cut at the screen's bottom.
	 */
	void window(int y0, int x0, int h, int w)
	{
		if(h>height-y0) h=height-y0;
		int k=(y0+1)*width-x0-w;
		for(int i=0;i<h;i++)
		{
			for(int l=0;l<w;l++) screen[k+l]=i!=0&&i!=h-1&&l!=0&&l!=w-1?bkcolor:foncolor;
			k+=width;
		}
	}

	/**
	 * Centres string pos of str in a box whose length (textsize plus two margins) runs down the
	 * screen and whose width is one line plus margins; a box longer than the screen starts at the
	 * top.
	 */
	void message(byte[] str,int pos,int num,int delta)
	{
		int i=textsize(str,pos,num)+delta+delta;
		int j=(height-i)>>1;
		int k=(width-fonsizey-delta-delta)>>1;
		if(j<0) j=0;
		if(i>height) i=height;
		window(j,k,i,fonsizey+delta+delta);
		textout(j+delta,k+delta,str,pos,0,num);
	}

	/**
	 * Sums glyph widths from pos until a 0, the array end or num characters; num 0 means no limit
	 * because --num then never reaches 0, while num 3 becomes 4 and the loop returns after three
	 * glyphs.
	 */
	int textsize(byte[] str,int pos,int num)
	{
		int l=0;
		pos--;
		if(num!=0) num++;
		while(true) {
			pos++;
			if(pos>=str.length||--num==0||str[pos]==0) return l;
			l+=fon[getsym[str[pos]&255]&255];
		}
	}

	/**
	 * Draws str from pos as one line at row y0, its band ending x0 pixels from the right edge. A
	 * non-zero sym is drawn first as a prefix, e.g. 92 ('\') marks folders in file lists; num
	 * limits the count as in textsize, and drawing stops before a glyph would pass the end of
	 * screen.
	 */
	void textout(int y0, int x0, byte[] str, int pos, int sym, int num) {
		int i=(y0+1)*width-x0-fonsizey;
		int w=fonsizey>8?8:fonsizey;
		pos--;
		if(num!=0) num++;
		while(true) {
			if(sym==0) {
				pos++;
				if(pos>=str.length||--num==0||str[pos]==0) return;
			}
			int code;
			if(sym!=0) {code=getsym[sym&255]&255; sym=0;}
			else code=getsym[str[pos]&255]&255;
			if(i+width*(fon[code]-1)>=screenlength) return;
			for(int k=0;k<fon[code];k++) {
				int l=fon[fonidx[code]+k];
				for(int j=0;j<w;j++) {if((l&1)!=0) screen[i+j]=foncolor; l>>=1;}
				i+=width;
			}
		}
	}

	/**
	 * Expects an upper-case name; every caller upper-cases first.
	 */
	boolean issoundfile(String str) {return str.endsWith(".MID")||str.endsWith(".WAV")||str.endsWith(".IMY")||str.endsWith(".AMR")||str.endsWith(".MP3")||str.endsWith(".ACC");}

	/**
	 * Builds the browser index for a folder: idx[0] is the count, then folders (with fdir), zips
	 * (with fzip) and plain files, each keeping its position in name in the low 14 bits. .IDX
	 * files show only with fshowidx; text lists hide sound files unless fshowmid, and sound lists
	 * keep only sound files. A null list gives an empty index, and an IOException keeps the
	 * entries found so far.
	 */
	short[] getidx(String path,String[] name,boolean ftext)
	{
		short[] idx=new short[name==null?1:name.length+1];
		int i=0,j;
		if(idx.length>1)
		try {
		for(j=0;j<name.length;j++) if(File.isDirectory(path+name[j])) idx[++i]=(short)(fdir|j);
		for(j=0;j<name.length;j++) if(!File.isDirectory(path+name[j])) if(name[j].toUpperCase().endsWith(".ZIP")) idx[++i]=(short)(fzip|j); else if(fshowidx||!name[j].toUpperCase().endsWith(".IDX")) if(ftext) {if(fshowmid||!issoundfile(name[j].toUpperCase())) idx[++i]=(short)j;} else if(issoundfile(name[j].toUpperCase())) idx[++i]=(short)j;
		} catch(IOException e) {}
		idx[0]=(short)i;
		return idx;
	}

	/**
	 * Length up to the first 0 or the array end.
	 */
	int strlen(byte[] str,int pos) {
		int end = pos;
		while (end < str.length && str[end] != 0) end++;
		return end - pos;
	}

	/**
	 * Fills the statistics lines of group 2 with da2net, then draws them with the current file
	 * names. Positions show in 128-byte units: textpos 1234 and textend 10000 give '9/78' and
	 * '12.34%'.
	 */
	void statistic()
	{
		int y=3;
		short list=fonidx[fonmax+2];
		if(lastcodepage!=0) prepgetsym(0);
		cls();
		border();
		calendar=Calendar.getInstance();
		da2net(0,calendar.get(Calendar.HOUR_OF_DAY),':',calendar.get(Calendar.MINUTE),32,2);
		da2net(3,textpos>>7,'/',textend>>7,32,1);
		int k,i;
		// The percentage has two decimals: k is the whole part and i the hundredths of the
		// remainder.
		if(textend!=0) {k=textpos*100/textend; i=(textpos-k*textend/100)*10000/textend;} else i=k=0;
		da2net(4,k,'.',i,'%',2);
		da2net(5,textend>>10,'K',0,'b',0);
		int space;
		if(fsiemens) {
			try { space=File.spaceAvailable(); } catch(IOException e) {space=0;}
		} else space=0;
		// Free space is known only with fsiemens; elsewhere 0 is shown.
		da2net(6,space>>10,'K',0,'b',0);
		short str;
		for(int j=0;sign[str=fonidx[list+j]]!=0;j++)
		{
			textout(menux,y,sign,str,0,0);
			if(j==1) {if(soundnuminzip>0&&soundzipdir!=null&&soundnuminzip<=soundzipidx[0]) textout(menux+textsize(sign,str,0),y,soundzipdir,soundzipidx[soundnuminzip]+pk0102size,0,getshort(soundzipdir,soundzipidx[soundnuminzip]+28)); y+=staty;}
			else if(j==2) {if(getsym[zxcstart]!=0) textout(menux+textsize(sign,str,0),y,getsym,zxcstart,0,0); y+=staty;}
			y+=staty;
		}
		if(soundname!=null) textout(8,31,tobytes((soundnamepath+soundname).toUpperCase()),0,0,0);
		if(filename!=null) textout(8,59,tobytes((filenamepath+filename).toUpperCase()),0,0,0);
		inverse(3,3,height-3-3,fonsizey);
	}

	/**
	 * Draws one screenful of a folder: row 1 is '..', the idx entries follow, and curfile, set
	 * when leaving a folder, selects its row once and is then cleared. menuy becomes the row count
	 * including '..'.
	 */
	void showlist(String[] name,short[] idx)
	{
		// Rows per screen from the width: 132 pixels with fonsizey 8 give (132-6)/10-1 = 11.
		onpage=(width-6)/(fonsizey+2)-1;
		if(curfile!=null&&name!=null)
		{menupos=1; for(int i=1;i<=idx[0];i++) if(name[idx[i]&f3ff].equalsIgnoreCase(curfile)) {menupos=i+1; break;} curfile=null;}
		int y=menuy0;
		textout(menux,menuy0,sign,fonidx[fonidx[fonmax+3]+1],0,0);
		y+=2;
		if(menupos==0) menupos++;
		int i=menupage=(menupos-1)/onpage*onpage;
		short count=name!=null&&idx!=null&&name.length>0&&idx.length>0?idx[0]:0;
		for(int n=0;i<=count&&n<onpage;i++,n++) {
			if(i==0) textout(menux,y+=fonsizey+2,slash,0,92,0);
			else textout(menux,y+=fonsizey+2,tobytes(name[idx[i]&f3ff].toUpperCase()),0,(idx[i]&fdir)==0?0:92,0);
		}
		menuy=count+1;
		if(menupage!=0) textout(10,fonsizey+7,symup,0,0,0);
		if(menupage+onpage<menuy) textout(10,width-10,symdn,0,0,0);
		menuold=0;
	}

	/**
	 * Same layout as showlist for zip entries, each named from its central header (name length at
	 * offset 28, text at 46).
	 */
	void showzip(byte[] str,short[] idx,boolean ftext) {
		onpage=(width-6)/(fonsizey+2)-1;
		int y=menuy0;
		textout(menux,menuy0,sign,fonidx[fonidx[fonmax+3]+1],0,0);
		y+=2;
		if(menupos==0) menupos++;
		int i=menupage=(menupos-1)/onpage*onpage;
		short count=idx[0];
		for(int n=0;i<=count&&n<onpage;i++,n++) {
			if(i==0) textout(menux,y+=fonsizey+2,slash,0,92,0);
			else textout(menux,y+=fonsizey+2,str,idx[i]+pk0102size,0,getshort(str,idx[i]+28));
		}
		menuy=count+1;
		if(menupage!=0) textout(10,fonsizey+7,symup,0,0,0);
		if(menupage+onpage<menuy) textout(10,width-10,symdn,0,0,0);
		menuold=0;
	}

	/**
	 * Draws menu menunum from string group menunum: the first line as title, then each line up to
	 * the empty one; menudanet first writes the current settings into those lines.
	 */
	void showsystem()
	{
		menupage=0;
		menudanet();
		short list=fonidx[fonmax+menunum];
		int y=menuy0;
		textout(menux,menuy0,sign,fonidx[list],0,0);
		y+=2;
		menuy=1;
		short str;
		while(sign[str=fonidx[list+menuy]]!=0) {
			textout(menux,y+=fonsizey+2,sign,str,0,0);
			menuy++;
		}
		// menuy ends as the number of items, title not counted.
		menuy--;
		menuold=0;
	}

	/**
	 * Inverts the previous highlight back (or, after a full redraw, the title band), then inverts
	 * the row at menupos and remembers it in menuold.
	 */
	void menucursor()
	{
		if(menuold!=0&&menuold>=menupage&&menuold<=menupage+onpage) inverse(3,3+(menuold-menupage)*(fonsizey+2),height-3-3,fonsizey+2);
		else inverse(3,3,height-3-3,fonsizey);
		inverse(3,3+((menuold=menupos)-menupage)*(fonsizey+2),height-3-3,fonsizey+2);
	}

	/**
	 * Carries out the highlighted row of the current menu.
	 */
	void menuaction()
	{
		switch(menunum) {
		// In the sound zip listing, row 1 returns to the sound browser; other rows unpack entry
		// menupos-1 and play it.
		case -2:
			fmessage=2; repaint(); serviceRepaints();
			if(menupos==1) {menunum=2; soundnuminzip=0; menupos=1;}
			else {
				fmenu=false;
				PgDn(false,true);
				sound=new byte[getlong(soundzipdir,soundzipidx[soundnuminzip=menupos-1]+24)];
				unpack(soundcon,soundzipdir,soundzipidx[soundnuminzip],sound,0,false);
				loadsound(null,null,soundnuminzip,true,0);
			}
			return;
		case -1:
			fmessage=2; repaint(); serviceRepaints();
			// In the text zip listing, row 1 returns to the file browser; other rows open the
			// entry as a GB ROM, a text or a ZX snapshot by the last four characters of its name.
			if(menupos==1) {numinzip=0; menunum=0; menupos=1;}
			else {
				// last four characters of the entry name, lower case
				int ext=getlong(zipdir,zipidx[menupos-1]+pk0102size+getshort(zipdir,zipidx[menupos-1]+28)-4)|0x20202020;
				if(ext>>8==6448942) { // ".gb"
					CPU.rom=new byte[getlong(zipdir,zipidx[menupos-1]+24)];
					unpack(txtcon,zipdir,zipidx[menupos-1],CPU.rom,0,false);
					gbstart(true);
				} else if(ext!=809007662&&ext!=1634628398) { // not ".z80" or ".sna"
					loadtext(zipnamepath,zipname,menupos-1);
					fmenu=false;
					PgDn(false,true);
				} else {
					if(z80.mem==null) z80.loadrom();
					int size=getlong(zipdir,zipidx[menupos-1]+24);
					// An entry over 49216 bytes (131136-81920) needs 128K mode and a smaller one
					// 48K mode, with the ROM reloaded on each switch.
					if(size>131136-81920) {if(!fz128) {fz128=true; z80.loadrom();}}
					else if(fz128) {fz128=false; z80.loadrom();}
					z80.zxfilesize=unpack(txtcon,zipdir,zipidx[menupos-1],fz128?z80.zx:z80.mem,fz128?0:81920,false);
					z80start(true);
				}
			}
			return;
		case 0:
			fmessage=2; repaint(); serviceRepaints();
			path=openfile(path,filelist,fileidx,true);
			return;
		case 2:
			fmessage=2; repaint(); serviceRepaints();
			soundpath=openfile(soundpath,soundlist,soundidx,false);
			return;
		default:
			fpaint=true;
			// Other menus are keyed by menunum<<4|menupos: row 1 of menu 3 is 49, row 5 of menu 8
			// is 133.
			switch(menunum<<4|menupos) {
			// Menu 1 toggles the big-font mode and picks one of ten fonts.
			case 17: fbigfont=!fbigfont; pageend=pagestart=0; prepgetsym(0); break;
			case 18: menuexit(); break;
			case 19: loadfon(0); break;
			case 20: loadfon(1); break;
			case 21: loadfon(2); break;
			case 22: loadfon(3); break;
			case 23: loadfon(4); break;
			case 24: loadfon(5); break;
			case 25: loadfon(6); break;
			case 26: loadfon(7); break;
			case 27: loadfon(8); break;
			case 28: loadfon(9); break;
			case 49:
				// Without a file system, opening a file offers the numbered built-in texts
				// instead.
				if(fnofiles) {fyesno=12; fmessage=18; fmenu=false; break;}
				fmessage=2; repaint(); serviceRepaints();
				menunum=numinzip==0?0:-1; menupos=numinzip+1; break;
			case 50: menunum=5; menupos=1; break;
			case 51: menunum=4; menupos=1; break;
			case 52: menunum=1; menupos=1; break;
			case 53: menunum=7; menupos=1; break;
			case 54: menunum=6; menupos=1; bsoftr=true; break;
			case 55: menunum=8; menupos=1; break;
			case 56: codepage=0; loadtext(null,fenglish?helpeng:helptxt,0); menuexit(); break;
			case 57: menunum=9; menupos=1; break;
			case 58: menuexit(); break;
			case 59: exit(); break;
			case 65: bcolor=true; fyesno=4; inputpos=4; inputdel(6,4,4); cmessage=6; fmessage=6; break;
			case 66: bcolor=false; fyesno=4; inputpos=4; inputdel(6,4,4); cmessage=6; fmessage=6; break;
			// Code page changes clear the ring; bookscreen rebuilds getsym because codepage now
			// differs from lastcodepage.
			case 67: codepage=1; pageend=pagestart=0; fpaint=false; break;
			case 68: codepage=0; pageend=pagestart=0; fpaint=false; break;
			case 69: codepage=2; pageend=pagestart=0; fpaint=false; break;
			case 70: fdelcr=!fdelcr; pageend=pagestart=0; break;
			case 71: fperenos=!fperenos; pageend=pagestart=0; break;
			case 72: fshirina=!fshirina; pageend=pagestart=0; break;
			case 73: ftab=!ftab; pageend=pagestart=0; break;
			// fondeltay cycles -2..2.
			case 74: if(++fondeltay>2) fondeltay=-2; pageend=pagestart=0; break;
			case 75: menuexit(); break;
			// 81 opens the go-to prompt (yesno case 3) with its 7-byte field blanked; 83..87 use
			// labels 1 to 5.
			case 81: inputpos=7; inputdel(5,7,7); fyesno=3; fmessage=5; break;
			case 82: main.find(); break;
			case 83: golabels(1); break;
			case 84: golabels(2); break;
			case 85: golabels(3); break;
			case 86: golabels(4); break;
			case 87: golabels(5); break;
			case 88: menuexit(); break;
			case 97:
				if(fnofiles) {fmessage=21; break;}
				fmessage=2; repaint(); serviceRepaints();
				menunum=soundnuminzip==0?2:-2; menupos=soundnuminzip+1; break;
			// repeat cycles 1..5, then -1; from -1 it skips 0 and returns to 1.
			case 98: if(++repeat>5) {repeat=-1; break;} if(repeat==0) repeat++; break;
			case 99: frnd=!frnd; break;
			case 100: fmute=!fmute; break;
			case 101: fautoplay=!fautoplay; break;
			case 102:
				// Volume steps by 25 up to 100 and then wraps to 0.
				if(vol==100) vol=0; else if((vol+=volumestep)>100) vol=100;
				if(player!=null) volume.setLevel(vol);
				break;
			// mp3c steps 10..60 by 10 and sets the MP3 decode buffer to mp3c*8000 bytes.
			case 103: if((mp3c+=10)>60) mp3c=10; break;
			case 104: menuexit(); break;
			case 105: exit(); break;
			case 113: if(++slideshow1>10) slideshow1=0; break;
			case 114: if(++slideshow2>10) slideshow2=0; break;
			case 115: if(++slideshow3>10) slideshow3=0; break;
			// light counts idle minutes 0..7 before the backlight goes off; autoexit, autosave and
			// autostop cycle in 10-, 5- and 10-minute steps, 0 meaning off.
			case 116: if(++light>7) light=0; break;
			case 117: if((autoexit+=10)>60) autoexit=0; break;
			case 118: if((autosave+=5)>30) autosave=0; break;
			case 119: if((autostop+=10)>60) autostop=0; break;
			case 120:
				// eyeguard walks 0, 10, 15, 20, 30, 60 and back to 0; each value divides 60, so
				// TimerMinute's modulo test fires evenly within each hour.
				switch(eyeguard) {
					case 0: case 20: eyeguard+=5; break;
					case 10: case 15: break;
					case 30: eyeguard=60; return;
					default: eyeguard=0; return;
				}
				eyeguard+=5;
				break;
			case 121: menuexit(); break;
			case 129: fupdn=!fupdn; break;
			case 130: fhidden=!fhidden; break;
			case 131: fshowidx=!fshowidx; break;
			case 132: fshowmid=!fshowmid; break;
			case 133: f123down=!f123down; break;
			case 134: fyesno=10; fmessage=16; break;
			// txtbufshift cycles 0..4.
			case 135: if(++txtbufshift>4) txtbufshift=0; break;
			case 136: funzipnall=!funzipnall; break;
			// The quarter-turn mode can only be on for square screens.
			case 137: if(width==height) {fc65=!fc65; break;} fc65=false; break;
			case 138: fenglish=!fenglish; loadini(); break;
			case 139: menuexit(); break;
			case 145:
				if(fnofiles) {fmessage=21; break;}
				fmessage=2; repaint(); serviceRepaints();
				menunum=numinzip==0?0:-1; menupos=numinzip+1; break;
			case 146:
				fyesno=6; fmessage=10;
				// 146 asks which snapshot to load, clearing the screen first when the small ZX
				// view is on.
				if(fzxsmall) for(int i=0;i<screenlength;i++) screen[i]=0;
				break;
			case 147: fyesno=7; fmessage=11; break;
			// 148 and 149 show and remap the current or the other key set.
			case 148: showzxkey(zxkeyalt=faltkey); fzxkey=0; fyesno=8; fmessage=12; break;
			case 149: showzxkey(zxkeyalt=!faltkey); fzxkey=0; fyesno=8; fmessage=12; break;
			case 150: menunum=10; menupos=1; break;
			case 151: z80start(false); break;
			case 152: menunum=3; menupos=9; break;
			case 153: exit(); break;
			case 161: if(fzxrotate=!fzxrotate) fzxsmall=true; break;
			case 162: fzxsmall=!fzxsmall; break;
			case 163: if(++fps>9) fps=1; break;
			// mhz doubles through 1, 2, 4, 8, 16 and wraps to 1; tstatesPerInterrupt becomes
			// mhz*10000, e.g. 40000 at 4.
			case 164: if((mhz<<=1)>16) mhz=1; z80.tstatesPerInterrupt=mhz*10000; break;
			case 165: if(++zstep>5) zstep=1; break;
			case 166: ldir=!ldir; break;
			case 167: floop=!floop; break;
			case 168: fsna=!fsna; break;
			// 169 switches to 128K mode, reloads the ROM and resumes the emulator.
			case 169: z80.mem=null; fz128=true; z80.loadrom(); z80start(false); break;
			case 170: menuexit(); break;
			case 177:
				if(fnofiles) {fmessage=21; break;}
				fmessage=2; repaint(); serviceRepaints();
				menunum=numinzip==0?0:-1; menupos=numinzip+1; break;
			// gbfps cycles 1..5, and CPU.delay is 1000/gbfps ms, e.g. 500 at 2.
			case 180: if(++gbfps>5) gbfps=1; CPU.delay=1000/gbfps; break;
			case 181: gbstart(false); break;
			case 182: menunum=3; menupos=1; break;
			case 183: gbexit(); exit(); break;
			default: break;
			}
			return;
		}
	}

	/**
	 * Writes the current values into the lines of menu menunum before showsystem draws them, so
	 * each row shows its setting.
	 */
	void menudanet()
	{
		switch(menunum) {
		case 1:
			danet(1,fbigfont);
			break;
		case 4:
			danet(1,foncolor,6,16);
			danet(2,bkcolor,6,16);
			danet(6,fdelcr);
			danet(7,fperenos);
			danet(8,fshirina);
			danet(9,ftab);
			danet(10,fondeltay,2,10);
			break;
		case 5:
			danet(3,1);
			danet(4,2);
			danet(5,3);
			danet(6,4);
			danet(7,5);
			break;
		case 6:
			danet(2,repeat,2,10);
			danet(3,frnd);
			danet(4,fmute);
			danet(5,fautoplay);
			danet(6,vol,3,10);
			danet(7,mp3c,2,10);
			break;
		case 7:
			// Slideshow delays are shown multiplied by 100.
			danet(1,slideshow1*100,4,10);
			danet(2,slideshow2*100,4,10);
			danet(3,slideshow3*100,4,10);
			danet(4,light,1,10);
			danet(5,autoexit,2,10);
			danet(6,autosave,2,10);
			danet(7,autostop,2,10);
			danet(8,eyeguard,2,10);
			break;
		case 8:
			danet(1,fupdn);
			danet(2,fhidden);
			danet(3,fshowidx);
			danet(4,fshowmid);
			danet(5,f123down);
			// Shown as 1<<(txtbufshift+5), since + binds before <<; txtbufshift 0 shows 32, the
			// 32768-byte txtbufsize counted in units of 1024.
			danet(7,1<<txtbufshift+5,3,10);
			danet(8,!funzipnall);
			danet(9,fc65);
			break;
		case 10:
			danet(1,!fzxrotate);
			danet(2,fzxsmall);
			danet(3,fps,1,10);
			danet(4,mhz,2,10);
			danet(5,zstep,1,10);
			danet(6,!ldir);
			danet(7,!floop);
			danet(8,fsna);
			break;
		case 11:
			danet(4,gbfps,1,10);
			break;
		default:
			break;
		}
	}

	/**
	 * Goes one menu level up, placing the cursor on the row that opened the submenu; menus without
	 * a parent close back to the page, and leaving the ZX or GB menus resumes that emulator.
	 */
	void menuexit()
	{
		menupos=1;
		fpaint=true;
		switch(menunum) {
		case 0: break;
		case 1: menupos+=3; break;
		case 2: menunum=6; return;
		case 4: menupos+=2; break;
		case 5: menupos++; break;
		// Menu 6 opened from menu 3 (bsoftr) returns there; opened by the soft key it falls into
		// default and closes.
		case 6: if(bsoftr) {menunum=3; menupos=6; return;}
		default: menuexit(true); return;
		// Menu 8 falls through into menu 7's step and ends on row 7 of menu 3, the row that opens
		// it.
		case 8: menupos+=2;
		case 7: menupos+=4; break;
		case 9: z80start(false); return;
		case 10: menunum=9; menupos=6; return;
		case 11: gbstart(false); return;
		}
		menunum=3;
	}

	/**
	 * Closes any menu, forces the page at textpos to render again and renders the next one ahead.
	 */
	void menuexit(boolean text)
	{
		fmenu=false;
		fpaint=false;
		textcachepos=-1;
		PgDn(false,true);
	}

	/**
	 * Acts on the highlighted browser row and returns the folder path to keep.
	 */
	String openfile(String path,String[] list,short[] idx,boolean ftext)
	{
		// menupos becomes 0-based: 0 is the '..' row and k selects idx[k].
		if(--menupos==0) {
			// At a drive root (path under 4 characters), '..' either closes the menu or, with
			// fhidden, lists drives as folder entries, 3 with fsiemens and 5 elsewhere.
			if(path.length()<4) {
				if(!fhidden||path.length()<=0) {menuexit(); return path;}
				path="";
				if(ftext) {
					fileidx=new short[6];
					fileidx[0]=(short)(fsiemens?3:5);
					fileidx[1]=-32768;
					fileidx[2]=-32767;
					fileidx[3]=-32766;
					fileidx[4]=-32765;
					fileidx[5]=-32764;
					filelist=new String[5];
					filelist[0]="0:";
					filelist[1]="3:";
					filelist[2]="4:";
					filelist[3]="C:";
					filelist[4]="E:";
				} else {
					soundidx=new short[6];
					soundidx[0]=(short)(fsiemens?3:5);
					soundidx[1]=-32768;
					soundidx[2]=-32767;
					soundidx[3]=-32766;
					soundidx[4]=-32765;
					soundidx[5]=-32764;
					soundlist=new String[5];
					soundlist[0]="0:";
					soundlist[1]="3:";
					soundlist[2]="4:";
					soundlist[3]="C:";
					soundlist[4]="E:";
				}
			} else {
				// Going up cuts the last folder: '0:/Books/Sci/' becomes '0:/Books/' with curfile
				// 'Sci', so that row is highlighted again.
				int i=path.lastIndexOf('/',path.length()-2)+1;
				curfile=path.substring(i,path.length()-1);
				path=path.substring(0,i);
				if(ftext) filelist=null; else soundlist=null;
			}
		} else {
			if(menupos>idx[0]) return path;
			if((idx[menupos]&fdir)==0) {
				if((idx[menupos]&fzip)==0) {
					if(ftext) {
						// In the text browser, .GB and .GBC start the GB emulator, .Z80 and .SNA
						// load a snapshot, and anything else opens as text, falling back to help.
						if(!list[idx[menupos]&f3ff].toUpperCase().endsWith(".GB")&&!list[idx[menupos]&f3ff].toUpperCase().endsWith(".GBC")) {
							if(!list[idx[menupos]&f3ff].toUpperCase().endsWith(".Z80")&&!list[idx[menupos]&f3ff].toUpperCase().endsWith(".SNA")) {
								if(!loadtext(path,filelist[fileidx[menupos]&f3ff],0)) loadtext(null,fenglish?helpeng:helptxt,0);
								fpaint=false;
								fmenu=false;
								bookscreen(textpos);
								PgDn(true,true);
							} else {
								if(z80.mem==null) z80.loadrom();
								try {
									con=(StreamConnection)Connector.open("file:///"+path+list[idx[menupos]&f3ff]);
									is=con.openInputStream();
									// Each snapshot starts from 48K mode and switches to 128K only
									// when the file needs it.
									if(fz128) {fz128=false; z80.loadrom();}
									if(!fz128&&is.available()>z80.mem.length-81920) {fz128=true; z80.loadrom();}
									z80.zxfilesize=is.read(fz128?z80.zx:z80.mem,fz128?0:81920,is.available());
									is.close();
									con.close();
									z80start(true);
								} catch(IOException e) {}
							}
						} else {
							try {
								con=(StreamConnection)Connector.open("file:///"+path+list[idx[menupos]&f3ff]);
								is=con.openInputStream();
								CPU.rom=new byte[is.available()];
								is.read(CPU.rom);
								is.close();
								con.close();
								gbstart(true);
							} catch(IOException e) {}
						}
					} else {
						soundnuminzip=0;
						// On a failed sound load, menupos goes back to its 1-based value.
						if(loadsound(path,list[idx[menupos]&f3ff],menupos,true,0)) {
							fpaint=false;
							fmenu=false;
							PgDn(false,true);
						} else menupos++;
					}
				} else if((con=loadzipdir(path+list[idx[menupos]&f3ff],ftext,false))==null) {fmessage=14; fyesno=-1; menupos++;}
				else if(ftext) {
					zipnamepath=path;
					txtcon=con; zipname=list[idx[menupos]&f3ff];
					menunum=-1;
					numinzip=1;
					menupos=1;
				} else {
					soundnamepath=path;
					soundcon=con; soundname=list[idx[menupos]&f3ff];
					menunum=-2;
					soundnuminzip=1;
					menupos=1;
				}
			} else {
				path=path+list[idx[menupos]&f3ff]+"/";
				// Entering the folder of the current sound preselects that sound.
				if(path.equals(soundnamepath)) curfile=soundname; else menupos=1;
				if(ftext) filelist=null; else soundlist=null;
			}
		}
		return path;
	}

	/**
	 * Overwrites the three bytes before a menu line's 0 with a yes or no word in the chosen
	 * language.
	 */
	void danet(int num,boolean yes)
	{
		int pos=fonidx[fonidx[fonmax+menunum]+num];
		while(sign[++pos]!=0);
		pos-=3;
		if(fenglish) {
			if(yes) {sign[pos++]='Y'; sign[pos++]='E'; sign[pos]='S';}
			else {sign[pos++]=32; sign[pos++]='N'; sign[pos]='O';}
		} else if(yes) {sign[pos++]=32; sign[pos++]=-124; sign[pos]=-128;}
		else {sign[pos++]=-115; sign[pos++]=-123; sign[pos]=-110;}
	}

	/**
	 * Marks a label row with '*' when that label holds a position, a space otherwise.
	 */
	void danet(int num,int label)
	{
		int pos=fonidx[fonidx[fonmax+menunum]+num];
		while(sign[++pos]!=0);
		sign[pos-1]=page[pagemax+label]==0?(byte)32:(byte)42;
	}

	/**
	 * Writes value in radix into the size-byte field before the line's 0, left-aligned,
	 * space-filled and cut to size digits: 25 with size 3 gives '25 '.
	 */
	void danet(int num,int value,int size,int radix)
	{
		int pos=fonidx[fonidx[fonmax+menunum]+num];
		while(sign[++pos]!=0);
		for(int i=0;i<size;i++) sign[--pos]=32;
		byte[] bytes=Integer.toString(value,radix).getBytes();
		for(int i=0;i<size&&i<bytes.length;i++) sign[pos++]=bytes[i];
	}

	/**
	 * Writes 'value1 sep value2 end' into the 12 bytes before the 0 of statistics line num, value2
	 * zero-padded to digits; digits 0 leaves out value2, so 9, 'K', 0, 'b' gives '9Kb', while 9,
	 * ':', 5, ' ', 2 gives '9:05 '.
	 */
	void da2net(int num,int value1,int sep,int value2,int end,int digits)
	{
		int pos=fonidx[fonidx[fonmax+2]+num];
		while(sign[++pos]!=0);
		for(int i=0;i<12;i++) sign[--pos]=32;
		byte[] bytes=Integer.toString(value1).getBytes();
		for(int i=0;i<bytes.length;i++) sign[pos++]=bytes[i];
		sign[pos++]=(byte)sep;
		if(digits!=0) {
			byte[] bytes1=Integer.toString(value2).getBytes();
			while(bytes1.length<digits--) sign[pos++]='0';
			for(int i=0;i<bytes1.length;i++) sign[pos++]=bytes1[i];
		}
		sign[pos]=(byte)end;
	}

	/**
	 * Moves playback to another sound in the current folder or zip: next picks a random entry
	 * (frnd) or the following one with wrap-around, skipping folders and zips; false returns to
	 * soundlastnum, or entry 1 if that is out of range. It gives up after 20 tries without a
	 * playable entry.
	 */
	void nextsound(boolean next)
	{
		if(fmp3&&player.getState()!=Player.STARTED) { // a decoded MP3 chunk ended: the next one, once 'go on decoding?' is answered
			if(fyesno==14) return;
			int size=mp3.decode(null,null,sound);
			try {fmp3=size>0&&mp3.is.available()>10;} catch(IOException e) {fmp3=false;}
			if(!fmp3) {mp3.exit(); mp3=null;}
			if(size>0) {loadsound(null,null,soundnamenum,true,size); repaint(); serviceRepaints(); return;}
		}
		short[] idx=soundnuminzip>0?soundzipidx:soundidx;
		if(idx==null) return;
		int skip=soundnuminzip>0?fdir:fdir|fzip; // a zip's entries are offsets, a list's flags mark folders and zips
		int num=1;
		if(next) {
			if(frnd) {
				int i;
				for(i=0;i<tryloop;i++) {
					// Random picks fall in 1..idx[0] and must differ from the playing entry.
					num=Math.abs(random.nextInt()%idx[0])+1;
					if(num!=soundnamenum&&(idx[num]&skip)==0) break;
				}
				if(i==tryloop) return;
			} else {
				num=soundnamenum;
				int i;
				for(i=0;i<tryloop;i++) {
					if(next) num++; else num--;
					if(num>idx[0]) num=1;
					if(num<1) num=idx[0];
					if((idx[num]&skip)==0) break;
				}
				if(i==tryloop) return;
			}
		} else {
			num=soundlastnum;
			if(num<1||num>idx[0]) num=1;
		}
		if(soundnuminzip>0) {
			sound=new byte[getlong(soundzipdir,soundzipidx[num]+24)];
			unpack(soundcon,soundzipdir,soundzipidx[num],sound,0,false);
			soundnuminzip=num;
			// menupos follows, so the browser opens on the playing row.
			menupos=num+1;
			loadsound(null,null,num,false,0);
		} else {
			String name=soundlist[soundidx[num]&f3ff];
			menupos=num+1;
			loadsound(soundpath,name,num,false,0);
		}
		if(fstat) {repaint(); serviceRepaints();}
	}

	// converts the one-byte Cyrillic coding back to Unicode
	static String tostring(byte[] str,int pos,int len)
	{
		char[] chars=new char[len];
		for(int i=0;i<len;i++) {
			// Byte 128 gives 128-112+1024 = 1040; bytes 224..239 land 64 higher in the same block,
			// 240 and 241 on 1025 and 1105, and any other byte above 127 on 32, a space.
			int c=str[pos+i]&255;
			if(c>=128) {
				if(c<176) c-=112;
				else if(c>=224&&c<240) c-=160;
				else if(c==240) c=1;
				else if(c==241) c=81;
				else c=-992;
				c+=1024;
			}
			chars[i]=(char)c;
		}
		return new String(chars);
	}

	// converts Unicode Cyrillic to the one-byte coding, zero terminated
	static byte[] tobytes(String s)
	{
		char[] chars=s.toCharArray();
		byte[] bytes=new byte[chars.length+1];
		int i;
		for(i=0;i<chars.length;i++) {
			int c;
			// The reverse of tostring: 1040 gives 1040-1024+112 = 128. The array has one extra
			// byte for the 0 that textout and textsize stop at.
			if((c=chars[i])>1024) {
				c-=1024;
				if(c>=16&&c<64) c+=112;
				else if(c>=64&&c<80) c+=160;
				else if(c==1) c=240;
				else if(c==81) c=241;
			}
			bytes[i]=(byte)c;
		}
		bytes[i]=0;
		return bytes;
	}

	/**
	 * Reads the six 3-byte positions of a file record into the label slots; slot 0 is the reading
	 * position and becomes textpos.
	 */
	void getlabels(byte[] bs,int pos)
	{
		for(int i=0;i<zaklmax;i++,pos+=3) page[pagemax+i]=getint3b(bs,pos);
		textpos=page[pagemax];
	}

	/**
	 * Returns 0 when len bytes match, else the difference of the first differing pair.
	 */
	int memcmp(byte[] bs,int pos,byte[] bs1,int pos1,int len)
	{
		for(int i=0;i<len;i++) if(bs[pos+i]!=bs1[pos1+i]) return bs[pos+i]-bs1[pos1+i];
		return 0;
	}

	/**
	 * Little-endian 32-bit read: the bytes 50 4B 05 06 give 0x06054b50, pk0506.
	 */
	public int getlong(byte[] bs,int pos)
	{
		return bs[pos]&0xff|(bs[pos+1]&0xff)<<8|(bs[pos+2]&0xff)<<16|(bs[pos+3]&0xff)<<24;
	}

	/**
	 * Three bytes, low first, as positions and offsets are stored in the settings record.
	 */
	void setint3b(int value,byte[] bs,int pos)
	{
		bs[pos]=(byte)value;
		bs[pos+1]=(byte)(value>>8);
		bs[pos+2]=(byte)(value>>16);
	}

	int getint3b(byte[] bs,int pos)
	{
		return bs[pos]&0xff|(bs[pos+1]&0xff)<<8|(bs[pos+2]&0xff)<<16;
	}

	/**
	 * Little-endian 16-bit read, sign-extended by the cast: bytes FF FF give -1.
	 */
	short getshort(byte[] bs,int pos)
	{
		return (short)(bs[pos]&0xff|(bs[pos+1]&0xff)<<8);
	}

	// reads the central directory of a zip file
	StreamConnection loadzipdir(String name,boolean ftext,boolean funzip)
	{
		StreamConnection connection;
		InputStream stream;
		try {
			// With fsiemens, 'a:/' paths open as '0:/'.
			if(fsiemens&&(name.startsWith("a:/")||name.startsWith("A:/"))) name="0"+name.substring(1);
			connection=(StreamConnection)Connector.open("file:///"+name);
			stream=connection.openInputStream();
		} catch(IOException e) {return null;}
		byte[] end=new byte[pk0506size];
		try {
			int skip;
			// The end record is taken from the last 22 bytes, so it must close the file; shorter
			// files or a wrong signature return null.
			if((skip=stream.available()-pk0506size)<0) {stream.close(); connection.close(); return null;}
			stream.skip(skip);
			stream.read(end,0,pk0506size);
			if(getlong(end,0)!=pk0506) {stream.close(); connection.close(); return null;}
			// The directory offset (16), size (12) and entry count (8) come from the end record;
			// the stream is opened again to skip forward to the directory.
			int offset=getlong(end,16);
			stream.close();
			InputStream stream1=connection.openInputStream();
			stream1.skip(offset);
			if(ftext) {
				zipdir=new byte[getlong(end,12)];
				zipidx=new short[getshort(end,8)+1];
				stream1.read(zipdir,0,zipdir.length);
				int num=1,pos=0;
				// Each header must carry the 0x02014b50 signature; the next one follows after 46
				// bytes plus the name, extra and comment lengths at offsets 28, 30 and 32.
				for(int i=1;i<zipidx.length;i++) {
					if(getlong(zipdir,pos)!=pk0102) {stream1.close(); connection.close(); return null;}
					zipidx[num++]=(short)pos;
					pos+=pk0102size+getshort(zipdir,pos+28)+getshort(zipdir,pos+30)+getshort(zipdir,pos+32);
				}
				zipidx[0]=(short)(num-1);
			} else {
				soundzipdir=new byte[getlong(end,12)];
				soundzipidx=new short[getshort(end,8)+1];
				stream1.read(soundzipdir,0,soundzipdir.length);
				int num=1,pos=0;
				for(int i=1;i<soundzipidx.length;i++) {
					if(getlong(soundzipdir,pos)!=pk0102) {stream1.close(); connection.close(); return null;}
					soundzipidx[num++]=(short)pos;
					pos+=pk0102size+getshort(soundzipdir,pos+28)+getshort(soundzipdir,pos+30)+getshort(soundzipdir,pos+32);
				}
				soundzipidx[0]=(short)(num-1);
			}
			stream1.close();
			return connection;
		} catch(IOException e) {return null;}
	}

	// unpacks one zip entry into out, or into the open output file when tofile is set
	int unpack(StreamConnection connection,byte[] dir,int entry,byte[] out,int outpos,boolean tofile)
	{
		// The local header offset (42), compressed size (20) and uncompressed size (24) come from
		// the central header.
		int size=0;
		int offset=getlong(dir,entry+42);
		int packed=getlong(dir,entry+20);
		int unpacked=getlong(dir,entry+24);
		inflater.reset();
		try {
			InputStream stream=connection.openInputStream();
			stream.skip(offset);
			// The 30-byte local header is read into sign's scratch area at fonmax; the data
			// follows its name and extra field, whose lengths at 26 and 28 may differ from the
			// central copy.
			stream.read(sign,fonmax,30);
			stream.skip(getshort(sign,fonmax+26)+getshort(sign,fonmax+28));
			// Equal sizes are taken as a stored entry and copied; otherwise the raw-deflate
			// Inflater made in start() expands the data.
			if(packed!=unpacked) {
				int inflate;
				do {
					// Input is fed in zipbufsize chunks; packed counts down what remains.
					stream.read(zipbuf,0,packed<zipbufsize?packed:zipbufsize);
					inflater.setInput(zipbuf,0,packed<zipbufsize?packed:zipbufsize);
					packed-=zipbufsize;
					try {
						if(tofile) {
							// To a file, out is a staging buffer, filled and written again while
							// inflate fills it completely, before the next input chunk is read.
							do {
								inflate=inflater.inflate(out,outpos,out.length-outpos);
								if(fsiemens) file.write(handle,out,outpos,inflate); else os.write(out,outpos,inflate);
								size+=inflate;
							} while(inflate==out.length-outpos);
						} else {
							inflate=inflater.inflate(out,size+outpos,out.length-size-outpos);
							size+=inflate;
						}
					} catch(DataFormatException e) {
						// Corrupt data shows message 14 at once and returns 0.
						fmessage=14; repaint(); serviceRepaints();
						stream.close(); return 0;
					}
				} while(size<unpacked&&inflate!=0&&packed>0);
				// Output shorter than the recorded size also counts as failure: message 14 and 0.
				if(size<unpacked) {fmessage=14; repaint(); serviceRepaints(); stream.close(); return 0;}
			} else if(tofile) {
				int read;
				do {
					// A stored entry is copied at most a buffer, or the remaining bytes, per read.
					read=stream.read(out,outpos,Math.min(out.length-outpos,unpacked-size));
					if(fsiemens) file.write(handle,out,outpos,read); else os.write(out,outpos,read);
					size+=read;
				} while(read>0&&size<unpacked);
			} else size=stream.read(out,outpos,Math.min(out.length-outpos,unpacked));
			stream.close();
			return size;
		} catch(IOException e) {return 0;}
	}

	/**
	 * Unpacks every entry of a zip into a folder named after it without its last four characters
	 * ('A/B.ZIP' into 'A/B/'), using the sound zip tables, which it overwrites. Folder entries and
	 * names inzipdir rejects are skipped; with fsiemens it stops when an entry plus 10000 bytes
	 * would not fit.
	 */
	void unzip(String name)
	{
		// The player is released before sound is reused as the staging buffer.
		if(player!=null) {player.deallocate(); player.close(); player=null;}
		if((soundcon=loadzipdir(name,false,true))==null) return;
		short entry=0;
		String dir=name.substring(0,name.length()-4)+"/";
		try {
			for(int i=1;i<=soundzipidx[0];i++) {
				entry=soundzipidx[i];
				String entryname=new String(soundzipdir,entry+pk0102size,getshort(soundzipdir,entry+28));
				if(!inzipdir(entryname)||entryname.endsWith("/")) continue;
				if(fsiemens) {
					if(File.spaceAvailable()<getlong(soundzipdir,entry+24)+10000) break;
					handle=file.open(dir+entryname);
					sound=new byte[outfilesize];
					unpack(soundcon,soundzipdir,entry,sound,0,true);
					file.close(handle);
				} else {
					fc=(FileConnection)Connector.open("file:///"+dir+entryname);
					if(!fc.exists()) fc.create();
					os=fc.openOutputStream();
					sound=new byte[outfilesize];
					unpack(soundcon,soundzipdir,entry,sound,0,true);
					os.close();
					fc.close();
				}
			}
		} catch(IOException e) {return;}
		sound=null;
	}

	// true when the entry name stays inside the folder it is unpacked to
	private static boolean inzipdir(String name)
	{
		// Backslashes count as separators, and wrapping in '/' lets a leading or trailing '..'
		// match: 'a/..' becomes '/a/../' and is rejected.
		String s=name.replace('\\','/');
		if(s.startsWith("/")||s.indexOf(':')>=0) return false;
		return ("/"+s+"/").indexOf("/../")<0;
	}

	/**
	 * Writes the settings header and key table to the start of the settings file, then the current
	 * text's record and the sound name. From byte 72 there is one record per opened text: name
	 * length+1, a 0, the 2-byte zip entry number, six 3-byte positions and the upper-case name, 22
	 * bytes plus the name; the sound name follows the last record at offsound.
	 */
	void saveparam()
	{
		if(filename==null) {filenuminzip=0; offile=0;}
		boolean fnew=offile==0&&filename!=null;
		// A text seen for the first time gets a record where the sound name was, and offsound
		// moves past it: a 20-character path adds 21+22 = 43 bytes.
		if(fnew) {
			offile=offsound;
			offsound+=(filenamepath+filename).length()+1+22;
		}
		int soundlen;
		if(soundname==null) {soundlen=0; soundnuminzip=0;}
		else soundlen=(soundnamepath+soundname).length()+1;
		// 38 settings bytes then the 34 key bytes, 72 in all: byte 0 is 72, the validity check;
		// 1..3 offsound; 4..6 offile; 7, 8 and 33 flag bits; 9 sound name length+1; 10..15 the two
		// colours; the rest in the order loadparam reads them.
		byte[] bs={paramlength,(byte)offsound,(byte)(offsound>>8),(byte)(offsound>>16),(byte)offile,
			(byte)(offile>>8),(byte)(offile>>16),
			(byte)((fdelcr?1:0)|(fperenos?2:0)|(fshirina?4:0)|(ftab?8:0)|(fbigfont?16:0)|(frotate?32:0)|(frnd?64:0)|(fmute?128:0)),
			(byte)((fupdn?1:0)|(fautoplay?2:0)|(fhidden?4:0)|(fshowidx?8:0)|(fzxrotate?16:0)|(f123down?32:0)|(fshowmid?64:0)|(fzxsmall?128:0)),(byte)soundlen,
			(byte)foncolor,(byte)(foncolor>>8),(byte)(foncolor>>16),(byte)bkcolor,(byte)(bkcolor>>8),
			(byte)(bkcolor>>16),foncur,codepage,fondeltay,vol,(byte)fps,repeat,light,autoexit,autosave,
			eyeguard,autostop,slideshow1,slideshow2,slideshow3,(byte)soundnuminzip,
			(byte)(soundnuminzip>>8),(byte)mhz,
			(byte)((faltkey?1:0)|(floop?2:0)|(ldir?4:0)|(fenglish?8:0)|(fc65?16:0)|(funzipnall?32:0)|(fsna?64:0)),zstep,txtbufshift,mp3c,gbfps};
		if(!fnofiles) {
			try {
				if(fsiemens) {
					inifile.seek(inihandle,0);
					inifile.write(inihandle,bs,0,bs.length);
					inifile.write(inihandle,key,0,key.length);
				} else {
					OutputStream stream=fcc.openOutputStream();
					stream.write(bs,0,bs.length);
					stream.write(key,0,key.length);
				}
				if(filename!=null) {
					// An existing record has only its six positions rewritten, 4 bytes past its
					// start; a new one is written whole.
					inifile.seek(inihandle,offile+(fnew?0:4));
					int len;
					if(fnew) {
						bs[0]=(byte)((filenamepath+filename).length()+1);
						bs[1]=0;
						bs[2]=(byte)filenuminzip;
						bs[3]=(byte)(filenuminzip>>8);
						len=4;
					} else len=0;
					// Slot 0 takes the current reading position.
					page[pagemax]=textpos;
					for(int i=0;i<zaklmax;i++,len+=3) setint3b(page[pagemax+i],bs,len);
					inifile.write(inihandle,bs,0,len);
					if(fnew) {
						byte[] name=tobytes((filenamepath+filename).toUpperCase());
						inifile.write(inihandle,name,0,name.length);
					}
				}
				// The sound name is written at offsound every time, since a new text record may
				// have just moved it.
				if(soundlen>0) {
					inifile.seek(inihandle,offsound);
					inifile.write(inihandle,tobytes((soundnamepath+soundname).toUpperCase()),0,soundlen);
				}
			} catch(IOException e) {}
		} else {
			try {
				// Without a file system, only the header goes to record 1 of the record store.
				RecordStore store=RecordStore.openRecordStore("ReadPlayZX",true);
				store.setRecord(1,bs,0,bs.length);
				store.closeRecordStore();
			} catch(RecordStoreException e) {}
		}
	}

	int loadparam()
	{
		if(!fsiemens) return 0;
		byte[] bs=null;
		int len=0;
		try {
			if(fnofiles) throw new IOException("");
			if(fsiemens) {
				if(!bstart) {
					len=fonidx[fonidx[fonmax]];
					inihandle=inifile.open(new String(sign,len,strlen(sign,len)));
				} else inifile.seek(inihandle,0);
				bs=new byte[len=inifile.length(inihandle)];
				// A file shorter than 72 bytes or not starting with 72 counts as missing.
				if(len<paramlength||inihandle<0||inifile.read(inihandle,bs,0,len)<len||bs[0]!=paramlength) throw new IOException("");
			} else {
				if(!bstart) {
					len=fonidx[fonidx[fonmax]];
					fcc=(FileConnection)Connector.open("file:///"+new String(sign,len,strlen(sign,len)));
				}
				InputStream stream=fcc.openInputStream();
				bs=new byte[len=stream.available()];
				if(len<paramlength) throw new IOException("");
				stream.read(bs,0,len);
				if(bs[0]!=paramlength) throw new IOException("");
			}
		} catch(IOException e) {
			// A missing or invalid file at startup is replaced by the /Read.idx resource, written
			// out when files are available; later lookups just return 0.
			if(bstart) return 0;
			try {
				InputStream stream=getClass().getResourceAsStream("/Read.idx");
				len=paramlength;
				bs=new byte[paramlength];
				stream.read(bs,0,paramlength);
				stream.close();
				if(!fnofiles) {
					if(fsiemens) inifile.write(inihandle,bs,0,paramlength);
					else {
						len=fonidx[fonidx[fonmax]];
						fcc=(FileConnection)Connector.open("file:///"+new String(sign,len,strlen(sign,len)));
						os=fcc.openOutputStream();
						os.write(bs,0,paramlength);
						os.close();
					}
				} else {
					// Without files, key slots 1, 4, 7 and 10 get fixed mappings.
					bs[39]=3;
					bs[42]=43;
					bs[45]=25;
					bs[48]=38;
				}
			} catch(IOException e1) {}
			// An offsound beyond the bytes read returns 0 without applying any setting.
			if((offsound=getint3b(bs,1))>len) return 0;
		}
		if(!bstart) {
			byte b=bs[7];
			fdelcr=(b&1)!=0;
			fperenos=(b&2)!=0;
			fshirina=(b&4)!=0;
			ftab=(b&8)!=0;
			fbigfont=(b&0x10)!=0;
			frotate=(b&0x20)!=0;
			frnd=(b&0x40)!=0;
			fmute=(b&0x80)!=0;
			b=bs[8];
			fupdn=(b&1)!=0;
			fautoplay=(b&2)!=0;
			fhidden=(b&4)!=0;
			fshowidx=(b&8)!=0;
			fzxrotate=(b&0x10)!=0;
			f123down=(b&0x20)!=0;
			fshowmid=(b&0x40)!=0;
			fzxsmall=(b&0x80)!=0;
			b=bs[33];
			faltkey=(b&1)!=0;
			floop=(b&2)!=0;
			ldir=(b&4)!=0;
			fenglish=(b&8)!=0;
			fc65=(b&0x10)!=0;
			funzipnall=(b&0x20)!=0;
			fsna=(b&0x40)!=0;
			foncolor=getint3b(bs,10);
			bkcolor=getint3b(bs,13);
			foncur=bs[16];
			codepage=bs[17];
			fondeltay=bs[18];
			vol=bs[19];
			fps=bs[20]&0xff;
			repeat=bs[21];
			light=bs[22];
			autoexit=bs[23];
			autosave=bs[24];
			eyeguard=bs[25];
			autostop=bs[26];
			slideshow1=bs[27];
			slideshow2=bs[28];
			slideshow3=bs[29];
			soundnuminzip=getshort(bs,30);
			mhz=bs[32]&0xff;
			// zstep, mp3c and gbfps of 0 become 1, 30 and 2, so a zeroed record still gives usable
			// values.
			zstep=bs[34]==0?(byte)1:bs[34];
			txtbufshift=bs[35];
			// txtbufsize = 1<<(txtbufshift+15), e.g. 32768 for 0.
			txtbufsize=1<<txtbufshift+15;
			mp3c=bs[36];
			if(mp3c==0) mp3c=30;
			gbfps=bs[37];
			if(gbfps==0) gbfps=2;
			CPU.delay=1000/gbfps;
			System.arraycopy(bs,38,key,0,key.length);
			// offsound 0 means no records yet; it then points just past the header.
			if((offsound=getint3b(bs,1))==0) offsound=paramlength;
			offile=getint3b(bs,4);
			if(offile>0) {
				// The record's name follows its 22 header bytes and is split into folder and file
				// name at the last '/'.
				numinzip=getshort(bs,offile+2);
				getlabels(bs,offile+4);
				String s=tostring(bs,offile+22,(bs[offile]&0xff)-1);
				int i=s.lastIndexOf('/')+1;
				filenamepath=s.substring(0,i);
				filename=s.substring(i);
			}
			if(bs[9]!=0) {
				String s=tostring(bs,offsound,(bs[9]&0xff)-1);
				int i=s.lastIndexOf('/')+1;
				soundnamepath=s.substring(0,i);
				soundname=s.substring(i);
			}
		} else {
			// Each record's length, two bytes near the name's end and the zip entry number are
			// compared before the full name.
			byte[] name=tobytes((filenamepath+filename).toUpperCase());
			int length=name.length;
			offile=paramlength;
			while(offile<offsound) {
				int len1;
				if((len1=bs[offile]&0xff)==length&&bs[offile+22-6+length]==name[length-6]
						&&bs[offile+22-7+length]==name[length-7]&&bs[offile+2]==(byte)numinzip
						&&memcmp(bs,offile+23,name,1,length-1)==0&&bs[offile+3]==(byte)(numinzip>>8)) {
					getlabels(bs,offile+4);
					return offile;
				}
				// Records are len1+22 bytes long, len1 counting the name's 0.
				offile+=len1+22;
			}
			// An unknown text starts at 0 with no labels.
			for(int i=0;i<zaklmax;i++) {textpos=0; page[pagemax+i]=0;}
			offile=0;
		}
		return offile;
	}

	void error(String message)
	{
		int foncolor0=foncolor;
		foncolor=0xff0000;
		boolean fzx0=fzx;
		fzx=false;
		byte[] bs=tobytes(message);
		int len;
		if((len=strlen(bs,0)+1)>ErrMessage) len=ErrMessage;
		fmessage=ErrMessage;
		System.arraycopy(bs,0,sign,fonidx[fonidx[fonmax]+ErrMessage],len);
		repaint(); serviceRepaints();
		fzx=fzx0;
		foncolor=foncolor0;
		fyesno=-1;
		try { Thread.sleep(3000); } catch(InterruptedException e) {}
	}

	/**
	 * Classifies the device from microedition.platform: '650', '700', '750' or '850' anywhere
	 * leaves every device flag false. Otherwise fs75 is set for 'S75' or 'SL75', and failing that
	 * fx65 and fx75 come from other substrings, fsiemens meaning either. The && chain tests fs75
	 * only when none of the four numbers matched.
	 */
	void getmobile()
	{
		String s=System.getProperty("microedition.platform").toUpperCase();
		if(s.indexOf("650")<0&&s.indexOf("700")<0&&s.indexOf("750")<0&&s.indexOf("850")<0
				&&!(fs75=s.indexOf("S75")>=0||s.indexOf("SL75")>=0)) {
			fx65=s.indexOf("65")>=0||s.indexOf("70")>=0||s.startsWith("CF62")||s.endsWith("6V")||s.endsWith("6T");
			fx75=s.indexOf("75")>=0||s.indexOf("80")>=0||s.indexOf("85")>=0;
			fsiemens=fx65||fx75;
		}
		// Devices with neither flag use 'C:/' and FileConnection, counted as present only if its
		// version property names 1.0 or 2.0; the others start at '0:/'.
		if(!fsiemens&&!fs75) {
			path="C:/";
			soundpath="C:/";
			String property=System.getProperty("microedition.io.file.FileConnection.version");
			fnofiles=property==null||property.indexOf("1.0")<0&&property.indexOf("2.0")<0;
		} else {
			path="0:/";
			soundpath="0:/";
		}
	}

	/**
	 * Returns record 1 of the 'ReadPlayZX' store, which saveparam writes without a file system, or
	 * null if it cannot be read.
	 */
	byte[] loadRMS()
	{
		try {
			RecordStore store=RecordStore.openRecordStore("ReadPlayZX",false);
			byte[] record=store.getRecord(1);
			store.closeRecordStore();
			return record;
		} catch(RecordStoreException e) {return null;}
	}

	/**
	 * Decodes the first chunk of an MP3 into a WAV file in the same folder, 'SONG.MP3' becoming
	 * 'SONG_MP3.WAV'. With more than 10 bytes left, message 24 (yesno case 13) asks whether to
	 * convert the rest; otherwise, or on any failure, wavexit closes up at once.
	 */
	void mp3towav(String path,String name)
	{
		fmessage=2;
		repaint();
		handle=0;
		wavsize=0;
		os=null;
		if(fmp3) {fmp3=false; mp3.exit();}
		try {
			sound=new byte[mp3c*8000];
			mp3=new MP3(this);
			wavsize=mp3.decode(path,name,sound);
			// With fsiemens the chunk needs its size plus 10000 bytes of free space.
			if(wavsize>0&&(!fsiemens||File.spaceAvailable()>wavsize+10000)) {
				if(fsiemens) {
					handle=file.open(path+name.replace('.','_')+".WAV");
					file.write(handle,sound,0,wavsize);
				} else {
					fc=(FileConnection)Connector.open("file:///"+path+name.replace('.','_')+".WAV");
					if(!fc.exists()) fc.create();
					os=fc.openOutputStream();
					os.write(sound,0,wavsize);
				}
				if(mp3.is.available()>10) {fmessage=24; fyesno=13;}
				else wavexit(0);
			} else wavexit(0);
		} catch(IOException e) {wavexit(0);}
	}

	/**
	 * Finishes a conversion: with a size, makeheader rebuilds the RIFF header in sound for size-1
	 * bytes, which then overwrites the start of the file, by seeking with fsiemens or by reopening
	 * the output stream, which writes from the beginning, elsewhere. Size 0 only closes. The list
	 * is dropped so the new file shows.
	 */
	void wavexit(int size)
	{
		try {
			if(fsiemens) {
				if(handle>0) {
					if(size>0) {
						mp3.makeheader(size-1);
						file.seek(handle,0);
						file.write(handle,sound,0,MP3.riffHeader.length);
					}
					file.close(handle);
				}
			} else if(os!=null) {
				if(size>0) {
					mp3.makeheader(size-1);
					os.close();
					os=fc.openOutputStream();
					os.write(sound,0,MP3.riffHeader.length);
				}
				os.close();
				fc.close();
			}
		} catch(IOException e) {}
		if(menunum==0) filelist=null; else soundlist=null;
		sound=null;
		mp3.exit();
		mp3=null;
		fpaint=true;
		repaint(); serviceRepaints();
	}

	/**
	 * Draws a bar filled percent rows down, clamped to 0..100, in a 98-row box on the unrotated
	 * buffer, then repaints with message 2 shown over it.
	 */
	void progressbar(int percent)
	{
		if(percent<0) percent=0;
		if(percent>100) percent=100;
		if(frotate) {if(fc65) rotateback(); else rotate();}
		int y0=(height-98)>>1;
		int x0=((width-fonsizey)>>1)+20;
		window(y0,x0,98,fonsizey);
		int pos=(y0+1)*width-x0-fonsizey;
		for(int i=0;i<percent;i++,pos+=width)
			for(int j=0;j<fonsizey;j++) screen[pos+j]=foncolor;
		if(frotate) rotate();
		fmessage=2;
		repaint(); serviceRepaints();
	}

	/**
	 * Returns null, which paint stores as the index and showlist treats as an empty list.
	 */
	short[] getidxjsr(boolean ftext)
	{
		return null;
	}

	/**
	 * Runs on zxtimer every 1000/fps ms and only requests a repaint while fzx is set; paint draws
	 * the emulator frame.
	 */
	private static class TimerRepaint extends TimerTask {
		private final ReadPlay play;

		private TimerRepaint(ReadPlay play) {
			this.play=play;
		}

		public void run() {
			if(play.fzx) play.repaint();
		}
	}

	/**
	 * Runs every 500 ms on stimer: counts timeslide down, turns the page at 0 and reloads the
	 * delay from slideshow.
	 */
	private static class TimerSlide extends TimerTask {
		private final ReadPlay play;

		private TimerSlide(ReadPlay play) {
			this.play=play;
		}

		public void run() {
			if(play.fslideshow) {
				if(play.timeslide>0) play.timeslide--;
				else {
					Display.getDisplay(play.main).callSerially(new Runnable() {public void run() {play.PgDn(true,true);}}); // with the keys, on the event thread
					play.timeslide=play.slideshow;
				}
			}
		}
	}

	/**
	 * Runs once a minute: refreshes the statistics clock, saves every autosave minutes, stops
	 * playback after autostop idle minutes, exits after autoexit idle minutes and turns the light
	 * off after light idle minutes.
	 */
	private static class TimerMinute extends TimerTask {
		private final ReadPlay play;

		private TimerMinute(ReadPlay play) {
			this.play=play;
		}

		public void run() {
			if(play.fstat) {play.repaint(); play.serviceRepaints();}
			if(play.autosave>0&&++play.timesave>=play.autosave) {
				play.timesave=0;
				play.saveparam();
			}
			if(play.autostop>0&&play.fplay&&++play.timestop>=play.autostop) {
				play.timestop=0;
				if(play.player!=null) {
					try { play.player.stop(); } catch(MediaException e) {}
					play.fplay=false;
				}
			}
			if(play.autoexit>0&&++play.timeexit>=play.autoexit) play.exit();
			// timelight stops at light, so the light goes off once; keys() switches it on again
			// when the count has reached light.
			if(play.light>0&&play.timelight<play.light&&++play.timelight==play.light&&play.fsiemens) Light.setLightOff();
			if(play.eyeguard>0) {
				// With eyeguard set, the phone vibrates 800 ms on the hour and 500 ms every
				// eyeguard minutes; tmp is shared scratch.
				if((play.tmp=Calendar.getInstance().get(Calendar.MINUTE))==0) Vibrator.triggerVibrator(800);
				else if(play.tmp%play.eyeguard==0) Vibrator.triggerVibrator(500);
			}
		}
	}
}
