/*
 * A MIDlet canvas that runs the app's frame loop on its own thread and moves through screens by an
 * integer state: startup loading, language choice, splash, title, board screens, the running
 * GameWorld, and a pause screen. Each frame, run() calls update() and then refresh(), and that
 * paints the same state synchronously. Key events are folded into shared static bitmasks that
 * update code consumes. Static helpers cover text layout and wrapping with either the bitmap font
 * or a system Font, 8-bit fixed-point math with a degree sine table, and small array utilities.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Util extends Config implements Runnable, CommandListener {

	private boolean soundPending;
	public static boolean pauseRequested;
	public static boolean loopActive;
	public static boolean updatesSuspended;
	public static int resumeMusic=-1;
	public static boolean soundOn=true;
	public static boolean vibrationOn=true;
	
	public GameWorld world;
	
	public static Display display;
	public static Board midlet;
	public static Util mainCanvas;
	public static Random random=new Random();
	public static int frameCount;
	private long splashStart;
	public static ImageSet[] tipIcons;
	public static ImageSet[] arrows;
	public static ImageSet titleImage;
	public static ImageSet menuBackground;
	public ImageSet titleBackground;
	public ImageSet spareImage;
	private ImageSet brandImage;
	/**
	 * State codes used by update() and paint(): 0 startup, 1 language picker, 2 title, 4 paused, 5
	 * splash, 6 Board screen, 10 running GameWorld; -1 until run() sets 0.
	 */
	public static int state=-1;
	/**
	 * The map engine's mode, handed to Board.setMode when a chapter starts.
	 */
	public static int loadMode;
	public static int savedState;
	public static boolean loading;
	
	private static short sineTable[];
	private static final byte atanTable[]={45,27,18,14,11,9,8,7,6,6,63
		,45,34,27,22,18,16,14,13,11,72,56,45,37,
		31,27,23,21,18,17,76,63,53,45,39,34,30,
		27,24,22,79,68,59,51,45,40,36,32,29,27,
		81,72,63,56,50,45,41,37,34,31,82,74,67,
		60,54,49,45,41,38,35,83,76,69,63,58,53,
		49,45,42,39,84,77,72,66,61,56,52,48,45,
		42,84,79,73,68,63,59,55,51,48,45};
	
	public int baseX;
	public int baseY;
	public int baseFixedX;
	public int baseFixedY;

	private int selection;
	private int slide;
	private ImageSet[] flags;

	private static final String[] langFiles={"lang.dat",
		"fr.dat","de.dat","it.dat","es.dat","pt.dat"};
	
	public static String[] pauseLines;
	
	public static String langPath;

	public static boolean mirrored;
	public int demoMode;
	
	public String message;

	/**
	 * Evaluated at class load from useBitmapFont, then computed again in init() once the bitmap
	 * font is loaded.
	 */
	public static int lineHeight=useBitmapFont? Board.bitmapFontHeight:smallFontHeight;
	
	public static boolean upsell;
	
	public static boolean upsellShown;

	/**
	 * keysDown holds bits for keys currently held, while keysPressed latches presses until a check
	 * consumes them; both are bitmasks produced by mapKey.
	 */
	public static int keysDown;
	public static int keysPressed;
	public static final int[] cheatCode={16384,4,8,4,
		4,8,8,16384};
	public static int cheatIndex;
	public static int lastKey;
	public static boolean cheat;
	public static boolean chooseChapter;
	public static boolean questComplete;
	public static boolean fastWalk;
	public boolean altPrompt;
	public boolean timedMessage;
	public String[] messageLines;
	public long messageDeadline;
	public static final String[] cheatLabels={"CHEAT (# exits)",
		"9 choose ch ","1 fast wlk ",
		"0 quest complete ","3 shell",
		"2 day","4 hour"};
	public static final char[] scaleFactor={'C','d','\u0086'};

	/**
	 * Making itself the current Displayable and starting the loop thread is all the setup done
	 * here; the real loading happens in init(), because run() sets state 0 and the first update()
	 * dispatches to it.
	 */
	public Util(Board midlet){
		baseX=90;
		baseY=65;
		baseFixedX=112640;
		baseFixedY=-47104;
		messageDeadline=-1;
		
		Util.midlet=midlet;
		mainCanvas=this;
		display=Display.getDisplay(midlet);
		display.setCurrent(this);
		
		new Thread(this).start();
	}

	private void init(){
		showLoading();
		
		Board.openPack("/res_0.pak");
		arrows=new ImageSet("ma.png").splitByColumns(4);
		tipIcons=new ImageSet("tips.png").splitByColumns(5);
		
		if(useBitmapFont){
			Board.initFont(Board.loadResource("font.bft"),Board.loadResource("font.png"));
		}
		// Recomputed here because the static initializer read useBitmapFont before the font was
		// loaded.
		lineHeight=useBitmapFont? Board.bitmapFontHeight:smallFontHeight;
		
		String v;
		if((v=midlet.getAppProperty("ms-skPos"))!=null)
			mirrored=v.trim().equals("1");
		
		v=appProperty("ms-upSell");
		String v2=appProperty("ms-upSellUrl");
		// Upsell is enabled only when both properties exist and ms-upSell is exactly "1".
		if(v!=null&&v2!=null)
			upsell=v.equals("1");
		
		// demoMode keeps its default 0 when the property is absent; any nonzero value makes
		// paintTitle draw the demo notice and checkDemo switch screens.
		if((v=appProperty("ms-demoMode"))!=null)
			demoMode=Integer.valueOf(v).intValue();
		
		Board.initProgress(0);
		Board.initOptions(0);
		Board.reset(true);
		
		selectLanguage();
	}
	
	public final void startGame(int levelId){
		showLoading();
		
		musicCommand(1);
		// Collecting garbage before building the new world lets memory from the previous screens
		// be reclaimed first.
		System.gc();
		world=new GameWorld(levelId);
		Board.showScreen(8,true);
		state=10;
	}

	public final void startTitle(){
		showLoading();
		
		initSineTable();
		Board.openPack("/res_0.pak");
		brandImage=new ImageSet("br.png");
		menuBackground=new ImageSet("mb.png");
		titleBackground=new ImageSet("sp.png");
		titleImage=new ImageSet("title.png");
		musicCommand(0);
		selection=0;
		splashStart=System.currentTimeMillis();
     
		clearKeys();
		Board.reset(true);
		
		hideLoading();
		state=5;
	}

	private void releaseBrand(){
		brandImage=null;
	}

	/**
	 * Leaves the splash either when key bit 64 is pressed or when more than 2000 ms have passed
	 * since startTitle set splashStart.
	 */
	private void updateSplash(){
		boolean w=false;
		if(isPressed(64))
			w=true;
		else if(System.currentTimeMillis()-splashStart>2000)
			w=true;
		if(w){
			releaseBrand();
			showTitle();
		}
	}

	private void paintSplash(Graphics g){
		clear(g,0);
		if(brandImage!=null)
			brandImage.draw(g,(240-brandImage.width)>>1,
				(320-brandImage.height)>>1);
		drawSoftkeys(g,8);
	}

	public static final void clear(Graphics g,int color){
		g.setColor(color);
		g.fillRect(0,0,240,320);
	}

	private void onLanguageChosen(){
		Board.openMenu(9,1);
	}
	
	private void showTitle(){
		musicControl(3,5);
		
		clearPressed();
		state=2;
	}

	private void updateTitle(){
		if(isPressed(64)){
			releaseTitle();
			Board.showScreen(0,true);
		}
	}

	private void paintTitle(Graphics g){
		clear(g,0x63bdff);
		titleBackground.draw(g,0,0);
		
		// The horizontal centering offset is also used as the y position, so the title's top
		// margin equals its side margin.
		int margin=(240-titleImage.width)>>1;
		titleImage.draw(g,margin,margin);
		
		if(demoMode!=0)
			drawDemoNotice(g);
		drawSoftkeys(g,8);
	}

	private void releaseTitle(){
		titleBackground=null;
	}
	
	/**
	 * With ms-multiLang set to "1", the flag picker (state 1) opens. Any other value is used as a
	 * resource path. When the property is absent, /lang.dat is loaded. Every path hides the
	 * loading screen.
	 */
	private void selectLanguage(){
		String multiLang=null;
		if((multiLang=midlet.getAppProperty("ms-multiLang"))!=null)
		{
			multiLang=multiLang.trim();
			if(multiLang.equals("1")){
				Board.openPack("/res_0.pak");
				flags=new ImageSet("flags.png").splitByColumns(6);
				selection=0;
				state=1;
			}else{
				langPath="/"+multiLang;
				loadLanguage(langPath);
				onLanguageChosen();
			}
			hideLoading();
		}else{
			langPath="/lang.dat";
			loadLanguage(langPath);
			hideLoading();
			onLanguageChosen();
		}
	}

	private void releaseFlags(){
		flags=null;
	}

	private void paintLanguage(Graphics g){
		clear(g,0);
		if(flags!=null){
			int x=(240-flags[selection].width)>>1;
			int y=(320-flags[selection].height)>>1;
			flags[selection].draw(g,x,y);
			
			y=(320-arrows[0].height)>>1;
			arrows[1].draw(g,x-arrows[0].width-10,y);
			arrows[0].draw(g,x+flags[selection].width+10,y);
			
			drawSoftkeys(g,2);
		}
	}

	private void updateLanguage(){
		// slide eases back to zero by one step per frame after being set to ±2 when the selection
		// changes.
		if(slide>0)
			slide--;
		else if(slide<0)
			slide++;

		if(isPressed(4)){
			selection--;
			// Selection wraps within 0..5, which matches the six entries in langFiles and the six
			// flag columns split in selectLanguage.
			if(selection<0)
				selection=5;
			slide=2;
		}else if(isPressed(8)){
			selection++;
			if(selection>5)
				selection=0;
			slide=-2;
		}else if(isPressed(16)||isPressed(64)){
			showLoading();
			releaseFlags();
			langPath="/"+langFiles[selection];
			loadLanguage(langPath);
			onLanguageChosen();
			hideLoading();
		}
	}

	private void loadLanguage(String langres){
		Board.loadStrings(langres);
		if(useBitmapFont){
			// The loaded strings decide whether the bitmap font stays in use: if string 0 is not
			// "1", useBitmapFont is cleared and system fonts are used from then on.
			if(!Board.getString(0).equals("1"))
				useBitmapFont=false;
		}
		refresh();
		// The pause text is wrapped once per language load. A null font makes textWidth measure it
		// with the bitmap font.
		pauseLines=wrapText(Board.getString(0x1B),230,
					useBitmapFont? null:smallFont);
		Board.finishLoading();
	}

	/**
	 * Bit 1 of align draws tipIcons[1] in the right corner. Bits 2, 8 and 4 pick one icon for the
	 * left corner, checked in that order. mirrored swaps the two corners. The icons sit 2 pixels
	 * from the side edge and 3 pixels from the bottom.
	 */
	public final void drawSoftkeys(Graphics g,int align){
		int rightX=240-tipIcons[0].width;
		int y=320-tipIcons[0].height-3;
		rightX-=2;
		
		if((align&1)!=0)
			tipIcons[1].draw(g,mirrored? 1 :rightX,y);
		
		if((align&2)!=0)
			tipIcons[0].draw(g,mirrored? rightX:1,y);
		else if((align&8)!=0)
			tipIcons[4].draw(g,mirrored? rightX:1,y);
		else if((align&4)!=0)
			tipIcons[2].draw(g,mirrored? rightX:1,y);
	}

	public final void checkDemo(){
		if(demoMode!=0){
			Board.showScreen(7,true);
		}
	}

	public static final String appProperty(String k){
		String v;
		if((v=((MIDlet)midlet).getAppProperty(k))!=null)
			return v.trim();
		return null;
	}
	
	public static final void drawDemoNotice(Graphics g){
		g.setColor(0xffffff);
		drawText(g,smallFont,Board.getString(37),2,
					120,318,65);
	}

	public final void endGame(){
		world=null;
		
		musicControl(3,5);
		Board.showScreen(0,true);
	}

	public final void commandAction(Command c,Displayable d){}

	public static final int drawText(Graphics g,Font f,String s,int x,int y,int anchor)
	{ 
		return drawText(g,f,s,0,x,y,anchor);
	}
	
	/**
	 * Modes 2 and 3 use the bitmap font when useBitmapFont is set; otherwise fnt is used. Modes 1
	 * and 3 add a black shadow offset by one pixel. The anchor is applied by hand and the string is
	 * drawn with TOP|LEFT (20). The return value is the baseline position, or the bitmap font
	 * height when the bitmap font is used.
	 */
	public static final int drawText(Graphics g,Font fnt,String s,
		int mode,int x,int y,int anchor)
	{ 
		if(useBitmapFont) 
		{
			if(mode==2||mode==3) 
			{
				GameWorld.drawBitmapText(g,s,x,y,anchor);
				return Board.bitmapFontHeight;
			}
		}
	
		g.setFont(fnt);
	
		int pos=fnt.getBaselinePosition();
		int xadj=0;
		int yadj=0;
			// horizontal adjust
		if((anchor&Graphics.HCENTER)!=0) 
		{ 
			// For example, with HCENTER and a 60-pixel string, xadj is -30, so the text is
			// centered on x.
			xadj=0-(fnt.stringWidth(s)>>1);
		} 
		else if((anchor&Graphics.RIGHT)!=0) 
		{
			xadj=0-fnt.stringWidth(s);
		}
			// vertical adjust
		if((anchor&Graphics.VCENTER)!=0) 
		{ 
			yadj=0-(pos>>1);
		} 
		else if((anchor&Graphics.BASELINE)!=0) 
		{ 
			yadj=0-(pos);
		}
			// draw outline - if any
		if((mode==1)||(mode==3)) 
		{
			int col=g.getColor();
	
			g.setColor(0x000000);
			g.drawString(s,(x+1)+xadj,(y+1)+yadj,20);
	
			g.setColor(col);
		}
	
		g.drawString(s,x+xadj,y+yadj,20);
	
		return fnt.getBaselinePosition();
	}

	/**
	 * Builds lines word by word. Each inner step extends the line to the next nextBreak position
	 * and stops at a newline. A line that grows too wide falls back to the previous word. A single
	 * word wider than maxWidth is cut at its longest prefix that fits. For example, with "ab cd
	 * ef" and room for five characters, the result is "ab cd" then "ef".
	 */
	public static final String[] wrapText(String txt,
		int maxWidth,Font font){
		Vector lines=new Vector();
		int lineStart=0;
		int textLength=txt.length();
		String line=null;
		int end;

		do
		{
			end=lineStart;
			// The newline position is looked up once per output line, starting from the line's
			// first character.
			int newline=txt.indexOf('\n',end);

			do
			{
				int prevEnd=end;
				String prevLine=line;

				end=nextBreak(txt,end);
				if(newline>-1&&newline<end)
					end=newline;

				line=txt.substring(lineStart,end).trim();

					//if the string is longer than the width, try again
					//with a shorter one
				if(textWidth(font,line)>maxWidth)
				{
						//there's no way we can fit it ! Break anywhere and move on.
					if(prevEnd==lineStart)
					{
						for(int cut=line.length()-1;cut>0;cut--)
						{
							String prefix=line.substring(0,cut);
							if(textWidth(font, prefix)<=maxWidth)
							{
								end=(prevEnd+cut);
								line=prefix;
								break;
							}
						}
						break;
					}
					// Go back to the PREVIOUS word
					end=prevEnd;
					line=prevLine;
					break;
				}

				if(end==newline)
				{
					// Skips the newline itself so the next line starts after it.
					end++;
					break;
				}
			}while(end<textLength);

			lines.addElement(line);

			lineStart=end;
		}while(end<textLength);
		
		String[] result=new String[lines.size()];
		lines.copyInto(result);
		return(result);
	}

	public static final int textWidth(Font font,String text)
	{
		if(font==null)
			return Board.stringWidth(text.toUpperCase());
		                    
		return font.stringWidth(text);
	}


	/**
	 * Returns the index just past the next space, which places the trailing space inside the
	 * current chunk. It returns earlier at a CJK character, because each CJK character is its own
	 * break point. With no space left, it returns the string length.
	 */
	private static int nextBreak(String s,int i){
		char ch=s.charAt(i);

		if(isCjk(ch)){
			return i+1;
		}// character is a CJK - break immediately
			
		int space, end;
		for(;;)
		{
			space=s.indexOf(' ',i);
			if(space!=0)
				break;
			
			i++;
		}

		end=space;
		if(end==-1)
		{
			end=s.length();
		}
		else
		{
			end++;
		}

		for(int k=i+1; k<end; k++)
		{
			ch=s.charAt(k);

			if(isCjk(ch))
				return k;
		}

		return end;
	}

	private static boolean isCjk(int c)
	{
		if((c<0x2e80||c>=0xac00)&&	//u2e80-uabff = CJK
			(c<0xf900||c>=0xfb00)&&	//uf900-ufaff = CJK
			(c<0xff00||c>=0xffe0))	//uff00-uffdf = fullwidth
			return false;
			
		return true;
	}

	/**
	 * Uses the sign of nextInt's remainder, so for a positive bound the result lies in
	 * -(bound-1)..bound-1; a bound of 0 returns 0 instead of dividing.
	 */
	public static final int randomMod(int bound){
		if(bound==0)
			return 0;

		return random.nextInt()%bound; 
	}
	
	/**
	 * Folds negative remainders to positive, giving 0..|bound|-1; bound must be nonzero.
	 */
	public static final int randomInt(int bound){
		int u=random.nextInt()%bound;
		if(u<0)
			u=-u;
		return u;
	}

	public static final boolean isKeyDown(int mask){
		if((keysDown&mask)!=0)
			return true;
		return false;
	}

	/**
	 * A match clears every pending press, not just the bits asked for. Only the first successful
	 * check in a frame sees the press, so a chain of checks acts on one key at most.
	 */
	public static final synchronized boolean isPressed(int mask){
		if((keysPressed&mask)!=0){
			keysPressed=0;
			return true;
		}
		return false;
	}

	public static final synchronized boolean anyPressed(){
		if(keysPressed!=0){
			keysPressed=0;
			return true;
		}
		return false;
	}

	public static final void clearKeys(){
		keysDown=keysPressed=0;
	}

	public static final void clearPressed(){
		keysPressed=0;
	}

	/**
	 * Sets both masks and records lastKey for the code-sequence check in update(). keyReleased
	 * clears only keysDown, so a quick tap is still reported by isPressed after the key is up.
	 */
	public final void keyPressed(int k)
	{
		try{
			k=keyToMask(k);

			synchronized(Util.class){
				keysDown|=k;
				keysPressed|=k;
			}
			lastKey=k;
		}
		catch(Exception e)
		{
		}
	}
	
	public static final synchronized void releaseKey(int key){
		keysPressed&=~key;
		keysDown&=~key;
	}
	
	public final synchronized void keyReleased(int k)
	{
		try{
			k=keyToMask(k);

			keysDown&=~k;
		}
		catch(Exception e){}
	}

	private void update()
	{
		try
		{
			if(soundPending)
				soundPending=musicCommand(2)==0;
			
			if(loading&&messageDeadline!=-1){
				if(System.currentTimeMillis()>=messageDeadline)
				{
					timedMessage=false;
					messageDeadline=-1;
					hideLoading();
				}
				// Keys are cleared every frame while a timed message is up, so presses made during
				// it are not acted on afterwards.
				clearKeys();
			}
			
			if(state==6||state==10)
			{
				if(cheat)
				{
					if(world!=null)
					{
						boolean timeAdded=false;
						if(isPressed(1))
						{
							// Adds one day (86,400,000 ms) to the world clock; the branch below
							// adds one hour.
							world.clockOffset+=86400000;
							timeAdded=true;
						}
						else if(isPressed(4))
						{
							world.clockOffset+=3600000;
							timeAdded=true;
						}
						if(timeAdded)
							world.clockChanged=true;
							
						if(isPressed(512))
							world.addResource(57,300,false,0);
					}
					
					if(isPressed(32768))
						questComplete=!questComplete;
					if(isPressed(2048))
						chooseChapter=!chooseChapter;
					if(isPressed(256))
						fastWalk=!fastWalk;

					if(isPressed(16384))
						cheat=false;
				}
				else if(lastKey!=-1)
				{
					// The sequence only advances while keys match cheatCode in order. A wrong key
					// resets the index to 0 without counting itself as a new start. lastKey is
					// reset to -1 so each key is compared once.
					if(lastKey==cheatCode[cheatIndex])
					{
						cheatIndex++;
						if(cheatIndex>=cheatCode.length)
						{
							cheat=true;
							cheatIndex=0;
							clearKeys();
						}
					}
					else
						cheatIndex=0;
					lastKey=-1;
				}
			}

			switch(state)
			{
			case 0:
				init();
				break;
			case 1:
				updateLanguage();
				break;
			case 2:
				updateTitle();
				break;
			case 4:
				if(anyPressed())
				{
					// Any key resumes the saved state, and music is restarted when resumeMusic
					// holds a value other than -1.
					state=savedState;
					if(resumeMusic!=-1)
						musicControl(3,resumeMusic);
				}
				break;
			case 5:
				updateSplash();
				break;
			case 6:
				Board.updateScreen();
				break;
			case 10:
				world.update();
				break;
			}
			// frameCount counts completed frames; an exception in a state handler is swallowed and
			// skips this increment.
			frameCount++;
		}catch(Exception e){}
	}
	
	public final void paint(Graphics g)
	{
		if(loading)
		{
			clear(g,0);
			g.setColor(0xffffff);
			// Before strings load, only "..." is drawn. With no message lines, one prompt is
			// chosen from strings 25, 26 or 24. Otherwise the lines are stacked from y=20 with a
			// 2-pixel gap and a prompt is drawn at the bottom.
			if(Board.strings==null)
				drawText(g,smallFont,"...",120,160,3);
			else if(messageLines==null)
				drawText(g,smallFont,
					altPrompt? Board.getString(25):timedMessage?Board.getString(26)
					:Board.getString(24),2,120,160,3);
			else
			{
				int y=20;
				for(int i=0;i<messageLines.length;i++){
					drawText(g,smallFont,messageLines[i],
						2,120,y,
						17);
					y+=(useBitmapFont?Board.bitmapFontHeight:smallFontHeight);
					y+=2;
				}
				if(altPrompt){
					drawText(g,smallFont,Board.getString(25),2,
						120,300,65);
				}else{
					drawText(g,smallFont,Board.getString(24),2,
						120,300,65);
				}
			}
			return;
		}

		if(cheat)
		{
			clear(g,0);
			g.setColor(0xffffff);
			int y=1;
			boolean[] cheatStates=new boolean[]{
				chooseChapter,fastWalk,questComplete};
			
			for(int i=0;i<cheatLabels.length;i++)
			{
				// Only labels 1 and 2 have a flag from cheatStates[i-1] appended. The loop stops
				// after label 3 when no world exists, which hides the time labels.
				drawText(g,boldFont,cheatLabels[i]+(i>0&&i<3
					?""+cheatStates[i-1]:""),0,1,y,20);
				y+=smallFontHeight+3;
				if(i>2&&world==null)
					break;
			}
			return;
		}

		try
		{
			switch(state)
			{
			case 1:
				paintLanguage(g);
				break;
			case 2:
				paintTitle(g);
				break;
			case 4:
				{
					clear(g,0);
					g.setColor(0xffffff);
					// Centers the block vertically; for example, 3 lines at height 14 give y =
					// (320-3*15)>>1 = 137, and each drawn line then advances y by its returned
					// height plus 1.
					int y=320-pauseLines.length*(
						(useBitmapFont?Board.bitmapFontHeight:smallFontHeight)+1);
					y>>=1;
					for(int i=0;i<pauseLines.length;i++)
					{
						y+=drawText(g,smallFont,
							pauseLines[i],3,120,y,17)+1;
					}
					break;
				}
			case 5:
				paintSplash(g);
				break;
			case 6:
				Board.paintScreen(g);
				break;
			case 10:
				world.paint(g);
				break;
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Shows the loading screen.
	 */
	public static final void showLoading()
	{
		loading=true;
		// The synchronous repaint puts the loading screen on the display before the caller starts
		// blocking resource work.
		refresh();
	}

	/**
	 * Hides the loading screen.
	 */
	public static final void hideLoading()
	{
		loading=false;
	}

	/**
	 * Repaints the canvas immediately.
	 */
	private static void refresh()
	{
		// serviceRepaints blocks until paint has finished, so each frame is fully drawn before the
		// loop measures its time. mainCanvas must already be set by the constructor.
		mainCanvas.repaint();
		mainCanvas.serviceRepaints();
	}

	public static final void log(String text)
	{
		System.out.println(text);
	}
	
	public final void run()
	{
		loopActive=true;
		state=0;
		while(loopActive)
		{
			long t=System.currentTimeMillis();
			try
			{
				if(pauseRequested)
					pause();
				if(!updatesSuspended)
				{
					update();
					refresh();
				}

				// Aims for a 50 ms frame: work that took 12 ms is followed by a 38 ms sleep, and
				// frames of 45 ms or more sleep only 5 ms.
				if((t=(System.currentTimeMillis()-t))<45)
					Thread.sleep(50-t);
				else
					Thread.sleep(5);
			} catch(Exception e){}
		}
		// Reached only after stop() clears loopActive; sound is stopped before the MIDlet is
		// destroyed.
		musicCommand(1);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Pauses the application.
	 */
	private void pause()
	{
		pauseRequested=false;
		clearPressed();
		// Pausing is ignored when already paused. The pause screen is entered only once strings
		// exist, because it needs pauseLines.
		if(state!=4)
		{
			musicCommand(1);
			if(Board.strings!=null)
			{
				clearKeys();
				savedState=state;
				state=4;
			}
		}
	}

	public final void stop()
	{
		loopActive=false;
	}

	/**
	 * Fixed point multiplication (8 fractional bits), computed in longs
	 * to prevent overflow.
	 * 
	 * @param a
	 *           first multiplicand
	 * @param b
	 *           other multiplicand
	 * 
	 * @return product
	 */
	public static final int fixMul(long a,long b)
	{
		// For example, 512 (2.0) times 768 (3.0) gives 393216>>8 = 1536, which is 6.0.
		return((int)((a*b)>>8));
	}

	/**
	 * Fixed point division (8 fractional bits), computed in longs
	 * to prevent overflow during shifting.
	 * Returns the dividend unchanged when the divisor is below 1.0.
	 */
	public static final int fixDiv(long a,long r)
	{
		return(int)((r>>8)==0?a:(a<<8)/r);
	}

	/**
	 * Returns the smaller of two values. Assumes that traditionally "small"
	 * values are closer to zero. negative: smaller abs() positive: smaller
	 * value
	 */
	public static final int limit(int v1,int v2)
	{
		// Clamps v1 to magnitude v2 while keeping its sign; for example, limit(-7,5) is -5 and
		// limit(3,5) is 3.
		return(v1<0?Math.max(v1,-v2):(v1>0?Math.min(v1,v2):v1));
	}

	/**
	 * Fixed point sqrt using Newton's Method.
	 * 
	 * @param v
	 *           original fixed point value
	 * @return square root, starting from the guess (v+1)/2
	 */
	public static final long fixSqrt(long v)
	{
		int i;
		long f;

		// Worked example: for v=1024 (4.0) the guess is 640, then 524, then 512 (2.0), which stays
		// fixed through the remaining steps.
		f=(v+256)>>1;

		for(i=0;i<8;i++)
		{
			f=(f+fixDiv(v,f))>>1;
		}
		return f;
	}

	/**
	 * Fixed point squared distance: x^2+y^2
	 * 
	 * @param x1
	 *           first x coordinate
	 * @param y1
	 *           first y coordinate
	 * @param x2
	 *           second x coordinate
	 * @param y2
	 *           second y coordinate
	 * 
	 * @return squared distance
	 */
	public static final int distanceSquared(long x1,long y1,long x2,long y2)
	{
		long dx;
		long dy;

		dx=x2-x1;
		dy=y2-y1;
		// Both squares keep 8 fractional bits, and their sum is an int, so very distant points
		// wrap.
		return fixMul(dx,dx)+fixMul(dy,dy);
	}

	/**
	 * Return the angle between two points, in degrees.
	 * 
	 * @param x1
	 *           angle from x position
	 * @param y1
	 *           angle from y position
	 * @param x2
	 *           angle to x position
	 * @param y2
	 *           angle to y position
	 */
	public static final int angleTo(int x1,int y1,int x2,int y2)
	{
		// Maps angle()'s result into 0..359 with an offset of 450 and a modulo.
		return(((450-angle(x1,y1,x2,y2))%360));
	}

	public static final int toFixed(int v)
	{
		return v<<8;
	}

	public static final int sin(int degrees)
	{
		// A single +360 handles angles down to -360; lower values give a negative index. sineTable
		// is built only in startTitle, so sin and cos must not be called before it.
		if(degrees<0)
			degrees+=360;

		// The shift by 2 turns the 1024-scaled table into 256 per unit, which matches the 8
		// fractional bits used by fixMul.
		return(sineTable[degrees%360]>>2);
	}

	public static final int cos(int degrees)
	{
		if(degrees<0)
			degrees+=360;

		return(sineTable[(degrees+90)%360]>>2);
	}

	/**
	 * Approximate angle in degrees of the offset between two points,
	 * looked up from a table of first-quadrant angles and then
	 * shifted into the right quadrant. Careful: sign matters!
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public static final int angle(int x1,
								   int y1,
								   int x2,
								   int y2){
		int xSign;
		int ySign;

		ySign=1;
		xSign=1;
		x1=x1-x2;
		y1=y1-y2;

		if(y1<0) ySign=0;
		if(x1<0) xSign=0;

		// A zero x offset returns 180 or 0 by the sign of the y offset, and identical points
		// return 0.
		if(x1==0)
		{
			if(y1<0)
				return 180;
			return(0);
		}
		if(y1==0)
		{
			if(x1<0)
				return 90;
			return(270);
		}

		int ax=Math.abs(x1);
		int ay=Math.abs(y1);
		int sum=ax+ay;
		// cx and cy are the tenths of each axis's share of |dx|+|dy|, so cx+cy is at most 10. For
		// example, offsets -3 and 1 give cx=7 and cy=2. The quadrant branch then picks index 72 or
		// 27 and adds its base angle.
		int cx=(ax*10)/sum;
		int cy=(ay*10)/sum;
		
		if(xSign==0&&ySign!=0)
			return atanTable[cx*10+cy];
		else if(xSign==0&&ySign==0)
			return 90+atanTable[cy*10+cx];
		else if(xSign!=0&&ySign==0)
			return 180+atanTable[cx*10+cy];
		else if(xSign!=0&&ySign!=0)
			return 270+atanTable[cy*10+cx];
		return(-1);
	}

	/**
	 * sets an angle on a degree from 0 to 359
	 * 
	 * @param degrees
	 *           angle
	 * 
	 * @return valid angle
	 */
	public static final int normalizeAngle(int degrees)
	{
		if(degrees<0)
		{
			// Negative angles are raised in steps of 360, so -370 becomes -10 and then 350.
			while(degrees<0)
				degrees+=360;
		}
		else if(degrees>359)
		{
			degrees%=360;
		}

		return degrees;
	}
	
	/**
	 * Builds the sine table (scaled by 1024) by stepping the rotation
	 * one degree at a time.
	 */
	private void initSineTable()
	{
		sineTable=new short[360];
		int c=1024*57;
		int s=0;
		for(int i=0;i<360;i++)
		{
			// Each entry stores the current s; c and s are then updated from each other, which
			// produces the next degree's values.
			int v=s/57;
			sineTable[i]=(short)v;
			c-=v;
			s+=c/57;
		}
	}

	public static final short[] concat(short[] src1,short[] src2)
	{
		short[] a=new short[src1.length+src2.length];
		System.arraycopy(src1,0,a,0,src1.length);
		for(int i=0;i<src2.length;i++)
			a[i+src1.length]=src2[i];
		return a;
	}

	/**
	 * Returns a copy of the array without the elements from..to (inclusive).
	 */
	public static final short[] removeRange(short[] a,int from,int to)
	{
		// Inclusive on both ends; for example, length 6 with from=1 and to=2 keeps 1 head element
		// and 3 tail elements, giving length 4.
		short[] head=new short[from];
		System.arraycopy(a,0,head,0,head.length);
		short[] tail=new short[Math.max(0,a.length-to-1)];
		System.arraycopy(a,to+1,tail,0,tail.length);
		short[] result=new short[a.length-(to-from)-1];
		System.arraycopy(head,0,result,0,head.length);
		System.arraycopy(tail,0,result,head.length,tail.length);
		return result;
	}

	public static final short[] copyRange
		(short[] a,int from,int to)
	{
		// from is inclusive and to is exclusive, so the result has to-from elements.
		short[] result=new short[to-from];
		System.arraycopy(a,from,result,0,result.length);
		return result;
	}

	public static final boolean contains(int value,short[] a)
	{
		for(int i=0;i<a.length;i++)
			if(value==a[i])
				return true;
		return false;
	}

	public static final boolean contains(int value,byte[] a)
	{
		for(int i=0;i<a.length;i++)
			if(value==a[i])
				return true;
		return false;
	}

	public static final int indexOf(int value,byte[] a)
	{
		for(int i=0;i<a.length;i++)
			if(value==a[i])
				return i;
		return -1;
	}

	/**
	 * pairs holds flat key,value pairs; the first matching key wins, and -1 means not found, which
	 * cannot be told apart from a stored value of -1.
	 */
	public static final int lookup(byte[] pairs,int key)
	{
		for(int x=0;x<pairs.length;x+=2)
		{
			if(key==pairs[x])
				return pairs[x+1];
		}
		return(-1);
	}

	public static final int lookup(char[] pairs,int key)
	{
		for(int x=0;x<pairs.length;x+=2)
		{
			if(key==pairs[x])
				return pairs[x+1];
		}
		return(-1);
	}

	public static final int reverseLookup(byte[] pairs,int value)
	{
		for(int x=0;x<pairs.length;x+=2)
		{
			if(value==pairs[x+1])
				return pairs[x];
		}
		return(-1);
	}

	public static final int fontHeight(Font f,int mode)
	{
		// Only smallFont and boldFont have known heights; any other font gives 0.
		if(useBitmapFont&&(mode==2||mode==3)) return Board.bitmapFontHeight;
		if(f==smallFont) return smallFontHeight;
		if(f==boldFont) return boldFontHeight;
		return 0;
	}

	public static final int scale(int value)
	{
		// When scaleFactor[2] equals 'd', values pass through unchanged; otherwise its char code
		// is used as a percentage, and unscale divides by the same factor.
		if(scaleFactor[2]=='d')
			return value;
			
		return(scaleFactor[2]*value/100);
	}

	public static final int unscale(int value)
	{
		if(scaleFactor[2]=='d')
			return value;

		return(100*value/scaleFactor[2]);
	}
}
