/**
 * Emulates the machine's processor, address space, cartridge banking, clock registers, timer and
 * display timing. execute() repeats step(), which runs one instruction and returns its cycles, and
 * tick(), which advances the timer and the per-line display mode. tick() calls chip.line() after
 * each visible line and chip.vblank() every 70224 single-speed cycles. Every memory access goes
 * through rd() and wr(); writes below 0x8000 reach mbc(), whose choices bank() turns into offsets
 * into rom. The memory arrays and bank state are static and shared with ChipGrafico, and
 * resetRom() prepares the rom size and offsets that rd() indexes with.
 */
class CPU {
	/**
	 * highMem holds 0xfe00-0xffff at a-0xfe00: the sprite table at 0-159 and I/O bytes from 0x100,
	 * with interrupt requests at 0x10f and their enable mask at 0x1ff, as step() combines them.
	 */
	static byte[] rom,saveram,mainRam,ram,cartRam,highMem=new byte[0x200],rtcRegs=new byte[8];
	/**
	 * bank0Offset and bankOffset are byte offsets into rom for the fixed and switched 16K windows;
	 * vramBank is 0 or 0x2000, and wramBank a multiple of 0x1000.
	 */
	static int cartType,delay=500,mbcType,romBank,ramBank,bankMode,bank0Offset,bankOffset,romBanks,vramBank,wramBank;
	static volatile boolean terminate;
	static boolean ramOn,cgb;
	static long rtc0;
	static final int[] TIMER_PERIODS={1024,16,64,256};
	/**
	 * One digit per opcode 0x00-0x3f, then 0xc0-0xff, giving the base cost in 4-cycle units, read
	 * as charAt minus '0'.
	 */
	static final String CYCLES="13221121522211211322112132221121232211212222112123223331222211212334344424313624233134442431312433211444414111243321144432411124";
	ChipGrafico chip;
	ReadPlay play;
	/**
	 * regs[0..5] form the three pairs read by rr() and regs[7] is the accumulator; register index
	 * 6 means memory at pair 2, so regs[6] is never used as a register.
	 */
	int[] regs=new int[8];
	/**
	 * hdmaLeft is the number of 16-byte blocks left minus one, and -1 when no transfer runs;
	 * doubleSpeed is 0 or 1.
	 */
	int f,sp,pc,divider,timerCycles,lineCycles,doubleSpeed,frameCycles,hdmaSrc,hdmaDst,hdmaLeft;
	boolean ime,ei,halt;

	CPU(ChipGrafico chip, ReadPlay play) {this.chip=chip; this.play=play;}

