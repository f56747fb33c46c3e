/*
 * Drives a Game Boy emulator two ways. The a-tests go end to end through one shared phone session:
 * they open ROM files from the file menu, press keys and read the painted screen, and they run in
 * name order because each relies on what the one before left running or open. The b-tests call
 * boot to rebuild the emulator's static memories, then poke the CPU, memory controller, timer and
 * picture chip directly. Every cartridge is built in memory by rom, with a small program placed at
 * 0x150.
 */
import java.io.*;
import java.util.Arrays;
import java.util.zip.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

// The Game Boy through the phone as a user plays it, then the chips alone.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameBoyTest {
	/**
	 * Program that rom writes at 0x150 of the cartridges the a-tests open; the checks read its
	 * effects through mainRam[0], mainRam[1] and highMem[0..1].
	 */
	static String DEMO="F331FEFF21108006103EFF220520FC3E01EA21982100FE3E5022223E0122AF223E86E0683E1FE069AFE0693E86E06A3EE0E06B3E03E06B3E93E0403E01E0FFFB762101C0343E20E000F0002FE60F472101FECB40280134CB482801352BCB50280135CB582801343E10E000F0002FE60F2100C0B67718C9";
	/**
	 * Short names for the phone key codes used below; W is white with the alpha byte masked off.
	 */
	static final int M=ReadPlay.K_SOFT_RIGHT,F=ReadPlay.K_FIRE,D=ReadPlay.K_DOWN,U=ReadPlay.K_UP,L=ReadPlay.K_LEFT,R=ReadPlay.K_RIGHT,W=0xffffff;
	CPU c;

	/**
	 * Builds an image of banks*16 KiB in which each bank from 1 up starts with its own number, so
	 * a read of 0x4000 shows which bank is mapped in.
	 */
	static byte[] rom(int type,int banks,boolean cgb,String code) {
		byte[] r=new byte[banks<<14];
		for(int i=1;i<banks;i++) r[i<<14]=(byte)i;
		// Puts one byte at each interrupt vector 0x40, 0x48, ..., 0x60; b5 expects that byte to
		// send pc back after one step.
		for(int i=0x40;i<0x68;i+=8) r[i]=(byte)0xd9;
		// The bytes at 0x101..0x103 lead execution to 0x150, where the code goes.
		r[0x101]=(byte)0xc3; r[0x102]=0x50; r[0x103]=1;
		// Header bytes: 0x143 marks a colour cartridge with 0x80, 0x147 is the cartridge type and
		// 0x149 the RAM size.
		r[0x143]=(byte)(cgb?0x80:0); r[0x147]=(byte)type; r[0x149]=3;
		// Reads two hex digits per byte, so "3E3A" puts 0x3e at 0x150 and 0x3a at 0x151; an
		// odd-length string makes substring throw.
		for(int i=0;i<code.length();i+=2) r[0x150+i/2]=(byte)Integer.parseInt(code.substring(i,i+2),16);
		return r;
	}
	/**
	 * Replaces every static memory first, so nothing written by an earlier test or by the running
	 * phone game reaches the new CPU. resetRom runs only after rom and cartType are set.
	 */
	void boot(byte[] r) {
		ChipGrafico.videoRam=new byte[0x4000]; ChipGrafico.backBuffer=new int[25600];
		CPU.mainRam=new byte[0x8000]; CPU.ram=new byte[0x2000];
		CPU.rom=r; CPU.cartType=r[0x147]; CPU.saveram=null; CPU.resetRom();
		c=new CPU(new ChipGrafico(null),null); c.reset();
	}
	// A<<8|F after the code
	int ex(String code) {boot(rom(0,2,false,code)); while(c.pc<0x150+code.length()/2) c.tick(c.step()); return c.regs[7]<<8|c.f;}
	// pixel x,y of the turned picture
	static int px(int x,int y) {return ChipGrafico.backBuffer[x*132+131-y*132/144];}

	/**
	 * Shared reader from Phone.start; every a-test works on it.
	 */
	static ReadPlay p;
	/**
	 * Plain DEMO image, kept so a6 can compare it with what the zip entry unpacks to.
	 */
	static byte[] gb;
	static void keys(int... k) {for(int i=0;i<k.length;i++) Phone.key(k[i]);}
	/**
	 * Phone.to walks the file list cursor down to name; fire opens the file, and the 300 ms sleep
	 * lets the game run a few frames.
	 */
	static void open(String name) {
		Phone.to(name);
		keys(F); z(300);
	}
	/**
	 * An interrupt is swallowed, so the sleep may end early.
	 */
	static void z(int ms) {try {Thread.sleep(ms);} catch(InterruptedException e) {}}
	/**
	 * Counts the advance of the frame counter in mainRam[1] over 200 ms; the "&255" covers
	 * wrap-around, e.g. n=-6 (0xfa) and then 4 gives 10.
	 */
	static int frames() {int n=CPU.mainRam[1]; z(200); return CPU.mainRam[1]-n&255;}
	/**
	 * The phone shows the picture turned: game x picks the phone row and game y, scaled from 144
	 * to 132, counts back from column 131. For example y=67 gives 131-61=70.
	 */
	static int screen(int x,int y) {return Phone.screen()[x*132+131-y*132/144]&0xffffff;}

	/**
	 * Writes DEMO.GB, a colour-flagged DEMO.GBC with the same code, and GAMES.ZIP holding
	 * ZIPPED.GB, before the phone starts, so its file list shows them.
	 */
	@BeforeClass public static void start() throws Exception {
		Phone.clean(Phone.home); Phone.storage.mkdirs();
		gb=rom(0,2,false,DEMO);
		new FileOutputStream(new File(Phone.storage,"DEMO.GB")).write(gb);
		new FileOutputStream(new File(Phone.storage,"DEMO.GBC")).write(rom(0,2,true,DEMO));
		ZipOutputStream z=new ZipOutputStream(new FileOutputStream(new File(Phone.storage,"GAMES.ZIP")));
		z.putNextEntry(new ZipEntry("ZIPPED.GB")); z.write(gb); z.close();
		p=Phone.start();
	}
	/**
	 * M then F opens the file menu; the game is expected to paint white at (2,2) and black at
	 * (75,67).
	 */
	@Test public void a1OpenGbFileRunsIt() {
		keys(M,F); open("DEMO.GB");
		assertTrue(p.fgb); assertFalse(CPU.cgb); assertTrue(frames()>5);
		assertEquals(W,screen(2,2)); assertEquals(0,screen(75,67));
	}
	/**
	 * Runs the same four checks with the arrow keys and then with the digit keys 6, 2, 4 and 8.
	 */
	@Test public void a2KeysReachTheGame() {
		for(int[] k: new int[][] {{R,U,L,D},{'6','2','4','8'}}) {
			int y=CPU.highMem[0],x=CPU.highMem[1];	// turned with the picture: phone right is up, up is left
			keys(k[0]); z(100); assertTrue(CPU.highMem[0]<y);
			keys(k[1]); z(100); assertTrue(CPU.highMem[1]<x);
			keys(k[2]); z(100); assertTrue(CPU.highMem[0]>=y);
			keys(k[3]); z(100); assertTrue(CPU.highMem[1]>=x);
		}
		// Expects mainRam[0] to read 15 after the four remaining keys are pressed.
		keys('5','0','*','#'); z(100); assertEquals(15,CPU.mainRam[0]);
	}
	/**
	 * Leaving the game shows menu 11 and stops emulation, so the frame counter stands still.
	 */
	@Test public void a3MenuFpsAndResume() {
		keys(M); assertFalse(p.fgb); assertEquals(11,p.menunum); assertEquals(0,frames());
		int fps=p.gbfps;
		// The fps setting steps 1..5 and wraps, so 5 gives 1 and 3 gives 4; CPU.delay becomes
		// 1000/fps ms, e.g. 4 gives 250.
		keys(D,D,D,F);
		assertEquals(fps%5+1,p.gbfps); assertEquals(1000/p.gbfps,CPU.delay);
		keys(D,F); assertTrue(p.fgb); assertTrue(frames()>5);
	}
	@Test public void a4ReaderMenuBackToBook() {
		// Two ups from the game menu reach menu 3; exit returns to the book, with neither the menu
		// nor the game shown.
		keys(M,U,U,F); assertEquals(3,p.menunum);
		keys(ReadPlay.K_EXIT); assertFalse(p.fmenu||p.fgb);
		int ink=0; for(int c: Phone.screen()) if((c&0xffffff)==p.foncolor) ink++;
		assertTrue(ink>100);
	}
	/**
	 * The colour flag makes the same code paint colours, checked at three pixels.
	 */
	@Test public void a5OpenGbcInColour() {
		keys(M,F); open("DEMO.GBC");
		assertTrue(p.fgb&&CPU.cgb); z(100);
		assertEquals(0xf8f8f8,screen(2,2)); assertEquals(0xf80000,screen(9,10)); assertEquals(0xf800,screen(75,67));
	}
	/**
	 * A zip opens as a list of its entries (menunum -1); down and fire run the one entry.
	 */
	@Test public void a6OpenGbInZip() {
		keys(M,F); open("GAMES.ZIP");
		assertEquals(-1,p.menunum); keys(D,F); z(300);
		// Captured before M stops the game, so the checks see it while it is running and with the
		// ROM fully unpacked.
		boolean run=p.fgb,same=Arrays.equals(gb,CPU.rom); int n=frames(),c=screen(9,10);
		keys(M); assertTrue(run); assertFalse(p.fgb);
		assertTrue(same);
		assertTrue(n>5); assertEquals(0,c);
	}
	/**
	 * Each value is A<<8|F, with F's top nibble holding Z=0x80, N=0x40, H=0x20, C=0x10; e.g.
	 * 0x00b0 means A is 0 with Z, H and C set.
	 */
	@Test public void b1AddAdcSubSbcFlags() {
		assertEquals(0x00b0,ex("3E3AC6C6"));
		assertEquals(0xf120,ex("373EE1CE0F"));
		assertEquals(0x2f60,ex("3E3ED60F"));
		assertEquals(0x3ec0,ex("3E3EFE3E"));
		assertEquals(0xeb70,ex("373E3BDE4F"));
		assertEquals(0x1040,ex("373E3BDE2A"));
	}
	@Test public void b2DaaAfterAddAndSub() {
		assertEquals(0x8300,ex("3E45C63827"));
		assertEquals(0x4540,ex("3E83D63827"));
		assertEquals(0x0090,ex("3E99C60127"));
	}
	@Test public void b3RotatesAndShifts() {
		assertEquals(0x0b10,ex("3E8507"));
		assertEquals(0x4010,ex("3E81A71F"));
		assertEquals(0x0090,ex("3E80A7CB17"));
		assertEquals(0xc500,ex("3E8ACB2F"));
		assertEquals(0x0f00,ex("3EF0CB37"));
		assertEquals(0x80b0,ex("3E80CB77"));
	}
	/**
	 * Cartridge types 1, 5, 0x13 and 0x19 select four memory controllers; each bank's first byte
	 * tells which bank 0x4000 maps.
	 */
	@Test public void b4MbcBankSwitching() {
		boot(rom(1,8,false,""));
		// For type 1, writing bank 0 still maps bank 1.
		c.wr(0x2000,0); assertEquals(1,c.rd(0x4000));
		c.wr(0x2000,5); assertEquals(5,c.rd(0x4000));
		// Writes 0x0a to enable RAM, sets mode 1, then writes to RAM bank 2; bank 0 reads 0 and
		// bank 2 reads the byte back, so the banks are separate.
		c.wr(0,0x0a); c.wr(0x6000,1); c.wr(0x4000,2); c.wr(0xa000,0x77); c.wr(0x4000,0);
		assertEquals(0,c.rd(0xa000)); c.wr(0x4000,2); assertEquals(0x77,c.rd(0xa000));
		// Reads 0xff once RAM is turned off.
		c.wr(0,0); assertEquals(0xff,c.rd(0xa000));
		boot(rom(5,8,false,""));
		c.wr(0x2100,3); assertEquals(3,c.rd(0x4000));
		// Type 5 RAM keeps only the low four bits and reads the top four as ones: 0x5a comes back
		// as 0xfa.
		c.wr(0x0000,0x0a); c.wr(0xa000,0x5a); assertEquals(0xfa,c.rd(0xa000));
		boot(rom(0x13,8,false,""));
		// Type 0x13 keeps seven bits of the bank number: 0x87 gives 7.
		c.wr(0x2000,0x87); assertEquals(7,c.rd(0x4000));
		c.wr(0,0x0a); c.wr(0x4000,1); c.wr(0xa000,9); c.wr(0x4000,0); assertEquals(0,c.rd(0xa000));
		// Bank 9 is past the RAM banks; the byte written there reads back after 0 and then 1 are
		// written to 0x6000.
		c.wr(0x4000,9); c.wr(0xa000,5); c.wr(0x6000,0); c.wr(0x6000,1); assertEquals(5,c.rd(0xa000));
		boot(rom(0x19,8,false,""));
		// Type 0x19 can map bank 0; 0x3000 supplies a ninth bank bit, so romBank becomes 0x106
		// while the read shows 6.
		c.wr(0x2000,0); assertEquals(0,c.rd(0x4000));
		c.wr(0x2000,6); c.wr(0x3000,1); assertEquals(6,c.rd(0x4000));
		assertEquals(0x106,CPU.romBank);
	}
	@Test public void b5TimerAndInterruptOrder() {
		boot(rom(0,2,false,""));
		// Reload value 0x10, counter 0xfe, control 5 (on, one count every 16 cycles): 16 cycles
		// give 0xff, and 16 more overflow, reload 0x10 and set bit 2 of 0xff0f.
		c.wr(0xff06,0x10); c.wr(0xff05,0xfe); c.wr(0xff07,5);
		c.tick(16); assertEquals(0xff,c.rd(0xff05)); c.tick(16);
		assertEquals(0x10,c.rd(0xff05)); assertEquals(4,c.rd(0xff0f)&4);
		// Requests 0x15 with every interrupt enabled: bits 0, 2 and 4 are served lowest first at
		// 0x40, 0x50 and 0x60, each returning to 0x100 in between.
		c.wr(0xffff,0x1f); c.wr(0xff0f,0x15); c.ime=true;
		c.step(); assertEquals(0x40,c.pc); c.step(); assertEquals(0x100,c.pc);
		c.step(); assertEquals(0x50,c.pc); c.step(); c.step(); assertEquals(0x60,c.pc);
		// While halted with interrupts off, a step costs 4 cycles; a request still ends the halt.
		c.halt=true; c.ime=false; assertEquals(4,c.step()); c.wr(0xff0f,4); c.step(); assertFalse(c.halt);
	}
	@Test public void b6ColourBanksDmaAndSpeed() {
		boot(rom(0,2,true,"1000"));
		// Bank 1 of video RAM lies at videoRam[0x2000] and is hidden again once bank 0 is
		// selected.
		c.wr(0xff4f,1); c.wr(0x8000,7); c.wr(0xff4f,0); assertEquals(0,c.rd(0x8000)); assertEquals(7,ChipGrafico.videoRam[0x2000]);
		// Work RAM bank 2 appears at 0xd000 separately from bank 0.
		c.wr(0xff70,2); c.wr(0xd000,9); c.wr(0xff70,0); assertEquals(0,c.rd(0xd000)); c.wr(0xff70,2); assertEquals(9,c.rd(0xd000));
		// Copies 16 bytes from 0xc010 to 0x8800 at once, after which the length register reads
		// 0xff.
		c.wr(0xc010,0x5a); c.wr(0xff51,0xc0); c.wr(0xff52,0x10); c.wr(0xff53,8); c.wr(0xff54,0); c.wr(0xff55,0);
		assertEquals(0x5a,c.rd(0x8800)); assertEquals(0xff,c.rd(0xff55));
		// 0x81 asks for two 16-byte blocks a line at a time: it reads 1 with one left to go, and 0
		// once hdma(1) has moved it.
		c.wr(0xff55,0x81); assertEquals(1,c.rd(0xff55)); c.hdma(1); assertEquals(0,c.rd(0xff55));
		// With the switch armed through 0xff4d, the step at 0x150 changes the speed and bit 7
		// reports double speed.
		c.wr(0xff4d,1); c.pc=0x150; c.step(); assertEquals(0x80,c.rd(0xff4d)); assertEquals(1,c.doubleSpeed);
	}
	@Test public void b7KnownTileMapPicture() {	// black tile at (1,1) of the scrolled map, (0,0) of the window
		boot(rom(0,2,false,"")); byte[] v=ChipGrafico.videoRam,h=CPU.highMem;
		// Tile 1 (bytes 16..31) is all ones, i.e. fully black.
		for(int i=16;i<32;i++) v[i]=-1;
		// Map entry (1,1) and window entry (0,0) use tile 1; control 0xf1 turns on the LCD,
		// background and window (map at 0x9c00, tiles at 0x8000). Scroll is x 4, y 2, and the
		// window sits at y 100 with x 7-7=0.
		v[0x1821]=v[0x1c00]=1; h[0x140]=(byte)0xf1; h[0x143]=4; h[0x142]=2; h[0x14a]=100; h[0x14b]=7;
		for(int y=0;y<144;y++) c.chip.line(y);
		// Map tile (1,1) covers 8..15, so after the scroll it covers x 4..11 and y 6..13; the
		// window tile covers x 0..7 and y 100..107.
		assertEquals(0,px(4,6)); assertEquals(0,px(11,13)); assertEquals(W,px(3,6)); assertEquals(W,px(12,13));
		assertEquals(0,px(0,100)); assertEquals(0,px(7,107)); assertEquals(W,px(8,100)); assertEquals(W,px(0,99));
	}
}
