/*
 * Interprets an 8-bit instruction set with prefix bytes 221, 253, 203 and 237, mapping the 64K
 * address space onto mem through the four 16K page offsets in pg, and renders its screen into
 * play.screen. execute() runs step() until t reaches tstatesPerInterrupt, then calls intr(),
 * pacing each such frame to 20 ms while play.znostop holds. load() and saveZ80() convert between
 * machine state and .sna or .z80 snapshots through snap and snapOff, which header(), unpack() and
 * pack() share. zxspstart() clears znostop before taking the monitor, so loading waits until
 * execute() has left its loop.
 */
import javax.microedition.lcdui.Graphics;
import java.io.InputStream;

// RAM: 48K mem[0..65535] is the address space (ROM at 0), the snapshot file at mem[81920..]; 128K mem is ROM 0, ROM 1, banks 0-7 of 16K each, the file in zx
class Z80 {
	ReadPlay play;
	byte[] mem=null,zx=null,snap;
	int zxfilesize;
	int[] keylines={255,255,255,255,255,255,255,255};
	/**
	 * zxspstart sets this to play.mhz*10000, so 4 gives the initial 40000.
	 */
	int tstatesPerInterrupt=40000;
	// R: B C D E H L F A IXh IXl IYh IYl; A_: the other set
	int[] R=new int[12],A_=new int[8],pg=new int[4],sz=new int[256],szp=new int[256],ay=new int[16];
	/**
	 * xo is 0, 4 or 6, the offset from H and L to the index pair. rr counts fetches in its low 7
	 * bits while r7 keeps bit 7, and t counts states within the frame.
	 */
	int pc,sp,ir,rr,r7,im,xo,t,p7,bord,ayr,frames,snapOff;
	boolean iff1,iff2,halt,z128;
	/**
	 * Flag masks for zero, carry, parity and sign; cc() indexes with y>>1 and takes y&1 as the
	 * state required.
	 */
	static final int[] CC={64,1,4,128};
	/**
	 * Base states of opcodes 0-63, then 192-255, each as char minus '0'.
	 */
	static final String TSTATES="4:7644744;764474"+"8:7644747;764474"+"7:@644747;@64474"+"7:=6;;:47;=64474"+"5::::;7;5::0:A7;"+"5::;:;7;54:;:07;"+"5::C:;7;54:4:07;"+"5::4:;7;56:4:07;",
		SNA_HEADER=" A@?>=<BC543210;:98  67",Z80_HEADER="761054       32=<?>A@CB;:98";

