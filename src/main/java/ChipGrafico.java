class ChipGrafico {
	static int[] backBuffer;
	static byte[] videoRam;
	static int width=176,height=160;

	ChipGrafico(Object x) {}
	void keyGB(int sym, int gameAction, boolean pressed) {}
}
