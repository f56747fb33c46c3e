/*
 * Checks the ZX Spectrum emulator. First it goes through the phone menus: opening .sna, .z80 and
 * zipped snapshots, key mapping and redefining, the view modes, saving to a slot and resuming, and
 * the 128K reset. Then it drives a directly built Z80 for flags, block instructions and prefixes,
 * interrupts, the keyboard port, 128K paging and snapshot save/load. The menu tests share p and
 * set its view and scroll fields directly; cpu gives each direct test its own Z80.
 */
import static org.junit.Assert.*;
import java.io.*;
import java.util.Arrays;
import java.util.zip.*;
import org.junit.*;

public class Z80Test {
	static ReadPlay p;
	Z80 z;
	@BeforeClass public static void up() throws Exception {p=Phone.start();}
	// t: 0 .sna, 1 .z80 v1 compressed, 2 .z80 v1; LD A,3Ah; LD (5800h),A; LD HL,4000h; LD (HL),FFh; loop: XOR A; IN A,(FEh); LD (9000h),A; JR loop
	static byte[] snap(int t) {
		// r is the 48K of RAM from 0x4000, so index 16384 is address 0x8000, where the program
		// goes.
		byte[] r=new byte[49152],c={62,58,50,0,88,33,0,64,54,-1,-81,-37,-2,50,0,-112,24,-8},h=new byte[t==0?27:30];
		System.arraycopy(c,0,r,16384,c.length);
		// The .sna has SP 0x7ffe with 0x80 at 0x7fff, so popping gives PC 0x8000. The .z80 has PC
		// 0x8000 in bytes 6..7, SP high byte 0xff, and bit 5 of byte 12 (the compressed flag) set
		// only for t=1.
		if(t==0) {h[23]=-2; h[24]=127; r[16383]=-128;} else {h[7]=-128; h[9]=-1; h[12]=(byte)(t*32&32);}
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		b.write(h,0,h.length);
		// Only for t=1 are runs of 5..255 equal bytes written as ED ED n b; everything else goes
		// out byte by byte.
		for(int i=0,n;i<49152;i+=n>4?n:1) {
			for(n=1;t==1&&i+n<49152&&n<255&&r[i+n]==r[i];) n++;
			if(n>4) b.write(new byte[] {-19,-19,(byte)n},0,3);
			b.write(r[i]);
		}
		// End marker of a compressed version 1 block.
		if(t==1) b.write(new byte[] {0,-19,-19,0},0,4);
		return b.toByteArray();
	}
	static void w(int ms) throws Exception {Thread.sleep(ms);}
	// ZX menu line n (the ZX settings' line n-10)
	static void zx(int n) {if(p.fzx||!p.fmenu) Phone.key(ReadPlay.K_SOFT_RIGHT); p.menunum=n>10?10:9; p.menupos=n%10; Phone.key(ReadPlay.K_FIRE);}
	/**
	 * Writes the file, opens the file menu and leaves a zip list if one is showing. It clears
	 * filelist and paints until the list is rebuilt, then picks name at position index+1 and waits
	 * 300 ms for the program to run.
	 */
	static void open(String name,byte[] f) throws Exception {
		OutputStream os=new FileOutputStream(new File(Phone.storage,name)); os.write(f); os.close();
		zx(1); if(p.menunum<0) {p.menupos=1; Phone.key(ReadPlay.K_FIRE);} p.filelist=null;
		for(int i=0;i<20&&p.filelist==null;i++) {p.fpaint=true; Phone.screen();}	// a repaint still pending on the event thread may take fpaint first
		for(int i=1;i<=p.fileidx[0];i++) if(p.filelist[p.fileidx[i]&ReadPlay.f3ff].equals(name)) p.menupos=i+1;
		Phone.key(ReadPlay.K_FIRE); w(300);
	}
	// the phone's pixel at x,y is the red ink of ZX pixel 0,0
	static boolean red(int x,int y) {return (Phone.screen()[y*p.width+x]&0xffffff)==0xcd0000;}
	/**
	 * Also resets the scroll origin, so pixel checks start at the corner.
	 */
	static void view(boolean r,boolean s) {p.fzxrotate=r; p.fzxsmall=s; p.minx=p.miny=0;}

