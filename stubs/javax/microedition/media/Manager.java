// Stand-in for the phone's media Manager, ahead of MicroEmulator's on the class path: its Manager gives
// no Player for a file locator or "audio/x-mid", and audio output is a device. This one plays silently:
// a Player keeps its state, loop count and volume, tells its listeners, and ends RIFF/WAVE data after
// the data's own duration (MIDI, MP3, AMR or iMelody data after one second; other data is refused).
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.media.control.VolumeControl;

/**
 * Each Player is a timer that counts down the media length through its loops, never touching audio
 * hardware.
 */
public final class Manager {

	public static final String TONE_DEVICE_LOCATOR="device://tone";

	public static Player createPlayer(String locator) throws IOException, MediaException {
		InputConnection con=(InputConnection)Connector.open(locator);
		try {return createPlayer(con.openInputStream(),null);} finally {con.close();}
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream data=new ByteArrayOutputStream();
		byte[] buf=new byte[4096];
		for(int n;(n=stream.read(buf))>0;) data.write(buf,0,n);
		byte[] b=data.toByteArray();
		long rate=b.length>44?(b[28]&255|(b[29]&255)<<8|(b[30]&255)<<16|(b[31]&255)<<24):0;
		boolean wav=rate>0&&b[0]=='R'&&b[1]=='I'&&b[8]=='W'&&b[9]=='A';
		String head=new String(b,0,Math.min(b.length,13),"ISO-8859-1");
		if(!wav&&!head.startsWith("MThd")&&!head.startsWith("ID3")&&!head.startsWith("#!AMR")&&!head.startsWith("BEGIN:IMELODY")&&(b.length<2||b[0]!=-1||(b[1]&0xe0)!=0xe0))
			throw new MediaException("not a sound");
		return new SilentPlayer(wav?(b.length-44)*1000000L/rate:1000000L,type);
	}

	/**
	 * Ignores every argument and never throws, unlike MMAPI, which sounds the note and rejects a
	 * note, volume or duration out of range.
	 */
	public static void playTone(int note, int duration, int volume) throws MediaException {}

	static class SilentPlayer implements Player, VolumeControl {
		int state=UNREALIZED,loops=1,left,level=100;
		long duration,played;
		String type;
		boolean muted;
		Vector listeners=new Vector();
		Timer timer;

		SilentPlayer(long duration, String type) {this.duration=duration; this.type=type;}

		void tell(String event, Object data) {
			for(int i=0;i<listeners.size();i++) ((PlayerListener)listeners.elementAt(i)).playerUpdate(this,event,data);
		}

		public void realize() {if(state==UNREALIZED) state=REALIZED;}
		public void prefetch() {realize(); if(state==REALIZED) state=PREFETCHED;}
		public synchronized void start() {
			prefetch();
			if(state!=PREFETCHED) return;
			state=STARTED; left=loops;
			tell(PlayerListener.STARTED,new Long(played));
			timer=new Timer();
			later(duration-played);
		}
		void later(long us) {timer.schedule(new TimerTask() {public void run() {ended();}},us/1000);}
		synchronized void ended() {
			if(state!=STARTED) return;
			played=0;
			if(left<0||--left>0) {later(duration); return;}
			timer.cancel(); state=PREFETCHED;
			tell(PlayerListener.END_OF_MEDIA,new Long(duration));
		}
		public synchronized void stop() {
			if(state!=STARTED) return;
			timer.cancel(); state=PREFETCHED;
			tell(PlayerListener.STOPPED,new Long(played));
		}
		public void deallocate() {try {stop();} catch(Exception e) {} if(state==PREFETCHED) state=REALIZED;}
		public void close() {deallocate(); state=CLOSED; tell(PlayerListener.CLOSED,null);}
		/**
		 * No clamping here, unlike MMAPI, which clamps a negative time to zero and a later one to
		 * the duration.
		 */
		public long setMediaTime(long time) {return played=time;}
		/**
		 * Unlike MMAPI, this does not advance during playback.
		 */
		public long getMediaTime() {return played;}
		public int getState() {return state;}
		public long getDuration() {return duration;}
		public String getContentType() {return type;}
		public void setLoopCount(int count) {if(count==0) throw new IllegalArgumentException(); loops=count;}
		public void addPlayerListener(PlayerListener listener) {if(listener!=null) listeners.addElement(listener);}
		public void removePlayerListener(PlayerListener listener) {listeners.removeElement(listener);}
		public Control[] getControls() {return new Control[] {this};}
		public Control getControl(String name) {return name.endsWith("VolumeControl")?this:null;}
		public void setMute(boolean mute) {muted=mute;}
		public boolean isMuted() {return muted;}
		public int setLevel(int level) {this.level=Math.max(0,Math.min(100,level)); tell(PlayerListener.VOLUME_CHANGED,this); return this.level;}
		public int getLevel() {return level;}
	}
}