	static void resetRom() {
		// Rounds up to whole 16K banks, at least two: 40000 bytes give (40000+16383)>>14=3 banks,
		// copied into 49152 bytes.
		int t=cartType&255,i=rom.length+0x3fff>>14;
		mbcType=t==0||t==8||t==9?0:t<5?1:t<7?2:t<0x14&&t>0xe?3:t>0x18&&t<0x1f?5:1;
		if(i<2) i=2;
		if(i<<14!=rom.length) {byte[] b=new byte[i<<14]; System.arraycopy(rom,0,b,0,rom.length); rom=b;}
		romBanks=i; romBank=1; ramBank=bankMode=bank0Offset=0; ramOn=mbcType==0;
		t=rom[0x149];
		// A size byte above 2 allocates 32K, 128K or 64K of saveram; otherwise ram serves, and its
		// first 8K is cleared either way.
		cartRam=t>2?(saveram=new byte[t==3?0x8000:t==4?0x20000:0x10000]):ram;
		for(i=0;i<0x2000;i++) ram[i]=0;
		rtc0=System.currentTimeMillis();
		bank();
	}
	/**
	 * Modulo romBanks wraps oversized bank numbers. For mapper 1, ramBank supplies bank bits 5-6
	 * and, in mode 1, moves the fixed window too: romBank 3, ramBank 1 and 64 banks give bank 35
	 * and a fixed window at bank 32.
	 */
	static void bank() {
		int b=romBank;
		if(mbcType==1) {b|=ramBank<<5; bank0Offset=bankMode*(ramBank<<5)%romBanks<<14;}
		bankOffset=b%romBanks<<14;
	}
	/**
	 * s is the 8K region written. A low nibble of 10 turns cartridge RAM on, anything else off. A
	 * zero ROM bank becomes 1, except with mapper 5, whose 9-bit number takes the low byte below
	 * 0x3000 and bit 8 above it. Mapper 3 keeps the whole RAM bank byte, so values above 7 select
	 * clock registers, and writing 1 to region 3 latches them.
	 */
	static void mbc(int a,int v) {
		int s=a>>13;
		if(mbcType==0) return;
		// Mapper 2 decodes only below 0x4000, address bit 8 choosing RAM enable or a 4-bit bank.
		if(mbcType==2) {if(a<0x4000) if((a&256)==0) ramOn=(v&15)==10; else romBank=(v&15)==0?1:v&15;}
		else if(s==0) ramOn=(v&15)==10;
		else if(mbcType==5) {if(s==1) romBank=a<0x3000?romBank&256|v:romBank&255|(v&1)<<8; else if(s==2) ramBank=v&15;}
		else if(s==1) {romBank=v&(mbcType==3?127:31); if(romBank==0) romBank=1;}
		else if(s==2) ramBank=mbcType==3?v:v&3;
		else if(mbcType==1) bankMode=v&1;
		else if(v==1) latch(false);
		bank();
	}
	/**
	 * With w true, moves rtc0 back so the elapsed time equals the registers' seconds, minutes,
	 * hours and 9-bit day count. With w false, splits the elapsed time into them, keeping bit 6 of
	 * rtcRegs[4] and setting bit 7 past 511 days. Example: 90061 s gives 1 s, 1 min, 1 h and day
	 * 1.
	 */
	static void latch(boolean w) {
		long n=System.currentTimeMillis(),s;
		if(w) rtc0=n-1000L*((rtcRegs[0]&255)+60*(rtcRegs[1]&255)+3600*(rtcRegs[2]&255)+86400*((rtcRegs[3]&255)|(rtcRegs[4]&1)<<8));
		else {s=(n-rtc0)/1000; rtcRegs[0]=(byte)(s%60); rtcRegs[1]=(byte)(s/60%60); rtcRegs[2]=(byte)(s/3600%24); s/=86400; rtcRegs[3]=(byte)s; rtcRegs[4]=(byte)(rtcRegs[4]&0x40|s>>8&1|(s>511?128:0));}
	}
	/**
	 * Uses bank 0 in mapper 1 mode 0; ramBank 2 with a=0xa010 gives 0x4010, then wrapped by the
	 * RAM size.
	 */
	static int cartRamAddr(int a) {return ((mbcType==1&&bankMode==0?0:ramBank)<<13|a&0x1fff)%cartRam.length;}

	void reset() {
		int i;
		cgb=(rom[0x143]&0x80)!=0;
		for(i=0;i<0x8000;i++) mainRam[i]=0;
		for(i=0;i<0x4000;i++) ChipGrafico.videoRam[i]=0;
		for(i=0;i<0x200;i++) highMem[i]=0;
		for(i=0;i<128;i++) ChipGrafico.pal[i]=-1;
		regs=cgb?new int[]{0,0,0xff,0x56,0,0x0d,0,0x11}:new int[]{0,0x13,0,0xd8,1,0x4d,0,1};
		f=cgb?0x80:0xb0; sp=0xfffe; pc=0x100; ime=ei=halt=false;
		divider=timerCycles=lineCycles=doubleSpeed=frameCycles=vramBank=0; hdmaLeft=-1; wramBank=0x1000;
		highMem[0x140]=(byte)0x91; highMem[0x141]=(byte)0x82; highMem[0x147]=(byte)0xfc; highMem[0x148]=highMem[0x149]=highMem[0x155]=-1;
		ChipGrafico.keys=ChipGrafico.released=ChipGrafico.clearing=0;
	}

	synchronized void execute() {
		terminate=false;
		long t=System.currentTimeMillis(),p=0,n,d;
		int c,fr=0;
		while(!terminate) {
			tick(c=step());
			if((frameCycles+=c>>doubleSpeed)>=70224) {
				frameCycles-=70224; chip.vblank();
				// d is the time left until frame fr is due, fr*70224000/4194304 ms after t (60
				// frames: 1004 ms). Falling over 500 ms late restarts the count rather than
				// running fast to catch up.
				n=System.currentTimeMillis(); d=t+(++fr)*70224000L/4194304-n;
				if(d>0) try {Thread.sleep(d);} catch(InterruptedException e) {}
				else if(d<-500) {t=n; fr=0;}
				if(n-p>=delay) {p=n; play.repaint();}
			}
		}
	}

