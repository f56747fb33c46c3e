/*
 * Tests zips from the program's own menus: it lists and opens texts from a zip whose entries carry
 * extra fields, plays a sound from a zip and lets the next one follow, unzips into a folder beside
 * the zip, shows the zip error for a cut or damaged file, and checks that next track skips zips.
 * Fixtures are built in memory, with a seeded Random so the big text is the same each run.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

// Texts and sounds inside zips, and unzip, from the program's own menus.
public class ZipTest {
	static ReadPlay p;
	static byte[] big,small,wav;

	// a zip whose entries carry extra fields (as the ordinary zip tool writes them): stored, then deflated
	static byte[] zip(String[] names, byte[][] data) throws Exception {
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		ZipOutputStream out=new ZipOutputStream(bytes);
		for(int i=0;i<names.length;i++) {
			ZipEntry e=new ZipEntry(names[i]);
			// Extra field with id 0x5455 and data length 5, followed by five data bytes.
			e.setExtra(new byte[] {0x55,0x54,5,0,1,1,2,3,4});
			// A stored entry needs its size and CRC before putNextEntry; the later entries are
			// deflated.
			if(i==0) {CRC32 crc=new CRC32(); crc.update(data[i]); e.setMethod(ZipEntry.STORED); e.setSize(data[i].length); e.setCrc(crc.getValue());}
			out.putNextEntry(e); out.write(data[i]); out.closeEntry();
		}
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Paints before each key, because painting builds the list the key acts on.
	 */
	static void keys(int... codes) {for(int i=0;i<codes.length;i++) {Phone.screen(); Phone.key(codes[i]);}}

	// the file list, out of a zip's list, with the cursor on name
	static void to(String name) {
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_FIRE);
		for(int i=0;i<40&&p.menunum==-1;i++) keys(p.menupos>1?ReadPlay.K_UP:ReadPlay.K_FIRE);
		Phone.to(name);
	}

	@BeforeClass public static void start() throws Exception {
		Phone.clean(Phone.home);
		Random random=new Random(1);
		StringBuffer s=new StringBuffer();
		while(s.length()<60000) s.append(random.nextInt(100000)).append(random.nextBoolean()?" and ":".\r\n");
		big=s.toString().getBytes();
		small="A stored text, short.\r\n".getBytes();
		Phone.put("TEXTS.ZIP",zip(new String[] {"SMALL.TXT","BIG.TXT","D/","D/C.TXT"},new byte[][] {small,big,{},small}));
		wav=new byte[44+800];
		System.arraycopy("RIFF\0\0\0\0WAVEfmt ".getBytes(),0,wav,0,16);
		// 8-bit mono PCM at 0x1f40 = 8000 Hz, so the 800 data bytes last 0.1 s.
		wav[16]=16; wav[20]=1; wav[22]=1; wav[24]=0x40; wav[25]=0x1f; wav[28]=0x40; wav[29]=0x1f; wav[32]=1; wav[34]=8;
		Phone.put("SOUNDS.ZIP",zip(new String[] {"A.WAV","B.WAV"},new byte[][] {wav,wav}));
		// CUT.ZIP keeps only the first 60 bytes of a valid zip.
		Phone.put("A.WAV",wav); Phone.put("Z.WAV",wav); Phone.put("CUT.ZIP",Arrays.copyOf(zip(new String[] {"A.WAV"},new byte[][] {wav}),60));
		p=Phone.start();
	}

	@Test public void textsInAZipWithExtraFieldsListAndOpen() {
		to("TEXTS.ZIP");
		keys(ReadPlay.K_FIRE);
		assertEquals(-1,p.menunum);
		assertEquals(4,p.zipidx[0]);
		// Central directory record: name length at +28, name at +46.
		assertEquals("BIG.TXT",new String(p.zipdir,p.zipidx[2]+46,p.getshort(p.zipdir,p.zipidx[2]+28)));
		keys(ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		assertArrayEquals(small,p.text);
		keys(ReadPlay.K_SOFT_RIGHT,ReadPlay.K_FIRE,ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		assertArrayEquals(big,p.text);
		// The second entry is open, counting from 1.
		assertEquals(2,p.numinzip);
	}

	@Test public void soundInAZipPlaysAndTheNextFollows() throws Exception {
		keys(ReadPlay.K_SOFT_LEFT,ReadPlay.K_FIRE);
		Phone.screen();
		// The wait has no limit, so the test stops only when SOUNDS.ZIP is reached.
		while(p.menupos<2||!p.soundlist[p.soundidx[p.menupos-1]&ReadPlay.f3ff].equals("SOUNDS.ZIP")) {Phone.key(ReadPlay.K_DOWN); Phone.screen();}
		keys(ReadPlay.K_FIRE,ReadPlay.K_DOWN,ReadPlay.K_FIRE);
		assertArrayEquals(wav,p.sound);
		assertEquals(javax.microedition.media.Player.STARTED,p.player.getState());
		assertEquals(1,p.soundnamenum);
		// A 0.1 s sound ends well inside the 1 s wait, so the second entry follows.
		for(int i=0;i<50&&p.soundnamenum==1;i++) Thread.sleep(20);
		assertEquals(2,p.soundnamenum);
		keys(ReadPlay.K_CALL);
		assertFalse(p.fplay);
	}

	@Test public void unzipWritesTheEntriesIntoTheZipsFolder() throws Exception {
		to("TEXTS.ZIP");
		// Key 9 and soft left unzip into TEXTS/, subfolder included.
		keys('9',ReadPlay.K_SOFT_LEFT);
		assertArrayEquals(small,Files.readAllBytes(new File(Phone.storage,"TEXTS/SMALL.TXT").toPath()));
		assertArrayEquals(big,Files.readAllBytes(new File(Phone.storage,"TEXTS/BIG.TXT").toPath()));
		assertArrayEquals(small,Files.readAllBytes(new File(Phone.storage,"TEXTS/D/C.TXT").toPath()));
		keys('1','1');
	}

	@Test public void cutZipShowsTheZipErrorAndTheListStays() throws Exception {
		to("CUT.ZIP");
		keys(ReadPlay.K_FIRE);
		// Message 14 is the zip error; two downs clear it and leave the file menu open.
		assertEquals(14,p.fmessage);
		keys(ReadPlay.K_DOWN,ReadPlay.K_DOWN);
		assertEquals(0,p.menunum);
		assertTrue(p.fmenu&&p.fmessage==0);
		keys('1','1');
	}

	@Test public void nextTrackStepsOverZips() throws Exception {
		keys(ReadPlay.K_SOFT_LEFT,ReadPlay.K_FIRE);
		// Leaves the sound zip list, then plays A.WAV from storage; the next tracks must move on
		// twice.
		for(int i=0;i<40&&p.menunum==-2;i++) keys(p.menupos>1?ReadPlay.K_UP:ReadPlay.K_FIRE);
		for(int i=0;i<40&&(p.menupos<2||!p.soundlist[p.soundidx[p.menupos-1]&ReadPlay.f3ff].equals("A.WAV"));i++) keys(ReadPlay.K_DOWN);
		keys(ReadPlay.K_FIRE);
		for(int i=0;i<2;i++) {int n=p.soundnamenum; for(int j=0;j<50&&p.soundnamenum==n;j++) Thread.sleep(20); assertNotEquals(n,p.soundnamenum);}
		boolean started=false;	// the tracks change every 0.1 s: a check between two of them waits for the next one's start
		for(int j=0;j<50&&!started;j++) {javax.microedition.media.Player q=p.player; started=q!=null&&q.getState()==javax.microedition.media.Player.STARTED&&p.soundnamenum+1==p.menupos; if(!started) Thread.sleep(5);}
		assertTrue(started);
		keys(ReadPlay.K_CALL);
	}

	@Test public void damagedEntryShowsTheZipError() throws Exception {
		byte[] z=zip(new String[] {"SMALL.TXT","BIG.TXT"},new byte[][] {small,big});
		// Overwrites bytes 200..399, which lie inside BIG.TXT's deflated data.
		for(int i=200;i<400;i++) z[i]=(byte)0xff;
		Phone.put("BAD.ZIP",z);
		p.txtcon=p.loadzipdir("0:/BAD.ZIP",true,false);
		p.cls();
		byte[] out=new byte[big.length];
		// unpack gives 0 and paints the error straight onto the cleared screen.
		assertEquals(0,p.unpack(p.txtcon,p.zipdir,p.zipidx[2],out,0,false));
		int ink=0;
		for(int i=0;i<p.screenlength;i++) if(p.screen[i]!=p.bkcolor) ink++;
		assertTrue(ink>100);
	}
}
