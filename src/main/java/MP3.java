import java.io.InputStream;

class MP3 {
	static byte[] riffHeader=new byte[44];
	ReadPlay play;
	InputStream is;

	MP3(ReadPlay play) {this.play=play;}
	int decode(String path, String name, byte[] out) {return 0;}
	void makeheader(int size) {}
	void exit() {}
}