	void tick(int c) {
		divider=divider+c&65535;
		int t=highMem[0x107],x;
		// Counts only with bit 2 of highMem[0x107]. At period 16, 40 cycles give two increments
		// and keep 8. Passing 255 reloads from highMem[0x106] and requests bit 2.
		if((t&4)!=0) for(timerCycles+=c;timerCycles>=TIMER_PERIODS[t&3];timerCycles-=TIMER_PERIODS[t&3]) {
			if((x=(highMem[0x105]&255)+1)>255) {x=highMem[0x106]; highMem[0x10f]|=4;}
			highMem[0x105]=(byte)x;
		}
		// With bit 7 of highMem[0x140] clear the byte is non-negative, and line timing and drawing
		// stop.
		if(highMem[0x140]>=0) return;
		int m=highMem[0x141]&3,ly=highMem[0x144]&255;
		lineCycles+=c>>doubleSpeed;
		// A visible line spends 80 cycles in mode 2 and runs to 252 in mode 3, then enters mode 0.
		// At that point it is drawn, and a per-line transfer copies one block.
		if(ly<144) {
			if(m==2&&lineCycles>=80) mode(3);
			else if(m==3&&lineCycles>=252) {mode(0); chip.line(ly); if(hdmaLeft>=0&&(highMem[0x155]&128)==0) hdma(1);}
		}
		if(lineCycles>=456) {
			lineCycles-=456; highMem[0x144]=(byte)(ly=ly<153?ly+1:0); lyc();
			if(ly==144) {mode(1); highMem[0x10f]|=1;} else if(ly<144) mode(2);
		}
	}
	/**
	 * For modes 0-2, requests bit 1 when enable bit 3+m of highMem[0x141] is set, e.g. bit 5 for
	 * mode 2.
	 */
	void mode(int m) {
		highMem[0x141]=(byte)(highMem[0x141]&0xfc|m);
		if(m<3&&(highMem[0x141]>>3+m&1)!=0) highMem[0x10f]|=2;
	}
	/**
	 * Called after ly or the compare byte highMem[0x145] changes; a match sets bit 2 and requests
	 * bit 1 if bit 6 is set.
	 */
	void lyc() {
		int s=highMem[0x141];
		if(highMem[0x144]==highMem[0x145]) {highMem[0x141]=(byte)(s|4); if((s&64)!=0) highMem[0x10f]|=2;} else highMem[0x141]=(byte)(s&~4);
	}
	/**
	 * Copies up to n 16-byte blocks via rd() into the current video bank, the destination wrapping
	 * within 8K. A write of 3 with bit 7 clear copies 4 blocks, ends with hdmaLeft -1 and leaves
	 * 0xff55 reading 0xff.
	 */
	void hdma(int n) {
		for(;n>0&&hdmaLeft>=0;n--,hdmaLeft--) for(int i=0;i<16;i++) ChipGrafico.videoRam[vramBank+(hdmaDst++&0x1fff)]=(byte)rd(hdmaSrc++&65535);
		highMem[0x155]=(byte)(hdmaLeft<0?255:hdmaLeft);
	}