	Z80(ReadPlay play) {this.play=play;
		// Folds the bits down to bit 0 for parity: 3 has two bits set, so szp[3]=4.
		for(int i=0;i<256;i++) {int p=i^i>>4; p^=p>>2; p^=p>>1; sz[i]=i&168|(i==0?64:0); szp[i]=sz[i]|(~p&1)<<2;}
	}
	synchronized void loadrom() {
		z128=play.fz128; mem=zx=null;
		// In 48K mode the file starts at 81920, leaving 49216 bytes; zx is one byte longer than
		// the largest .sna size load() accepts.
		mem=new byte[z128?163840:131136]; if(z128) zx=new byte[147488];
		rom("/opense.rom",z128?16384:0); if(z128) rom("/opense-stub.rom",0);
		zxfilesize=0; reset();
	}
	void rom(String n,int o) {
		// Reads in a loop because read() may return fewer bytes; a missing resource leaves zeros.
		try {InputStream is=getClass().getResourceAsStream(n); for(int i=0,j;i<16384&&(j=is.read(mem,o+i,16384-i))>0;i+=j); is.close();} catch(Exception e) {}
	}
	void reset() {
		for(int i=0;i<12;i++) R[i]=A_[i&7]=0;
		// pg maps the address space straight onto mem[0..65535].
		R[6]=R[7]=A_[6]=A_[7]=255; pc=ir=rr=r7=im=t=bord=p7=0; sp=65535; iff1=iff2=halt=false;
		for(int i=0;i<8;i++) keylines[i]=255;
		for(int i=0;i<4;i++) pg[i]=i<<14;
		if(z128) page(0);
	}
	int bank(int n) {return 32768+(n<<14);}
	/**
	 * Ignored once bit 5 of p7 locks paging. Bit 4 of v picks ROM 1 and bits 0-2 the bank at
	 * 0xc000, so 0x13 maps ROM 1 and bank 3.
	 */
	void page(int v) {if((p7&32)==0) {p7=v; pg[0]=v<<10&16384; pg[1]=bank(5); pg[2]=bank(2); pg[3]=bank(v&7);}}
	int rd(int a) {return mem[pg[a>>14]+(a&16383)]&255;}
	/**
	 * Writes below 16384 are dropped, leaving ROM unchanged.
	 */
	void wr(int a,int v) {if(a>16383) mem[pg[a>>14]+(a&16383)]=(byte)v;}
	int rw(int a) {return rd(a)|rd(a+1&65535)<<8;}
	void ww(int a,int v) {wr(a,v&255); wr(a+1&65535,v>>8&255);}
	int nb() {int v=rd(pc); pc=pc+1&65535; return v;}
	int nw() {int v=nb(); return v|nb()<<8;}
	void push(int v) {sp=sp-2&65535; ww(sp,v);}
	int pop() {int v=rw(sp); sp=sp+2&65535; return v;}
	int rp(int p) {return p==3?sp:p==2?R[4+xo]<<8|R[5+xo]:R[p*2]<<8|R[p*2+1];}
	void srp(int p,int v) {if(p==3) sp=v&65535; else {p=p==2?4+xo:p*2; R[p]=v>>8&255; R[p+1]=v&255;}}
	/**
	 * Only registers 4 and 5 are redirected: with xo=4, register 4 is R[8].
	 */
	int reg8(int r) {return R[(r&6)==4?r+xo:r];}
	void setReg8(int r,int v) {R[(r&6)==4?r+xo:r]=v&255;}
	/**
	 * Adds a signed displacement and 8 states: 0x8000 with 0xfe gives 0x7ffe.
	 */
	int ea() {if(xo==0) return R[4]<<8|R[5]; t+=8; return (R[4+xo]<<8|R[5+xo])+(byte)nb()&65535;}
	boolean cc(int y) {return (R[6]&CC[y>>1])!=0==((y&1)!=0);}
	void ex(int i) {int v=R[i]; R[i]=A_[i]; A_[i]=v;}

	void alu(int o,int v) {
		int a=R[7],c=R[6]&1,r;
		switch(o) {
		case 0: c=0;
		// Carry is r>>8 and half carry bit 4 of a^v^r. Overflow is set when same-sign operands
		// give the other sign, and goes to bit 2.
		case 1: r=a+v+c; R[6]=sz[r&255]|r>>8|(a^v^r)&16|((a^~v)&(a^r)&128)>>5; R[7]=r&255; return;
		case 2: case 7: c=0;
		case 3: r=a-v-c; c=sz[r&255]|2|r>>8&1|(a^v^r)&16|((a^v)&(a^r)&128)>>5;
			// Compare keeps A and takes bits 5 and 3 from the operand.
			if(o==7) R[6]=c&~40|v&40; else {R[6]=c; R[7]=r&255;} return;
		case 4: R[7]=a&=v; R[6]=szp[a]|16; return;
		case 5: R[7]=a^=v; R[6]=szp[a]; return;
		default: R[7]=a|=v; R[6]=szp[a];
		}
	}
	/**
	 * Carry is kept; overflow is set only on 127 to 128 for inc and 128 to 127 for dec.
	 */
	int inc(int v) {v=v+1&255; R[6]=R[6]&1|sz[v]|(v==128?4:0)|((v&15)==0?16:0); return v;}
	int dec(int v) {v=v-1&255; R[6]=R[6]&1|sz[v]|2|(v==127?4:0)|((v&15)==15?16:0); return v;}
	/**
	 * Keeps sign, zero and parity, and returns the unmasked sum for srp() to wrap.
	 */
	int add16(int a,int v) {int r=a+v; R[6]=R[6]&196|r>>16|(a^v^r)>>8&16|r>>8&40; return r;}
	void adc16(int v,boolean m) {
		int a=R[4]<<8|R[5],c=R[6]&1,r=m?a-v-c:a+v+c;
		R[6]=(m?2:0)|r>>16&1|(a^v^r)>>8&16|r>>8&168|((r&65535)==0?64:0)|((m?a^v:a^~v)&(a^r)&32768)>>13; R[4]=r>>8&255; R[5]=r&255;
	}
	int rot(int o,int v) {
		// Carry out is bit 7 for even o (the left moves) and bit 0 for odd; o=6 shifts left
		// bringing in 1.
		int c=o%2==0?v>>7:v&1;
		switch(o) {
		case 0: v=v<<1|c; break;
		case 1: v=v>>1|c<<7; break;
		case 2: v=v<<1|R[6]&1; break;
		case 3: v=v>>1|(R[6]&1)<<7; break;
		case 4: v<<=1; break;
		case 5: v=v>>1|v&128; break;
		case 6: v=v<<1|1; break;
		default: v>>=1;
		}
		R[6]=szp[v&=255]|c; return v;
	}

