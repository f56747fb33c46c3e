// Stand-in for jazzlib's DataFormatException: the one java.util.zip throws.
package jazzlib;

public class DataFormatException extends java.util.zip.DataFormatException {

	public DataFormatException(String message) {super(message);}
}
