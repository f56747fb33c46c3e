// Stand-in for jazzlib's Inflater: hands on to java.util.zip.Inflater (nowrap: raw deflate as in zip entries).
package jazzlib;

public class Inflater extends java.util.zip.Inflater {

	public Inflater(boolean nowrap) {super(nowrap);}

	public int inflate(byte[] buf, int off, int len) throws DataFormatException {
		try {return super.inflate(buf,off,len);}
		catch(java.util.zip.DataFormatException e) {throw new DataFormatException(e.getMessage());}
	}
}