	int in(int p) {
		// Even ports read the keyboard: each zero in the high byte ANDs in its row, so 0xfefe
		// reads keylines[0] alone.
		if((p&1)==0) {int v=255; for(int i=0;i<8;i++) if((p>>8+i&1)==0) v&=keylines[i]; return v;}
		if((p&255)==31) return 0;
		// Sound register reads need 128K mode, address bits 15 and 14 set and bit 1 clear.
		return z128&&(p&49154)==49152?ay[ayr]:255;
	}
	/**
	 * Even ports set the border; in 128K mode, ports with bits 15 and 1 clear write the paging
	 * byte.
	 */
	void out(int p,int v) {
		if((p&1)==0) bord=v&7;
		if(z128&&(p&32770)==0) page(v);
		if((p&49154)==49152) ayr=v&15;
		if((p&49154)==32768) ay[ayr]=v;
	}
	void intr() {
		if(!iff1) return;
		// A halted CPU sits on its halt opcode, so pc moves past it before the push.
		if(halt) {halt=false; pc=pc+1&65535;}
		iff1=iff2=false; rr++; push(pc);
		// Mode 2 jumps through the word at ir<<8|255, and other modes jump to 56.
		if(im==2) {pc=rw(ir<<8|255); t+=19;} else {pc=56; t+=13;}
	}

