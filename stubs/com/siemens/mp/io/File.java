// Stand-in for the Siemens file API of x65/x75 phones: works for real on the folder that MicroEmulator
// serves as file:///0:/ (user.home/.microemulator/filesystem), so "0:/x" is the file "0:/x" in that folder.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {

	static Vector files=new Vector();

	static java.io.File local(String name) {
		return new java.io.File(System.getProperty("user.home")+"/.microemulator/filesystem/"+name);
	}

	static RandomAccessFile get(int handle) throws IOException {
		if(handle<=0||handle>files.size()||files.elementAt(handle-1)==null) throw new IOException("bad handle "+handle);
		return (RandomAccessFile)files.elementAt(handle-1);
	}

	// opens a file for reading and writing, creating it and its folders when missing
	public int open(String name) throws IOException {
		java.io.File f=local(name);
		if(f.getParentFile()!=null) f.getParentFile().mkdirs();
		files.addElement(new RandomAccessFile(f,"rw"));
		return files.size();
	}

	public int read(int handle, byte[] buf, int off, int len) throws IOException {
		return get(handle).read(buf,off,len);
	}

	public int write(int handle, byte[] buf, int off, int len) throws IOException {
		get(handle).write(buf,off,len);
		return len;
	}

	public int seek(int handle, int pos) throws IOException {
		get(handle).seek(pos);
		return pos;
	}

	public int length(int handle) throws IOException {
		return (int)get(handle).length();
	}

	public int close(int handle) throws IOException {
		get(handle).close();
		files.setElementAt(null,handle-1);
		return 0;
	}

	public static int exists(String name) {
		return local(name).exists()?0:-1;
	}

	public static String[] list(String dir) throws IOException {
		return local(dir).list();
	}

	public static boolean isDirectory(String name) throws IOException {
		return local(name).isDirectory();
	}

	public static int delete(String name) throws IOException {
		return local(name).delete()?0:-1;
	}

	public static int truncate(int handle, int size) throws IOException {
		get(handle).setLength(size);
		return size;
	}

	public static int spaceAvailable() throws IOException {
		return (int)Math.min(Integer.MAX_VALUE,local("").getUsableSpace());
	}
}
