import javax.microedition.lcdui.Graphics;

class Z80 {
	ReadPlay play;
	byte[] mem=null,zx=null;
	int zxfilesize;
	int[] keylines={255,255,255,255,255,255,255,255};
	int tstatesPerInterrupt=40000;

	Z80(ReadPlay play) {this.play=play;}
	void loadrom() {}
	void zxspstart(boolean restart) {}
	void execute() {}
	void zxpaint(Graphics g) {}
	void zxpaintsmall(Graphics g) {}
	void zxpaintrotate(Graphics g) {}
	void saveZ80(byte[] buf, int off) {}
}
