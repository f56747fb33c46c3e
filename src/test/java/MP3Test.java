/*
 * Checks the MP3 decoder against the JLayer library's own decode of a test tone, both chunk by
 * chunk through MP3 and through the phone's sound menu. Through the menu, the tone either plays
 * whole, plays in chunks one after another, or is written out as a WAV file, depending on mp3c.
 * init decodes the tone once to 16-bit little-endian PCM and records its channel count and rate,
 * and every check compares with these.
 */
import static org.junit.Assert.*;
import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import javazoom.jl.decoder.*;
import org.junit.*;

public class MP3Test {
	static ReadPlay p;
	static byte[] mp3,pcm;
	static int ch,rate;
	@BeforeClass public static void init() throws Exception {
		p=Phone.start();
		Phone.put("tone.mp3",mp3=Files.readAllBytes(new File("src/test/resources/tone.mp3").toPath()));
		Bitstream b=new Bitstream(new ByteArrayInputStream(mp3)); Decoder d=new Decoder(); ByteArrayOutputStream o=new ByteArrayOutputStream();
		for(Header h;(h=b.readFrame())!=null;b.closeFrame()) {
			SampleBuffer s=(SampleBuffer)d.decodeFrame(h,b);
			// Low byte first; ByteArrayOutputStream.write keeps only the low 8 bits of its
			// argument.
			short[] x=s.getBuffer(); for(int i=0;i<s.getBufferLength();i++) {o.write(x[i]); o.write(x[i]>>8);}
		}
		pcm=o.toByteArray(); ch=d.getOutputChannels(); rate=d.getOutputFrequency();
	}

	/**
	 * Removes the files the tests made, so later runs start from the tone alone.
	 */
	@AfterClass public static void end() {for(String s:new String[]{"tone.mp3","cut.mp3","text.mp3","tone_mp3.WAV"}) new File(Phone.storage,s).delete();}
	/**
	 * Microseconds of n PCM bytes: with 44100 Hz and 2 channels, 176400 bytes give 1000000.
	 */
	static long us(int n) {return n*1000000L/rate/ch/2;}
	/**
	 * The top byte is not masked, so its sign carries into the result.
	 */
	static int le(byte[] b,int o) {return b[o]&255|(b[o+1]&255)<<8|(b[o+2]&255)<<16|b[o+3]<<24;}
	// b's header fits n bytes of PCM
	static void check(byte[] b,int n) {
		// WAV layout: RIFF size n-8, fmt size 16, PCM format 1 with the channel count in the upper
		// half, rate, byte rate, block align with 16 bits, data size n-44.
		assertEquals("RIFFWAVEfmt data",new String(b,0,4)+new String(b,8,8)+new String(b,36,4)); assertEquals(n-8,le(b,4));
		assertEquals(16,le(b,16)); assertEquals(1|ch<<16,le(b,20)); assertEquals(rate,le(b,24)); assertEquals(rate*ch*2,le(b,28));
		assertEquals(ch*2|16<<16,le(b,32)); assertEquals(n-44,le(b,40));
	}
	/**
	 * Positions below 2 never count as a match; the index entry is masked with f3ff before naming
	 * the file.
	 */
	static boolean at(String s) {return p.soundlist!=null&&p.menupos>1&&s.equalsIgnoreCase(p.soundlist[p.soundidx[p.menupos-1]&p.f3ff]);}
	// cursor on name in the sound list
	static void go(String s) {
		// Opens the sound list when no menu is up; each try paints twice before moving down, for
		// at most 60 lines.
		if(!p.fmenu) {Phone.key(ReadPlay.K_SOFT_LEFT); Phone.key(ReadPlay.K_FIRE);}
		for(int i=0;i<60&&!at(s);i++) {Phone.screen(); Phone.screen(); if(i>0) Phone.key('8');}
		assertTrue(s,at(s));
	}

	/**
	 * The first decode names the file and later ones pass null to go on; each result is a WAV
	 * header plus PCM, so only the bytes from 44 onward are joined. The loop stops once 10 bytes
	 * or fewer remain.
	 */
	@Test public void chunks() throws Exception {
		MP3 m=new MP3(p); byte[] b=new byte[9000]; ByteArrayOutputStream o=new ByteArrayOutputStream();
		for(int n=m.decode("0:/","tone.mp3",b);n>0;n=m.decode(null,null,b)) {check(b,n); o.write(b,44,n-44); if(m.is.available()<=10) break;}
		m.exit(); assertArrayEquals(pcm,o.toByteArray());
	}

	@Test public void bad() throws Exception {
		Phone.put("cut.mp3",Arrays.copyOf(mp3,30)); Phone.put("text.mp3","no MP3".getBytes());
		// A cut file, a non-MP3 file and a missing file each give 0.
		for(String s:new String[]{"cut.mp3","text.mp3","none.mp3"}) {MP3 m=new MP3(p); assertEquals(0,m.decode("0:/",s,new byte[9000])); m.exit();}
	}

	@Test public void play() throws Exception {
		// With mp3c 30 the whole tone plays at once, leaving no chunk and no question.
		p.mp3c=30; go("tone.mp3"); Phone.key(ReadPlay.K_FIRE);
		assertTrue(at("tone.mp3")); assertEquals(0,p.fyesno); assertNull(p.mp3); assertEquals(us(pcm.length),p.player.getDuration());
		p.mp3c=10; go("tone.mp3"); Phone.key(ReadPlay.K_FIRE);
		// Rounds 80000-44 down to whole frames of ch*1152 bytes: with ch=1, 79956/1152=69, so
		// c=79488.
		int c=(80000-44)/(ch*1152)*ch*1152;
		assertEquals(14,p.fyesno); assertEquals(us(c),p.player.getDuration()); assertEquals("tone.mp3",p.soundname);
		// Soft left answers question 14; the second chunk starts when the first ends, under the
		// same name number.
		int n=p.soundnamenum; Phone.key(ReadPlay.K_SOFT_LEFT);
		assertEquals(0,p.fyesno); assertEquals(us(c),p.player.getDuration()); // the first chunk plays on, the next follows its end
		for(int i=0;i<50&&p.mp3!=null;i++) Thread.sleep(100);
		assertNull(p.mp3); assertEquals(us(pcm.length-c),p.player.getDuration()); assertEquals(n,p.soundnamenum); Phone.key(ReadPlay.K_CALL);
	}

	@Test public void wav() throws Exception {
		// Runs with mp3c 30 and then 10, as 30-20=10 and 10-20 ends the loop.
		for(byte c=30;c>0;c-=20) {
			File f=new File(Phone.storage,"tone_mp3.WAV"); f.delete();
			// Key 9 and soft left write the WAV; in the chunked case question 13 needs one more
			// soft left.
			p.mp3c=c; go("tone.mp3"); Phone.key('9'); Phone.key(ReadPlay.K_SOFT_LEFT);
			if(c<30) {assertEquals(13,p.fyesno); Phone.key(ReadPlay.K_SOFT_LEFT);}
			byte[] w=Files.readAllBytes(f.toPath());
			check(w,w.length); assertArrayEquals(pcm,Arrays.copyOfRange(w,44,w.length));
			// The written WAV must show up in the sound list.
			go("tone_mp3.WAV");
		}
	}
}