	@Test public void openFile() throws Exception {
		view(false,false);
		// ZX pixel 0,0 lands at the phone's top-right corner in the upright full view.
		open("T.SNA",snap(0)); assertTrue(p.fzx&&red(p.width-1,0));
		open("T.Z80",snap(1)); assertTrue(p.fzx&&red(p.width-1,0)&&!red(p.width-2,0));
	}
	@Test public void openZip() throws Exception {
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		ZipOutputStream zo=new ZipOutputStream(b); zo.putNextEntry(new ZipEntry("G.Z80")); zo.write(snap(2)); zo.close();
		// The zip opens as an entry list; position 2 is its single entry.
		open("T.ZIP",b.toByteArray()); p.menupos=2; Phone.key(ReadPlay.K_FIRE); w(300);
		assertTrue(p.fzx&&red(p.width-1,0));
	}
	@Test public void keysAndRedefine() throws Exception {
		open("T.Z80",snap(1));
		// The program copies port 0xfe to 0x9000: '1' clears bit 0, giving 254 once the top three
		// bits are set.
		p.keyPressed('1'); w(100); assertEquals(254,p.z80.mem[36864]&31|224);
		p.keyReleased('1'); w(100); assertEquals(255,p.z80.mem[36864]&255);
		zx(4); Phone.key('1'); Phone.key('2'); Phone.key(ReadPlay.K_FIRE); zx(7);
		p.keyPressed('1'); w(100); assertEquals(253,p.z80.mem[36864]&31|224); p.keyReleased('1');
		p.key[1]=0;
	}
	@Test public void views() throws Exception {
		open("T.Z80",snap(1));
		int w=p.width-1;
		view(false,false); assertTrue(red(w,6)&&!red(w,8));
		zx(12); zx(7); assertTrue(p.fzxsmall&&!red(w,6)&&red(w,5));
		zx(11); zx(7); assertTrue(p.fzxrotate&&red(0,38)&&!red(0,37));
		// Soft left enters scroll mode, where down moves by zstep and up back to 0.
		view(false,false); Phone.key(ReadPlay.K_SOFT_LEFT); Phone.key(ReadPlay.K_DOWN); assertEquals(p.zstep,p.miny); assertFalse(red(w,0));
		Phone.key(ReadPlay.K_UP); Phone.key(ReadPlay.K_SOFT_LEFT); assertTrue(p.miny==0&&red(w,0));
	}
	@Test public void slotAndResume() throws Exception {
		open("T.Z80",snap(1));
		// Saves slot 3, then wipes the attribute at 22528 and the file size, so only a reload can
		// bring 58 back.
		zx(3); Phone.key('3'); p.z80.mem[22528]=0; p.z80.zxfilesize=0; w(100);
		Phone.key(ReadPlay.K_SOFT_RIGHT); assertTrue(!p.fzx&&p.menunum==9);
		int f=p.z80.frames; w(200); assertEquals(f,p.z80.frames);
		zx(2); Phone.key('3'); w(300); assertEquals(58,p.z80.mem[22528]);
		// About 50 frames per second, allowing 35 to 65.
		f=p.z80.frames; w(1000); f=p.z80.frames-f; assertTrue(f>35&&f<65);
	}
	@Test public void reset128() throws Exception {
		zx(19); w(500);
		assertTrue(p.fz128&&p.fzx&&(p.z80.p7&16)!=0&&p.z80.pc>16);
	}

