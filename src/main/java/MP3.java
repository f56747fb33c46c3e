/*
 * Decodes an MP3 file with JLayer into 16-bit little-endian PCM placed after a 44-byte WAV header,
 * filling one caller buffer per decode() call. A call with a path reopens the file twice and
 * positions is at the first frame. A call with null continues, starting with any frame held over
 * in sb. Progress is the share of is skipped so far, passed to play.progressbar() whenever it
 * rises.
 */
import java.io.InputStream;
import javax.microedition.io.Connector;
import javazoom.jl.decoder.*;

class MP3 {
	static byte[] riffHeader="RIFF\0\0\0\0WAVEfmt \20\0\0\0\1\0\1\0\0\0\0\0\0\0\0\0\2\0\20\0data\0\0\0\0".getBytes();
	ReadPlay play;
	InputStream is,in;
	Bitstream bs;
	Decoder dec;
	Header h;
	SampleBuffer sb;
	int total,per;

	MP3(ReadPlay play) {this.play=play;}

	//is: the MP3 at the end of the last frame put out; in: what JLayer reads ahead of it
	int decode(String path, String name, byte[] out)
	{
		int n=riffHeader.length,l,i;
		try {
			if(path!=null) {
				exit();
				is=Connector.openInputStream(path="file:///"+path+name);
				total=is.available()/100+1;
				bs=new Bitstream(in=Connector.openInputStream(path));
				dec=new Decoder();
				is.skip(bs.header_pos());
			}
			while(true) {
				if(sb==null) {
					if((h=bs.readFrame())==null) break;
					sb=(SampleBuffer)dec.decodeFrame(h,bs);
					bs.closeFrame();
				}
				short[] s=sb.getBuffer();
				// A frame that doesn't fit stays in sb for the next call.
				if(n+(l=sb.getBufferLength())*2>out.length) break;
				for(i=0;i<l;i++) {out[n++]=(byte)s[i]; out[n++]=(byte)(s[i]>>8);}
				sb=null;
				is.skip(h.framesize+4);
				if((i=100-is.available()/total)>per) play.progressbar(per=i);
			}
		} catch(Exception e) {sb=null;}
		// Without a held frame the file has ended or failed, so is is skipped to its end.
		try {if(sb==null) is.skip(is.available());} catch(Exception e) {}
		if(n<=riffHeader.length) return 0;
		head(n-1,out);
		return n;
	}

	void head(int size, byte[] b)
	{
		int c=dec.getOutputChannels(),r=dec.getOutputFrequency();
		// put(22,c) spills into bytes 24-25, which put(24,r) then overwrites; with size n-1,
		// offset 4 gets n-8 and offset 40 gets n-44.
		put(4,size-7); put(22,c); put(24,r); put(28,r*c*2); put(32,c*2|1<<20); put(40,size-43);
		System.arraycopy(riffHeader,0,b,0,riffHeader.length);
	}

	void put(int o, int v) {for(int i=0;i<4;i++) riffHeader[o+i]=(byte)(v>>8*i);}

	//size: the file's length less one
	void makeheader(int size) {head(size,play.sound);}

	void exit()
	{
		sb=null; per=0;
		try {is.close(); in.close();} catch(Exception e) {}
	}
}
