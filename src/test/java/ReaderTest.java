/*
 * Runs the reader as a user would, in name order, through one shared session: the help at first
 * start, opening a book through folders, turning pages, the view, go-to, find, bookmark, info,
 * lock, slideshow, delete, backlight and language menus, and finally a restart. The restart checks
 * that the book, position and settings come back. Setup writes a 400-line book and an empty folder
 * before the phone starts.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The reader as a user runs it, from the program's own start, in this order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest {
	static ReadPlay p;
	static String book;

	static void keys(int... codes) {for(int i=0;i<codes.length;i++) Phone.key(codes[i]);}

	/**
	 * fonidx at fonmax+group holds where a menu's lines start; the entry found there is the offset
	 * of the line's text in sign.
	 */
	static String line(int group, int line) {
		int pos=p.fonidx[p.fonidx[ReadPlay.fonmax+group]+line];
		return ReadPlay.tostring(p.sign,pos,p.strlen(p.sign,pos));
	}

	@BeforeClass public static void start() throws Exception {
		Phone.clean(Phone.home);
		StringBuffer s=new StringBuffer();
		// 400 lines of about 60 characters make a book of some 24 KB, long enough for many pages.
		for(int i=0;i<400;i++) s.append("Line "+i+" of the book, with some words to fill its pages.\r\n");
		Phone.put("BOOKS/BOOK.TXT",(book=s.toString()).getBytes());
		new File(Phone.storage,"BOOKS/EMPTY").mkdirs();
		p=Phone.start();
	}

	/**
	 * Before any file is opened, the help text is loaded whole and painted in the text colour.
	 */
	@Test public void a1StartShowsTheHelp() throws Exception {
		InputStream help=getClass().getResourceAsStream("/Help.txt");
		assertEquals(help.available(),p.textend);
		assertNull(p.filename);
		int ink=0;
		for(int c: Phone.screen()) if((c&0xffffff)==p.foncolor) ink++;
		assertTrue(ink>500);
	}

	@Test public void a2OpenBookThroughFoldersAndTurnPages() {
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_FIRE);
		assertEquals(0,p.menunum);
		// The list is painted before each key, as the phone does, because painting builds the list
		// that the keys move through.
		Phone.screen();
		keys(ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		assertEquals("0:/BOOKS/",p.path);
		Phone.screen();
		// Fire on the first line goes up a level, from BOOKS back to the root.
		keys(ReadPlay.K_FIRE);
		assertEquals("0:/",p.path);
		Phone.screen();
		keys(ReadPlay.K_FIRE);
		Phone.screen();
		keys(ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		assertEquals("BOOK.TXT",p.filename);
		assertFalse(p.fmenu);
		assertEquals(0,p.textpos);
		// A page turn ends after whitespace; turning forward and then back returns to the same
		// offset.
		keys('8');
		int next=p.textpos;
		assertTrue(next>0&&book.charAt(next-1)<=' ');
		keys('8','2');
		assertEquals(next,p.textpos);
		int[] before=Phone.screen();
		// Exit turns the screen: the first pixel of the upright view becomes the last pixel of the
		// turned one.
		keys(ReadPlay.K_EXIT);
		assertTrue(p.frotate);
		int[] after=Phone.screen();
		assertEquals(before[0],after[after.length-1]);
		assertNotEquals(before[5*p.width+20],after[5*p.width+20]);
		keys(ReadPlay.K_EXIT);
	}

	@Test public void a3ViewMenuShowsItsValues() {
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		assertEquals(4,p.menunum);
		Phone.screen();
		// View menu lines show their current values: a number, a colour in hex and a yes/no for
		// fdelcr.
		assertTrue(line(4,1).trim().endsWith(" 0"));
		assertTrue(line(4,2).endsWith("ffffff"));
		assertTrue(line(4,6).endsWith(p.fdelcr?" ДА":"НЕТ"));
		keys(ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		Phone.screen();
		// After the toggle, the line must still agree with fdelcr, whichever way it went.
		assertTrue(line(4,6).endsWith(p.fdelcr?" ДА":"НЕТ"));
		keys(ReadPlay.K_FIRE,'1','1');
		assertFalse(p.fmenu);
	}

	@Test public void a4GoToPageFindBookmarkInfo() {
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_DOWN,ReadPlay.K_FIRE,ReadPlay.K_FIRE,'1','2',ReadPlay.K_FIRE);
		// Page 12 maps to offset 12<<7, so one page number stands for 128 bytes.
		assertEquals(12<<7,p.textpos);
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_DOWN,ReadPlay.K_FIRE,ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		// Fills the Find box and presses its OK command directly, as the phone would.
		p.main.box.setString("Line 300 ");
		p.main.commandAction(p.main.ok,p.main.box);
		keys(ReadPlay.K_CALL);	// green, with no player: waits for Find on the event thread
		assertEquals(book.indexOf("Line 300 "),p.textpos);
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_DOWN,ReadPlay.K_FIRE,ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		int mark=p.textpos;
		keys('8','8');
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		Phone.screen();
		// The bookmark list marks the saved bookmark with a trailing "*"; two downs and soft left
		// jump back to it.
		assertTrue(line(5,3).endsWith("*"));
		keys(ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_SOFT_LEFT);
		assertEquals(mark,p.textpos);
		keys(ReadPlay.K_FIRE);
		Phone.screen();
		// Info shows position and length in 128-byte units and the percent, e.g. mark 18000 of
		// 24000 gives 75.
		assertTrue(line(2,3).trim().endsWith((mark>>7)+"/"+(p.textend>>7)));
		assertTrue(line(2,4).contains(" "+mark*100/p.textend+"."));
		keys('#','8');
		assertTrue(p.flock&&p.fstat);
		keys('#',ReadPlay.K_FIRE);
		assertFalse(p.flock||p.fstat);
		keys(ReadPlay.K_FIRE,'6');
		assertTrue(p.fslideshow);
		// Runs the slideshow timer slideshow1+1 times, enough for it to turn a page.
		for(int i=0;i<=p.slideshow1;i++) p.timerslide.run();
		keys(ReadPlay.K_FIRE,ReadPlay.K_FIRE);
		assertTrue(p.textpos>mark);
		assertFalse(p.fslideshow||p.fstat);
	}

	@Test public void a4bDeleteAfterConfirmation() throws Exception {
		Phone.put("GONE.TXT",new byte[] {65});
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_FIRE,ReadPlay.K_FIRE);
		Phone.to("GONE.TXT");
		keys('#');
		Phone.screen(); int[] question=Phone.screen();
		// Key 1 at the question changes the screen but keeps the file; # and soft left delete it.
		keys('1');
		assertFalse(java.util.Arrays.equals(question,Phone.screen()));
		assertTrue(new File(Phone.storage,"GONE.TXT").exists());
		keys('#',ReadPlay.K_SOFT_LEFT);
		assertFalse(new File(Phone.storage,"GONE.TXT").exists());
		keys('1','1');
		assertFalse(p.fmenu);
	}

	@Test public void a5BacklightTimer() {
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		keys(ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_DOWN,ReadPlay.K_FIRE,'1','1');
		assertEquals(1,p.light);
		// One tick of the minute timer with light set to 1 turns the backlight off; any key turns
		// it on again.
		p.timerminute.run();
		assertFalse(com.siemens.mp.game.Light.on);
		keys('8');
		assertTrue(com.siemens.mp.game.Light.on);
	}

	@Test public void a6EnglishMenus() {
		keys(ReadPlay.K_SOFT_RIGHT);
		for(int i=0;i<6;i++) keys(ReadPlay.K_DOWN);
		keys(ReadPlay.K_FIRE);
		for(int i=0;i<9;i++) keys(ReadPlay.K_DOWN);
		keys(ReadPlay.K_FIRE);
		assertTrue(p.fenglish);
		assertEquals("Open file",line(3,1));
		keys('1','1');
	}

	@Test public void a7QuitSavesAndNextStartReopensTheBook() throws Exception {
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_UP,ReadPlay.K_FIRE);
		int pos=p.textpos;
		// Clearing Phone.play makes start launch a fresh MIDlet, which has to restore what the
		// quit saved.
		Phone.play=null;
		p=Phone.start();
		assertEquals("BOOK.TXT",p.filename);
		assertEquals(pos,p.textpos);
		assertTrue(p.fenglish);
		assertEquals(1,p.light);
		Phone.put("BOOKS/E.TXT",new byte[0]);
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_FIRE);
		Phone.to("E.TXT");
		// An empty text leaves no file open and shows the help, which still pages with 8.
		keys(ReadPlay.K_FIRE,'8');	// an empty text: the help, and keys go on
		assertTrue(p.filename==null&&p.textpos>0);
	}
}