	int rd(int a) {
		switch(a>>13) {
		case 0: case 1: return rom[bank0Offset+a]&255;
		case 2: case 3: return rom[bankOffset+(a&0x3fff)]&255;
		case 4: return ChipGrafico.videoRam[vramBank+(a&0x1fff)]&255;
		// Reads 0xff while RAM is off; mapper 2 keeps 512 half-bytes in ram, read with the top
		// nibble as 1s.
		case 5: return !ramOn?255:mbcType==2?(ram[a&511]|0xf0)&255:mbcType==3&&ramBank>7?rtcRegs[ramBank&7]&255:cartRam[cartRamAddr(a)]&255;
		}
		// Offsets with bit 12 clear go to the first 4K and the rest to wramBank, so 0xe000 upward
		// mirrors 0xc000.
		if(a<0xfe00) return mainRam[(a&0x1000)==0?a&0xfff:wramBank+(a&0xfff)]&255;
		switch(a) {
		case 0xff00:
			// Pressed keys read 0: bit 4 clear selects keys bits 0-3, bit 5 clear selects bits
			// 4-7, and both together AND the groups.
			int t=highMem[0x100],k=ChipGrafico.keys,c=15;
			if((t&16)==0) c&=~k;
			if((t&32)==0) c&=~(k>>4);
			return 0xc0|t&0x30|c&15;
		case 0xff04: return divider>>8;
		case 0xff0f: return (highMem[0x10f]|0xe0)&255;
		// Indexed by the low 6 bits of the byte just below; 0xff6b adds 64 for the second table.
		case 0xff69: case 0xff6b: return ChipGrafico.pal[(a&2)<<5|highMem[a-0xfe01]&63]&255;
		}
		return highMem[a-0xfe00]&255;
	}
	void wr(int a,int v) {
		byte b=(byte)v;
		switch(a>>13) {
		case 0: case 1: case 2: case 3: mbc(a,v&255); return;
		case 4: ChipGrafico.videoRam[vramBank+(a&0x1fff)]=b; return;
		case 5: if(ramOn) {if(mbcType==2) ram[a&511]=b; else if(mbcType==3&&ramBank>7) {rtcRegs[ramBank&7]=b; latch(true);} else cartRam[cartRamAddr(a)]=b;} return;
		}
		if(a<0xfe00) {mainRam[(a&0x1000)==0?a&0xfff:wramBank+(a&0xfff)]=b; return;}
		int i=a-0xfe00;
		switch(a) {
		// A transfer started with bits 7 and 0 completes at once: the received byte becomes 0xff,
		// bit 7 is cleared and bit 3 is requested.
		case 0xff02: if((v&0x81)==0x81) {highMem[0x101]=-1; b&=0x7f; highMem[0x10f]|=8;} break;
		case 0xff04: divider=timerCycles=0; return;
		case 0xff40: if(((highMem[0x140]^v)&128)!=0) {lineCycles=0; highMem[0x144]=0; highMem[0x141]=(byte)(highMem[0x141]&0xfc|v>>6&2); highMem[0x140]=b; lyc();} break;
		case 0xff41: b=(byte)(highMem[0x141]&7|v&0x78); break;
		case 0xff44: return;
		case 0xff45: highMem[i]=b; lyc(); return;
		case 0xff46: for(int j=0;j<160;j++) highMem[j]=(byte)rd(v<<8|j); break;
		case 0xff4d: b=(byte)(highMem[0x14d]&0x80|v&1); break;
		case 0xff4f: if(cgb) vramBank=(v&1)<<13; break;
		case 0xff55:
			if(!cgb) break;
			// Clearing bit 7 during a per-line transfer stops it, leaving bit 7 set over the
			// blocks left.
			if(hdmaLeft>=0&&v<128) {highMem[i]=(byte)(0x80|hdmaLeft); hdmaLeft=-1; return;}
			hdmaSrc=(highMem[0x151]&255)<<8|highMem[0x152]&0xf0; hdmaDst=(highMem[0x153]&0x1f)<<8|highMem[0x154]&0xf0; hdmaLeft=v&127;
			// Bit 7 clear copies every block now; with it set, tick() copies one per visible line.
			if(v<128) hdma(hdmaLeft+1); else highMem[i]=(byte)hdmaLeft;
			return;
		case 0xff69: case 0xff6b:
			int s=highMem[i-1];
			ChipGrafico.pal[(a&2)<<5|s&63]=b;
			// A negative index byte auto-increments its low 6 bits, 63 wrapping to 0.
			if(s<0) highMem[i-1]=(byte)(s&0xc0|s+1&63);
			break;
		case 0xff70: if(cgb) wramBank=((v&7)==0?1:v&7)<<12; break;
		}
		highMem[i]=b;
	}