	/**
	 * Memory sizes differ by model; reset runs after z128 and the arrays are set.
	 */
	Z80 cpu(boolean k) {Z80 c=new Z80(p); c.z128=k; c.mem=new byte[k?163840:131136]; c.zx=new byte[147488]; c.reset(); return z=c;}
	int e;
	/**
	 * Hex pairs go to 32768 onward: index 2*i-65536 is 2*(i-32768); e marks the end.
	 */
	void load(String s) {cpu(false).pc=32768; e=32768+s.length()/2; for(int i=32768;i<e;i++) z.mem[i]=(byte)Integer.parseInt(s.substring(2*i-65536,2*i-65534),16);}
	/**
	 * Steps until pc passes the code's end.
	 */
	void run(String s) {load(s); while(z.pc<e) z.step();}
	/**
	 * Four hex digits, A then F.
	 */
	String af() {return String.format("%02X%02X",z.R[7],z.R[6]);}
	@Test public void flags() {
		// code:AF after it: add, sub, cp (X/Y from operand), and, adc, daa, inc, dec, neg, rlca, sra, bit, cpl, ccf, adc hl, sbc hl, add hl
		String[] t=("3E7FC601:8094 3E00D601:FFBB 3E40FE08:401A 3E0FE6F0:0054 373E80CE80:0105 3E15C62727:4214 3E7F3C:8095 AF3D:FFBA 3E80ED44:8087 "
			+"3E8107:03C5 3E01CB2F:0045 3E0FCB7F:0F5D 3E3C2F:C3D7 3E003F:00D4 21FF7F11000037ED5A7C:8094 210000110100B7ED527D:FFBB 210080010080097C:00C5").split(" ");
		for(String s:t) {run(s.substring(0,s.indexOf(':'))); assertEquals(s,s.substring(s.indexOf(':')+1),af());}
	}
	@Test public void blockAndPrefixes() {
		String[] s=new String[2];
		// The stepped and the fast LDIR must leave the same registers, t-states and R.
		for(int i=0;i<2;i++) {p.ldir=i>0; run("210080110090010010EDB0"); s[i]=Arrays.toString(z.R)+z.t+" "+z.rr;}
		assertEquals(s[0],s[1]); assertTrue(s[0].startsWith("[0, 0, 160, 0, 144, 0, 233")&&z.rd(36864)==33);
		run("2100800100013E01EDB1"); assertEquals(3,z.rp(2)-32769); assertEquals(71,z.R[6]);
		run("DD210090DD36057FDD3405DD2612DD7CFD210090FDCB05C6"); assertEquals(129,z.rd(36869)); assertEquals("1295",af());
	}
	@Test public void interruptHaltR() {
		// With floop on, HALT leaves t below tstatesPerInterrupt; without it, t gets there.
		for(int i=0;i<2;i++) {p.floop=i>0; run("ED5E3E90ED47FBED5F"); z.mem[z.pc]=118; z.step(); assertEquals(i>0,z.t<z.tstatesPerInterrupt);}
		assertEquals(8,z.R[7]);
		// The vector bytes at 37119 and 37120 (0 and 0xa0) give 40960, and the return address
		// 32778 is pushed.
		z.mem[37119]=0; z.mem[37120]=-96; z.intr(); assertEquals(40960,z.pc); assertEquals(32778,z.rw(z.sp));
	}
	@Test public void keyboardPort() {
		String[] t="3EF7DBFE:FE 3EEFDBFE:FD 3EE7DBFE:FC 3EFFDBFE:FF 01FEF7ED78:FE".split(" ");
		for(String s:t) {load(s.substring(0,s.indexOf(':'))); z.keylines[3]=254; z.keylines[4]=253; while(z.pc<e) z.step(); assertEquals(s.substring(s.length()-2),af().substring(0,2));}
	}
	@Test public void paging128() {
		cpu(true).pc=32768;
		byte[] c={1,-3,127,62,19,-19,121,50,0,-64,62,51,-19,121,62,4,-19,121};
		System.arraycopy(c,0,z.mem,z.bank(2),c.length);
		for(int i=0;i<8;i++) z.step();
		// Eight steps write 19 into bank 3 and set p7 to 51; rd(0) must equal mem[16384].
		assertEquals(19,z.mem[z.bank(3)]); assertEquals(51,z.p7); assertEquals(z.mem[16384],(byte)z.rd(0));
	}
	@Test public void snapshotRoundTrips() {
		// The four cases are 48K and 128K, each as .z80 and as .sna.
		for(int m=0;m<4;m++) {
			boolean k=m%2>0; p.fsna=m>1; cpu(k);
			// A pattern with frequent 237 bytes and long equal runs makes the compressor handle ED
			// bytes and repeats.
			for(int i=k?32768:16384;i<(k?163840:65536);i++) z.mem[i]=(byte)(i%99<3?237:i%4000<2000?i>>5:0);
			for(int i=0;i<12;i++) z.R[i]=i*21; z.A_[3]=7; z.pc=4660; z.sp=32768; z.ir=63; z.rr=200; z.r7=128; z.im=2; z.iff2=true; z.bord=5;
			// For 48K, the return address 0x1234 (4660, equal to pc) is placed on the stack at
			// 32766..32767.
			if(k) z.page(28); else {z.mem[32766]=52; z.mem[32767]=18;}
			z.saveZ80(k?z.zx:z.mem,k?0:81920);
			Z80 a=z; byte[] f=k?z.zx:z.mem; int n=z.zxfilesize,o=k?0:81920;
			// .sna sizes are 27+49152 bytes for 48K and 131103 for 128K; .z80 must come in under
			// 20000 bytes, and for 48K must have the compressed flag set.
			assertTrue(p.fsna?n==(k?131103:49179):n<20000&&(k||(f[o+12]&32)!=0));
			cpu(k); System.arraycopy(f,o,k?z.zx:z.mem,o,n); z.zxfilesize=n; z.zxspstart(true);
			// R's bit 7 is kept in r7, so only rr's low seven bits are compared.
			assertEquals(Arrays.toString(a.R)+Arrays.toString(a.A_)+a.pc+a.sp+a.ir+(a.rr&127|a.r7)+a.im+a.iff2+a.p7+a.bord,
				Arrays.toString(z.R)+Arrays.toString(z.A_)+z.pc+z.sp+z.ir+(z.rr&127|z.r7)+z.im+z.iff2+z.p7+z.bord);
			for(int i=k?32768:16384;i<(k?163840:65536);i++) assertEquals(a.mem[i],z.mem[i]);
		}
		p.fsna=false;
	}
}