	void step() {
		int o=nb(),x,y,z,p,v,a; rr++; xo=0;
		// Chained prefixes keep only the last one, at 4 states each.
		while(o==221||o==253) {xo=o==221?4:6; t+=4; o=nb(); rr++;}
		if(o==203) {cb(); return;}
		if(o==237) {xo=0; ed(); return;}
		x=o>>6; y=o>>3&7; z=o&7; p=y>>1;
		// The table covers x 0 and 3; memory operands in x 1 and 2 cost 7 and others 4, and extra
		// states are added where branches are taken.
		t+=x==0||x==3?TSTATES.charAt(o&63|o>>1&64)-48:x==1&&y==6||z==6?7:4;
		// For x=1, memory forms use R[y] or R[z] without index redirection.
		if(x==1) {
			// Halt leaves pc on itself and, unless play.floop, skips to the frame's end, counting
			// one refresh per 4 states.
			if(o==118) {pc=pc-1&65535; halt=true; if(!play.floop&&t<tstatesPerInterrupt) {rr+=tstatesPerInterrupt-t>>2; t=tstatesPerInterrupt;}}
			else if(z==6) R[y]=rd(ea()); else if(y==6) wr(ea(),R[z]); else setReg8(y,reg8(z));
			return;
		}
		if(x==2) {alu(y,z==6?rd(ea()):reg8(z)); return;}
		if(x==0) switch(z) {
		case 0:
			// y=1 swaps F and A with the other set, y=2 decrements B and jumps while nonzero, y=3
			// always jumps, and 4-7 test zero or carry; taken jumps add 5.
			if(y==1) {ex(6); ex(7);}
			else if(y>1) {v=(byte)nb(); if(y==2?(R[0]=R[0]-1&255)!=0:y==3||cc(y-4)) {pc=pc+v&65535; t+=5;}}
			return;
		case 1: if((y&1)==0) srp(p,nw()); else srp(2,add16(rp(2),rp(p))); return;
		// p 0 and 1 address through BC or DE, and p 2 and 3 through an immediate, moving HL or the
		// index pair for p=2 and A for p=3.
		case 2: a=p==0?rp(0):p==1?rp(1):nw();
			if(p==2) {if(y==4) ww(a,rp(2)); else srp(2,rw(a));} else if((y&1)==0) wr(a,R[7]); else R[7]=rd(a);
			return;
		case 3: srp(p,rp(p)+((y&1)==0?1:-1)); return;
		case 4: case 5: if(y==6) {a=ea(); wr(a,z==4?inc(rd(a)):dec(rd(a)));} else setReg8(y,z==4?inc(reg8(y)):dec(reg8(y))); return;
		case 6: if(y==6) {a=ea(); wr(a,nb());} else setReg8(y,nb()); return;
		default:
			v=R[6]; a=R[7];
			switch(y) {
			// For A=0x9a after an add with no flags: nibble 10 gives 6, and being above 153 adds
			// 0x60 and carry, so A becomes 0.
			case 4: z=0; if((v&16)!=0||(a&15)>9) z=6; if((v&1)!=0||a>153) {z|=96; v|=1;}
				o=(v&2)!=0?a-z&255:a+z&255; R[7]=o; R[6]=szp[o]|v&3|(a^o)&16; return;
			case 5: R[7]=a^=255; R[6]=v&197|18|a&40; return;
			case 6: R[6]=v&196|a&40|1; return;
			case 7: R[6]=(v&197|a&40|(v&1)<<4)^1; return;
			// Rotates of A keep sign, zero and parity.
			default: R[7]=rot(y,a); R[6]=v&196|R[6]&41;
			}
			return;
		}
		switch(z) {
		case 0: if(cc(y)) {pc=pop(); t+=6;} return;
		// For odd y: p 0 returns, 1 swaps B-L with the other set, 2 jumps to HL or the index pair,
		// and 3 loads sp from it.
		case 1:
			if((y&1)==0) {v=pop(); if(p==3) {R[7]=v>>8; R[6]=v&255;} else srp(p,v);}
			else if(p==0) pc=pop(); else if(p==1) {for(v=0;v<6;v++) ex(v);} else if(p==2) pc=rp(2); else sp=rp(2);
			return;
		case 2: a=nw(); if(cc(y)) pc=a; return;
		case 3: switch(y) {
			case 0: pc=nw(); return;
			case 2: out(R[7]<<8|nb(),R[7]); return;
			case 3: R[7]=in(R[7]<<8|nb()); return;
			case 4: v=rw(sp); ww(sp,rp(2)); srp(2,v); return;
			case 5: v=rp(1); R[2]=R[4]; R[3]=R[5]; R[4]=v>>8; R[5]=v&255; return;
			// y 6 and 7 clear or set both interrupt flags; y=1 is prefix 203, handled earlier.
			default: iff1=iff2=y==7;
			} return;
		case 4: a=nw(); if(cc(y)) {push(pc); pc=a; t+=7;} return;
		// Odd y 3, 5 and 7 are prefixes handled earlier, so only y=1 calls.
		case 5: if(y==1) {a=nw(); push(pc); pc=a;} else push(p==3?R[7]<<8|R[6]:rp(p)); return;
		case 6: alu(y,nb()); return;
		default: push(pc); pc=y<<3;
		}
	}

	void cb() {
		// With an index prefix the displacement comes before the opcode byte, so ea() runs first.
		int a=xo!=0?ea():R[4]<<8|R[5],o=nb(),y=o>>3&7,z=o&7,x=o>>6,v=xo!=0||z==6?rd(a):R[z];
		if(xo==0) rr++;
		t+=xo!=0?(x==1?8:11):z==6?(x==1?12:15):8;
		switch(x) {
		case 0: v=rot(y,v); break;
		// Zero and parity (68) show a clear bit, and sign only bit 7 set; bits 5 and 3 come from
		// the value.
		case 1: R[6]=R[6]&1|16|v&40|((v&1<<y)==0?68:0)|v&1<<y&128; return;
		case 2: v&=~(1<<y); break;
		default: v|=1<<y;
		}
		// Index forms also copy the result into R[z] unless z is 6.
		if(xo!=0||z==6) wr(a,v);
		if(z!=6) R[z]=v;
	}