	int n8() {int v=rd(pc); pc=pc+1&65535; return v;}
	int n16() {int v=n8(); return v|n8()<<8;}
	int reg8(int i) {return i==6?rd(rr(2)):regs[i];}
	void setReg8(int i,int v) {if(i==6) wr(rr(2),v&255); else regs[i]=v&255;}
	int rr(int p) {return p==3?sp:regs[p*2]<<8|regs[p*2+1];}
	void srr(int p,int v) {v&=65535; if(p==3) sp=v; else {regs[p*2]=v>>8; regs[p*2+1]=v&255;}}
	void push(int v) {sp=sp-1&65535; wr(sp,v>>8&255); sp=sp-1&65535; wr(sp,v&255);}
	int pop() {int v=rd(sp)|rd(sp+1&65535)<<8; sp=sp+2&65535; return v;}
	/**
	 * y bit 1 picks carry (bit 4) over zero (bit 7), and y bit 0 is the value required, so y=0
	 * needs zero clear and y=3 needs carry set.
	 */
	boolean cc(int y) {return (f>>((y&2)!=0?4:7)&1)==(y&1);}
	/**
	 * o: 0 add, 1 add with carry, 2 subtract, 3 subtract with borrow, 4 and, 5 xor, 6 or, 7
	 * compare, which flags as subtract but keeps A. f: 0x80 zero, 0x40 subtraction, 0x20 half
	 * carry, 0x10 carry; 0x0f+1 gives 0x10 with f=0x20.
	 */
	void alu(int o,int v) {
		int a=regs[7],c=f>>4&1,r;
		switch(o) {
		case 0: c=0;
		case 1: r=a+v+c; f=((a&15)+(v&15)+c>15?32:0)|(r>255?16:0); break;
		case 2: case 7: c=0;
		case 3: r=a-v-c; f=64|((a&15)-(v&15)-c<0?32:0)|(r<0?16:0); break;
		case 4: r=a&v; f=32; break;
		case 5: r=a^v; f=0; break;
		default: r=a|v; f=0;
		}
		if((r&=255)==0) f|=128;
		if(o!=7) regs[7]=r;
	}
	int rot(int y,int v) {
		int c=v&1;
		switch(y) {
		case 0: c=v>>7; v=v<<1|c; break;
		case 1: v=v>>1|c<<7; break;
		case 2: c=v>>7; v=v<<1|f>>4&1; break;
		case 3: v=v>>1|(f&16)<<3; break;
		case 4: c=v>>7; v<<=1; break;
		case 5: v=v>>1|v&128; break;
		case 6: c=0; v=v>>4|v<<4; break;
		default: v>>=1;
		}
		f=((v&=255)==0?128:0)|c<<4;
		return v;
	}
	/**
	 * Adds a signed byte to sp, taking half carry and carry from the unsigned low-byte sum: 0xfff8
	 * plus 8 gives 0 with both set.
	 */
	int spe() {int e=(byte)n8(); f=((sp&15)+(e&15)>15?32:0)|((sp&255)+(e&255)>255?16:0); return sp+e&65535;}

