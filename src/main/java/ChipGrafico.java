/*
 * Draws one display line at a time from the CPU's video RAM, palettes and sprite table into
 * backBuffer, turned so that lines become columns. It also keeps the button bitmask that CPU.rd()
 * reads. CPU.tick() calls line(ly) after each visible line and vblank() once per frame, and both
 * rely on state shared statically with CPU.
 */
import javax.microedition.lcdui.Canvas;

class ChipGrafico {
	static int[] backBuffer;
	static byte[] videoRam,pal=new byte[128];
	static int width=132,height=160,keys,released,clearing;
	static final int[] SHADES={0xffffff,0xaaaaaa,0x555555,0};
	int windowLine;
	int[] bgIndex=new int[160],bgColor=new int[160],lineBuf=new int[160],sprites=new int[10];

	ChipGrafico(Object x) {}

	// d-pad turned with the picture (phone right = up, up = left); A 5/fire, B 0, Select *, Start #
	void keyGB(int sym, int ga, boolean pressed) {
		// Values: 1 down, 2 up, 4 right, 8 left, and 16, 32, 64, 128 for the buttons; a press also
		// sets request bit 4 in CPU.highMem[0x10f].
		int b=sym=='5'||sym==ReadPlay.K_FIRE||ga==Canvas.FIRE?16:sym=='0'?32:sym=='*'?64:sym=='#'?128:sym==ReadPlay.K_UP||sym=='2'||ga==Canvas.UP?2:sym==ReadPlay.K_RIGHT||sym=='6'||ga==Canvas.RIGHT?4:sym==ReadPlay.K_DOWN||sym=='8'||ga==Canvas.DOWN?1:sym==ReadPlay.K_LEFT||sym=='4'||ga==Canvas.LEFT?8:0;
		if(b==0) return;
		if(pressed) {keys|=b; released&=~b; clearing&=~b; CPU.highMem[0x10f]|=16;} else released|=b;
	}
	/**
	 * A release takes effect at the second vblank after it, so every press lasts at least one
	 * frame; pressing again cancels it.
	 */
	void vblank() {keys&=~clearing; clearing=released; released=0;}

	/**
	 * Takes 15-bit little-endian colour, 5 bits per channel shifted up 3: 0x7fff gives 0xf8f8f8.
	 */
	int cgbColor(int i) {int c=pal[i*2]&255|(pal[i*2+1]&255)<<8; return (c&31)<<19|(c>>5&31)<<11|(c>>10&31)<<3;}

	void line(int ly) {
		byte[] h=CPU.highMem,v=videoRam;
		boolean g=CPU.cgb,iw;
		int l=h[0x140],x,c,a,t,y,b,k,i,wx=(h[0x14b]&255)-7,n=0,z=(l&4)!=0?16:8;
		boolean w=(l&32)!=0&&ly>=(h[0x14a]&255)&&wx<160;
		if(ly==0) windowLine=0;
		for(x=0;x<160;x++) {
			c=a=0;
			if(g||(l&1)!=0) {
				iw=w&&x>=wx;
				int mx=iw?x-wx:x+h[0x143]&255,my=iw?windowLine:ly+h[0x142]&255;
				t=((l&(iw?64:8))!=0?0x1c00:0x1800)+(my>>3)*32+(mx>>3);
				if(g) a=v[t+0x2000];
				t=v[t]&255;
				t=((l&16)!=0?t:256+(byte)t)*16+((a&8)<<10)+((a&64)!=0?7-(my&7):my&7)*2;
				b=(a&32)!=0?mx&7:7-(mx&7);
				c=v[t]>>b&1|(v[t+1]>>b&1)<<1;
			}
			bgIndex[x]=c|a&128;
			lineBuf[x]=bgColor[x]=g?cgbColor((a&7)*4+c):SHADES[h[0x147]>>c*2&3];
		}
		if(w) windowLine++;
		if((l&2)!=0) {
			for(i=0;i<160&&n<10;i+=4) if((y=ly-(h[i]&255)+16)>=0&&y<z) sprites[n++]=i;
			// Without cgb, sprites sorted by x are drawn from the end, so the smallest x ends on
			// top.
			if(!g) for(i=1;i<n;i++) for(k=i;k>0&&(h[sprites[k-1]+1]&255)>(h[sprites[k]+1]&255);k--) {t=sprites[k]; sprites[k]=sprites[k-1]; sprites[k-1]=t;}
			while(--n>=0) {
				i=sprites[n]; a=h[i+3]; y=ly-(h[i]&255)+16;
				if((a&64)!=0) y=z-1-y;
				t=((h[i+2]&255)&(z==16?254:255))*16+y*2+(g&&(a&8)!=0?0x2000:0);
				for(k=0;k<8;k++) {
					x=(h[i+1]&255)-8+k;
					b=(a&32)!=0?k:7-k;
					if(x<0||x>159||(c=v[t]>>b&1|(v[t+1]>>b&1)<<1)==0) continue;
					lineBuf[x]=(bgIndex[x]&3)!=0&&(g?(l&1)!=0&&((a|bgIndex[x])&128)!=0:(a&128)!=0)?bgColor[x]:g?cgbColor(32+(a&7)*4+c):SHADES[h[(a&16)!=0?0x149:0x148]>>c*2&3];
				}
			}
		}
		y=width-1-ly*width/144;
		for(x=0;x<160;x++) backBuffer[x*width+y]=lineBuf[x];
	}
}