	void ed() {
		int o=nb(),y=o>>3&7,z=o&7,p=y>>1,v,a; rr++;
		// Block operations are 160-191 with bit 2 clear; other opcodes outside 64-127 only cost 8
		// states.
		if(o>159&&o<192&&(o&4)==0) {blk(o); return;}
		t+=8;
		if(o<64||o>127) return;
		switch(z) {
		case 0: v=in(R[0]<<8|R[1]); R[6]=R[6]&1|szp[v]; if(y!=6) R[y]=v; t+=4; return;
		case 1: out(R[0]<<8|R[1],y==6?0:R[y]); t+=4; return;
		case 2: adc16(rp(p),(y&1)==0); t+=7; return;
		case 3: a=nw(); if((y&1)==0) ww(a,rp(p)); else srp(p,rw(a)); t+=12; return;
		case 4: v=R[7]; R[7]=0; alu(2,v); return;
		case 5: iff1=iff2; pc=pop(); t+=6; return;
		// y&3 of 0 or 1 gives mode 0, 2 gives mode 1 and 3 gives mode 2.
		case 6: im=(y&3)<2?0:(y&3)-1; return;
		default:
			t++; v=R[7];
			switch(y) {
			case 0: ir=v; return;
			// Loading the refresh byte keeps bit 7 apart in r7, and reading it back combines r7
			// with the low 7 bits.
			case 1: rr=v; r7=v&128; return;
			// Reading ir or the refresh byte copies iff2 into bit 2.
			case 2: case 3: R[7]=v=y==2?ir:rr&127|r7; R[6]=R[6]&1|sz[v]|(iff2?4:0); return;
			case 4: case 5: a=R[4]<<8|R[5]; o=rd(a); t+=9;
				if(y==4) {wr(a,(v<<4|o>>4)&255); v=v&240|o&15;} else {wr(a,(o<<4|v&15)&255); v=v&240|o>>4;}
				R[7]=v; R[6]=R[6]&1|szp[v];
			}
		}
	}
	int bc() {int v=(R[0]<<8|R[1])-1&65535; R[0]=v>>8; R[1]=v&255; return v;}
	void blk(int o) {
		// Bit 3 steps downward; j picks copy, compare, input or output.
		int d=(o&8)==0?1:-1,j=o&3,v,n;
		boolean c;
		for(;;) {
			int hl=R[4]<<8|R[5];
			t+=16;
			if(j==0) {v=rd(hl); n=R[2]<<8|R[3]; wr(n,v); n+=d; R[2]=n>>8&255; R[3]=n&255; c=bc()!=0; v+=R[7]; R[6]=R[6]&193|(c?4:0)|v&8|(v&2)<<4;}
			else if(j==1) {v=rd(hl); n=R[7]-v; v=(R[7]^v^n)&16; c=bc()!=0; R[6]=R[6]&1|2|v|sz[n&255]&~40|(c?4:0); v=n-(v>>4); R[6]|=v&8|(v&2)<<4; c&=(n&255)!=0;}
			else {if(j==2) wr(hl,in(R[0]<<8|R[1])); R[0]=R[0]-1&255; if(j==3) out(R[0]<<8|R[1],rd(hl)); R[6]=R[6]&1|sz[R[0]]|2; c=R[0]!=0;}
			hl+=d; R[4]=hl>>8&255; R[5]=hl&255;
			// Forms below 176 run once; repeats end when the count runs out or, for compare, on a
			// match.
			if(o<176||!c) return;
			t+=5;
			// With play.ldir, pc backs up 2 so later steps repeat the instruction and interrupts
			// can come between passes; otherwise it loops here, counting two refreshes per pass.
			if(play.ldir) {pc=pc-2&65535; return;}
			rr+=2;
		}
	}