	int step() {
		// Pending means enabled and requested, bits 0-4; any pending one ends halt even with ime
		// off.
		int i=highMem[0x1ff]&highMem[0x10f]&31,o,y,p,v,c;
		boolean e=ei;
		ei=false;
		if(i!=0) {
			halt=false;
			// The lowest bit wins: its request is cleared and pc is pushed, so bit 2 jumps to
			// 0x50.
			if(ime) {for(o=0;(i>>o&1)==0;o++); ime=false; highMem[0x10f]&=~(1<<o); push(pc); pc=0x40+o*8; return 20;}
		}
		// e is the previous step's ei, so 0xfb enables interrupts only after the next instruction.
		if(e) ime=true;
		if(halt) return 4;
		o=n8(); y=o>>3&7; p=o>>4&3;
		if(o>=0x40&&o<0xc0) {
			if(o==0x76) {halt=true; return 4;}
			if(o<0x80) setReg8(y,reg8(o&7)); else alu(y,reg8(o&7));
			return (o&7)==6||o<0x80&&y==6?8:4;
		}
		c=CYCLES.charAt(o<0x40?o:o-0x80)-48;
		if(o<0x40) switch(o&7) {
			case 4: setReg8(y,v=reg8(y)+1&255); f=f&16|(v==0?128:0)|((v&15)==0?32:0); return c*4;
			case 5: setReg8(y,v=reg8(y)-1&255); f=f&16|64|(v==0?128:0)|((v&15)==15?32:0); return c*4;
			case 6: setReg8(y,n8()); return c*4;
			default: switch(o&15) {
				case 1: srr(p,n16()); return c*4;
				case 3: srr(p,rr(p)+1); return c*4;
				case 11: srr(p,rr(p)-1); return c*4;
				case 9: v=rr(2); i=rr(p); f=f&128|((v&0xfff)+(i&0xfff)>0xfff?32:0)|(v+i>0xffff?16:0); srr(2,v+i); return c*4;
				// Moves A through pair 0 or 1, or through pair 2, which then steps up for p=2 and
				// down for p=3: 0x22 stores A there and increments the pair.
				case 2: case 10: v=rr(p<2?p:2); if((o&8)==0) wr(v,regs[7]); else regs[7]=rd(v);
					if(p>1) srr(2,v+(p==2?1:-1));
					return c*4;
			}
		}
		switch(o) {
		case 0x07: case 0x0f: case 0x17: case 0x1f: regs[7]=rot(y,regs[7]); f&=16; break;
		case 0x08: v=n16(); wr(v,sp&255); wr(v+1&65535,sp>>8); break;
		// With bit 0 of highMem[0x14d] set the speed toggles, reported in bit 7 with bit 0
		// cleared.
		case 0x10: n8(); if(cgb&&(highMem[0x14d]&1)!=0) {doubleSpeed^=1; highMem[0x14d]=(byte)(doubleSpeed<<7);} break;
		case 0x18: v=(byte)n8(); pc=pc+v&65535; break;
		case 0x20: case 0x28: case 0x30: case 0x38: v=(byte)n8(); if(cc(y)) {pc=pc+v&65535; c++;} break;
		case 0x27:
			v=regs[7];
			// For A=0x9a after an add: being above 0x99 adds 0x60 and sets carry, and nibble 10
			// adds 6, giving 0x00.
			if((f&64)==0) {if((f&16)!=0||v>0x99) {v+=0x60; f|=16;} if((f&32)!=0||(v&15)>9) v+=6;}
			else {if((f&16)!=0) v-=0x60; if((f&32)!=0) v-=6;}
			f=f&80|((regs[7]=v&255)==0?128:0); break;
		case 0x2f: regs[7]^=255; f|=96; break;
		case 0x37: f=f&128|16; break;
		case 0x3f: f=(f&144)^16; break;
		case 0xc0: case 0xc8: case 0xd0: case 0xd8: if(cc(y)) {pc=pop(); c+=3;} break;
		case 0xd9: ime=true;
		case 0xc9: pc=pop(); break;
		case 0xc1: case 0xd1: case 0xe1: srr(p,pop()); break;
		case 0xf1: v=pop(); regs[7]=v>>8; f=v&0xf0; break;
		case 0xc5: case 0xd5: case 0xe5: push(rr(p)); break;
		case 0xf5: push(regs[7]<<8|f); break;
		case 0xc2: case 0xca: case 0xd2: case 0xda: v=n16(); if(cc(y)) {pc=v; c++;} break;
		case 0xc3: pc=n16(); break;
		case 0xe9: pc=rr(2); break;
		case 0xc4: case 0xcc: case 0xd4: case 0xdc: v=n16(); if(cc(y)) {push(pc); pc=v; c+=3;} break;
		case 0xcd: v=n16(); push(pc); pc=v; break;
		case 0xcb:
			o=n8(); i=o&7; v=reg8(i); y=o>>3&7;
			switch(o>>6) {
			case 0: setReg8(i,rot(y,v)); break;
			case 1: f=f&16|32|((v>>y&1)==0?128:0); return i==6?12:8;
			case 2: setReg8(i,v&~(1<<y)); break;
			default: setReg8(i,v|1<<y);
			}
			return i==6?16:8;
		case 0xe0: wr(0xff00|n8(),regs[7]); break;
		case 0xf0: regs[7]=rd(0xff00|n8()); break;
		case 0xe2: wr(0xff00|regs[1],regs[7]); break;
		case 0xf2: regs[7]=rd(0xff00|regs[1]); break;
		case 0xea: wr(n16(),regs[7]); break;
		case 0xfa: regs[7]=rd(n16()); break;
		case 0xe8: sp=spe(); break;
		case 0xf8: srr(2,spe()); break;
		case 0xf9: sp=rr(2); break;
		case 0xf3: ime=false; break;
		case 0xfb: ei=true; break;
		default:
			// Remaining 0xc7-pattern opcodes restart at o&0x38, and 0xc6-pattern ones apply alu y
			// to an immediate.
			if((o&0xc7)==0xc7) {push(pc); pc=o&0x38;}
			else if((o&0xc7)==0xc6) alu(y,n8());
		}
		return c*4;
	}
}
