class CPU {
	static byte[] rom,saveram,mainRam,ram;
	static int cartType,delay=500;
	static boolean terminate;
	ChipGrafico chip;
	ReadPlay play;

	CPU(ChipGrafico chip, ReadPlay play) {this.chip=chip; this.play=play;}
	static void resetRom() {}
	void reset() {}
	void execute() {}
}