	void execute() {
		synchronized(this) {
			long n=System.currentTimeMillis();
			while(play.znostop) {
				while(t<tstatesPerInterrupt&&play.znostop) step();
				if(!play.znostop) break;
				// Leftover states carry into the next frame.
				t-=tstatesPerInterrupt; frames++; intr();
				// Each frame is due 20 ms after the last; being over 100 ms late moves the
				// schedule to now rather than catching up.
				long w=(n+=20)-System.currentTimeMillis();
				if(w>0) try {Thread.sleep(w);} catch(InterruptedException e) {}
				else if(w<-100) n-=w;
			}
		}
	}

	int snapByte(int i) {return snap[snapOff+i]&255;}
	int snapWord(int i) {return snapByte(i)|snapByte(i+1)<<8;}
	void setSnapWord(int i,int v) {snap[snapOff+i]=(byte)v; snap[snapOff+i+1]=(byte)(v>>8);}
	// header bytes <-> registers: a char c>='0' at position i means R[c-'0'] (c-'0'>=12: A_[c-'<'])
	void header(String s,boolean save) {
		for(int i=0;i<s.length();i++) {int c=s.charAt(i)-48; if(c>=0) {if(save) snap[snapOff+i]=(byte)(c<12?R[c]:A_[c-12]); else if(c<12) R[c]=snapByte(i); else A_[c-12]=snapByte(i);}}
	}
	int unpack(int i,int e,int a,int n,boolean z) {
		for(n+=a;a<n&&i<e;) {
			// With z, 237 237 count value expands to count copies, so 237 237 5 0 writes five
			// zeros. Writes go through pg, so pg[3] can redirect the top window.
			int v=snapByte(i++),c=1;
			if(z&&v==237&&i+2<e&&snapByte(i)==237) {c=snapByte(i+1); v=snapByte(i+2); i+=3;}
			while(c-->0&&a<n) mem[pg[a>>14]+(a++&16383)]=(byte)v;
		}
		return i;
	}
	/**
	 * load() restores pg[3] afterwards.
	 */
	int unpackPage(int q,int i,int e,boolean z) {pg[3]=q; return unpack(i,e,49152,16384,z);}

	void zxspstart(boolean restart) {
		// Stopping execute() first lets it release the monitor waited on below.
		play.znostop=false;
		synchronized(this) {
			tstatesPerInterrupt=play.mhz*10000;
			if(mem==null) loadrom();
			// Any runtime exception while loading ends in reset().
			if(restart) try {load(zxfilesize);} catch(RuntimeException e) {reset();}
		}
	}
	// the snapshot of n bytes in the buffer: .sna by its size, else .z80 v1 (v=1), v2, v3
	void load(int n) {
		int i,v=0;
		snap=z128?zx:mem; snapOff=z128?0:81920;
		// The three exact sizes mark .sna: one 48K and two 128K.
		boolean sna=n==49179||n==131103||n==147487,m;
		if(n<31) {reset(); return;}
		// A nonzero pc word means version 1; an extra header length of 23 means version 2, else
		// version 3.
		if(!sna) v=snapWord(6)!=0?1:snapWord(30)==23?2:3;
		// Treated as 128K when the .sna is longer than 48K, or when the hardware byte is at least
		// 3 in version 2 or 4 in version 3.
		m=sna?n>49179:v>1&&snapByte(34)>=(v==2?3:4);
		// A 128K snapshot in 48K mode keeps the file in b while loadrom() rebuilds mem and zx.
		if(m&&!z128) {byte[] b=new byte[n]; System.arraycopy(snap,snapOff,b,0,n); play.fz128=true; loadrom(); System.arraycopy(b,0,zx,0,n); zxfilesize=n; snap=zx; snapOff=0;}
		reset();
		for(i=z128?32768:16384;i<(z128?163840:65536);i++) mem[i]=0;
		// A 48K snapshot in 128K mode gets 48: ROM 1, bank 0 and paging locked.
		int px=m?snapByte(sna?49181:35):48,s1,s2,s3;
		if(z128) page(px);
		// s1-s3 are the windows at 0x4000, 0x8000 and 0xc000, used for 48K page numbers 8, 4 and
		// 5.
		s1=pg[1]; s2=pg[2]; s3=pg[3];
		if(sna) {
			header(SNA_HEADER,false); ir=snapByte(0); iff1=iff2=(snapByte(19)&4)!=0; rr=snapByte(20); r7=rr&128; sp=snapWord(23); im=snapByte(25)&3; bord=snapByte(26)&7;
			// For 128K, banks 5, 2 and the paged bank come first, then pc, the paging byte and the
			// other banks in order.
			if(m) {
				i=px&7; unpackPage(bank(5),27,n,false); unpackPage(bank(2),16411,n,false); unpackPage(bank(i),32795,n,false); pc=snapWord(49179);
				for(int j=0,p=49183;j<8;j++) if(j!=2&&j!=5&&j!=i) p=unpackPage(bank(j),p,n,false);
			} else {unpack(27,n,16384,49152,false); pc=pop();}
		} else {
			// A byte 12 of 255 reads as 1; its bit 0 is refresh bit 7, bits 1-3 the border and bit
			// 5 compression in version 1.
			header(Z80_HEADER,false); pc=snapWord(6); sp=snapWord(8); ir=snapByte(10); rr=snapByte(11)&127; i=snapByte(12); if(i==255) i=1; r7=(i&1)<<7; bord=i>>1&7;
			iff1=snapByte(27)!=0; iff2=snapByte(28)!=0; im=snapByte(29)&3;
			if(v==1) unpack(30,n,16384,49152,(i&32)!=0);
			else {
				pc=snapWord(32); ayr=snapByte(38)&15; for(i=0;i<16;i++) ay[i]=snapByte(39+i);
				// Each block holds a 16-bit length, a page number and data; length 65535 means
				// 16384 raw bytes, and unknown pages are skipped.
				for(i=32+snapWord(30);i+3<=n;) {
					int l=snapWord(i),p=snapByte(i+2),q=m?(p>2&&p<11?bank(p-3):-1):p==8?s1:p==4?s2:p==5?s3:-1,e=l==65535?i+16387:i+3+l;
					if(q>=0) unpackPage(q,i+3,e<n?e:n,l!=65535);
					i=e;
				}
			}
		}
		if(z128) {p7=0; page(px);} else pg[3]=49152;
		t=0; halt=false;
	}

	int pack(int q,int l,int p,int lim) {
		for(int e=q+l;q<e;) {
			// Fails with -1 when fewer than 4 bytes of room remain.
			if(p>lim-4) return -1;
			int v=mem[q]&255,c=1;
			while(q+c<e&&c<255&&(mem[q+c]&255)==v) c++;
			// Runs over 4, or any repeated 237, become 237 237 count value, so eight zeros give
			// 237 237 8 0. A lone 237 takes the next byte literally, so no run code directly
			// follows it.
			if(c>4||v==237&&c>1) {snap[snapOff+p++]=(byte)237; snap[snapOff+p++]=(byte)237; snap[snapOff+p++]=(byte)c; snap[snapOff+p++]=(byte)v; q+=c;}
			else {snap[snapOff+p++]=(byte)v; q++; if(v==237&&q<e) snap[snapOff+p++]=mem[q++];}
		}
		return p;
	}
	void copyPage(int q,int p) {System.arraycopy(mem,q,snap,snapOff+p,16384);}

	void saveZ80(byte[] b,int o) {
		synchronized(this) {
			snap=b; snapOff=o;
			boolean sna=play.fsna;
			int n,i;
			for(i=0;i<87;i++) b[o+i]=0;
			if(sna) {
				header(SNA_HEADER,true); b[o]=(byte)ir; b[o+19]=(byte)(iff2?4:0); b[o+20]=(byte)(rr&127|r7); b[o+25]=(byte)im; b[o+26]=(byte)bord;
				if(z128) {
					i=p7&7; copyPage(bank(5),27); copyPage(bank(2),16411); copyPage(bank(i),32795); setSnapWord(23,sp); setSnapWord(49179,pc); b[o+49181]=(byte)p7; b[o+49182]=0; n=49183;
					for(int j=0;j<8;j++) if(j!=2&&j!=5&&j!=i) {copyPage(bank(j),n); n+=16384;}
				} else {
					// A 48K .sna has no pc field: pc is pushed only into the saved image at sp-2,
					// skipping bytes that land in ROM.
					System.arraycopy(mem,16384,b,o+27,49152); setSnapWord(23,sp-2&65535); n=49179;
					for(int j=0;j<2;j++) {int a=sp-2+j&65535; if(a>16383) b[o+a+27-16384]=(byte)(pc>>8*j);}
				}
			} else {
				header(Z80_HEADER,true); setSnapWord(8,sp); b[o+10]=(byte)ir; b[o+11]=(byte)rr; b[o+12]=(byte)(r7>>7|bord<<1); b[o+27]=(byte)(iff1?1:0); b[o+28]=(byte)(iff2?1:0); b[o+29]=(byte)im;
				if(z128) {
					// 54 extra header bytes bring the header to 86 before the pages.
					setSnapWord(30,54); setSnapWord(32,pc); b[o+34]=4; b[o+35]=(byte)p7; b[o+37]=4; b[o+38]=(byte)ayr; for(i=0;i<16;i++) b[o+39+i]=(byte)ay[i];
					n=86;
					for(i=0;i<8;i++) {
						int e=pack(bank(i),16384,n+3,n+16387);
						// A page that doesn't pack below 16384 bytes is stored raw with length
						// 65535; each page is numbered i+3.
						if(e<0) {copyPage(bank(i),n+3); e=n+16387; setSnapWord(n,65535);} else setSnapWord(n,e-n-3);
						b[o+n+2]=(byte)(i+3); n=e;
					}
				} else {
					setSnapWord(6,pc);
					// Packing sets bit 5 of byte 12 and ends with 0 237 237 0; if it fails, the
					// 49152 raw bytes end at 49182.
					n=pack(16384,49152,30,b.length-o-4);
					if(n<0) {System.arraycopy(mem,16384,b,o+30,49152); n=49182;}
					else {b[o+12]|=32; b[o+n]=0; b[o+n+1]=b[o+n+2]=(byte)237; b[o+n+3]=0; n+=4;}
				}
			}
			zxfilesize=n;
		}
	}

	/**
	 * 128K mode shows bank 7 when bit 3 of p7 is set, else bank 5.
	 */
	int screenBase() {return z128?bank((p7&8)!=0?7:5):16384;}
	int pixel(int s,int x,int y) {
		// Attributes take 32 bytes per 8 rows. Bitmap rows interleave: y bits 6-7 step 2048, bits
		// 0-2 step 256 and bits 3-5 step 32.
		int at=mem[s+6144+(y>>3<<5)+(x>>3)],b=mem[s+((y&192)<<5|(y&7)<<8|(y&56)<<2|x>>3)]>>7-(x&7)&1;
		// Flash inverts for 16 frames out of every 32.
		if((at&128)!=0&&(frames&16)!=0) b^=1;
		int c=b!=0?at&7:at>>3&7;
		// Colour bit 1 is red, bit 2 green and bit 0 blue, times 255 when bright else 205: bright
		// 2 gives 0xff0000.
		return ((c&2)<<15|(c&4)<<6|c&1)*((at&64)!=0?255:205);
	}
	// phone pixel x,y: u=ZX x axis, v=ZX y axis (turned: u down the screen, v from the right edge)
	void draw(boolean r,int ox,int oy,int n,int d,int U,int V,int tp) {
		int w=play.width,h=play.height,s=screenBase(),i=0;
		for(int y=0;y<h;y++) for(int x=0;x<w;x++,i++) {
			int u=r?y:x,v=r?w-1-x:y-tp,a=ox+u*n/d,b=oy+v*n/d;
			play.screen[i]=v>=0&&u<U&&v<V&&a<256&&b<192?pixel(s,a,b):0;
		}
	}
	void zxpaint(Graphics g) {draw(true,play.minx<<3,play.miny<<3,1,1,play.maxx<<3,play.maxy<<3,0);}
	/**
	 * Fits 256 columns into u pixels, the smaller of the height and 4/3 of the width.
	 */
	void zxpaintsmall(Graphics g) {int u=Math.min(play.height,play.width*4/3); draw(true,0,0,256,u,u,u*3/4,0);}
	/**
	 * Draws unrotated, scaled to the width and centred vertically by tp.
	 */
	void zxpaintrotate(Graphics g) {int w=play.width; draw(false,0,0,256,w,w,w*3/4,(play.height-w*3/4)/2);}
}
