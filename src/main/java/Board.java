/*
 * The MIDlet, and the static hub that the rest of the game reaches through: it opens the resource
 * pack (res_0.pak) and hands out its files, loads the language strings, draws the bitmap font, and
 * runs the menu screens that Util shows in state 6.
 *
 * A pack is a count (short) followed by that many entries, each a name (UTF), a length (int) and
 * the file's bytes. A language file is UTF-8 text with one string per line; the two characters \n
 * inside a line stand for a line break. font.bft is the glyph height (byte), a glyph count (short)
 * and for each glyph its character (char), its x in font.png (short) and its width (byte).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Board extends MIDlet {

	public static Board host;
	public static String[] strings;

	private static Hashtable pack;
	private static String packName;

	public static int bitmapFontHeight;
	private static Image fontImage;
	private static char[] glyphChars;
	private static short[] glyphX;
	private static byte[] glyphWidths;

	public Board(){
		host=this;
	}

	public final void startApp(){
		// The canvas and its loop are made once; a later startApp only shows it again.
		if(Util.mainCanvas==null)
			new Util(this);
		else
			Util.display.setCurrent(Util.mainCanvas);
	}

	public final void pauseApp(){
		Util.pauseRequested=true;
	}

	public final void destroyApp(boolean unconditional){
		Config.musicControl(1,0);
	}

	public static final byte[] readStream(InputStream in){
		try{
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			byte[] buf=new byte[4096];
			int n;
			while((n=in.read(buf))!=-1)
				out.write(buf,0,n);
			in.close();
			return out.toByteArray();
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Reads every file of the named pack into memory; opening the pack that is already open does
	 * nothing.
	 */
	public static final void openPack(String name){
		if(pack!=null&&name.equals(packName))
			return;
		pack=new Hashtable();
		packName=name;
		try{
			DataInputStream in=new DataInputStream(Board.class.getResourceAsStream(name));
			int count=in.readShort();
			for(int i=0;i<count;i++){
				String file=in.readUTF();
				byte[] data=new byte[in.readInt()];
				in.readFully(data);
				pack.put(file,data);
			}
			in.close();
		}catch(Exception e){}
	}

	/**
	 * With release set the pack's files are dropped, and the next read opens it again.
	 */
	public static final void closePack(boolean release){
		if(release){
			pack=null;
			packName=null;
		}
	}

	/**
	 * A file of the open pack, or null when no pack is open or it has no such file.
	 */
	public static final byte[] loadResource(String name){
		if(pack==null)
			return null;
		return (byte[])pack.get(name);
	}

	public static final void loadStrings(String path){
		try{
			String text=new String(readStream(Board.class.getResourceAsStream(path)),"UTF-8");
			Vector lines=new Vector();
			int start=0;
			while(start<=text.length()){
				int end=text.indexOf('\n',start);
				if(end==-1)
					end=text.length();
				String line=text.substring(start,end);
				if(line.endsWith("\r"))
					line=line.substring(0,line.length()-1);
				StringBuffer sb=new StringBuffer();
				for(int i=0;i<line.length();i++){
					char c=line.charAt(i);
					if(c=='\\'&&i+1<line.length()&&line.charAt(i+1)=='n'){
						sb.append('\n');
						i++;
					}else
						sb.append(c);
				}
				lines.addElement(sb.toString());
				start=end+1;
			}
			String[] a=new String[lines.size()];
			lines.copyInto(a);
			strings=a;
		}catch(Exception e){}
	}

	public static final String getString(int id){
		if(strings==null||id<0||id>=strings.length)
			return "";
		return strings[id];
	}

	/**
	 * Loading a language ends its loading step: the pack opened for it is released.
	 */
	public static final void finishLoading(){
		closePack(true);
	}

	public static final void initFont(byte[] bft,byte[] png){
		try{
			DataInputStream in=new DataInputStream(new java.io.ByteArrayInputStream(bft));
			bitmapFontHeight=in.readByte();
			int count=in.readShort();
			glyphChars=new char[count];
			glyphX=new short[count];
			glyphWidths=new byte[count];
			for(int i=0;i<count;i++){
				glyphChars[i]=in.readChar();
				glyphX[i]=in.readShort();
				glyphWidths[i]=in.readByte();
			}
			fontImage=Image.createImage(png,0,png.length);
		}catch(Exception e){}
	}

	private static int glyphIndex(char c){
		for(int i=0;i<glyphChars.length;i++)
			if(glyphChars[i]==c)
				return i;
		return -1;
	}

	/**
	 * A character the font lacks takes the width of a space, or a third of the height.
	 */
	private static int glyphWidth(int glyph){
		if(glyph!=-1)
			return glyphWidths[glyph];
		int space=glyphIndex(' ');
		return space!=-1? glyphWidths[space]:bitmapFontHeight/3;
	}

	public static final int stringWidth(String s){
		if(glyphChars==null)
			return 0;
		int w=0;
		for(int i=0;i<s.length();i++)
			w+=glyphWidth(glyphIndex(s.charAt(i)));
		return w;
	}

	/**
	 * Draws s with the bitmap font at x, y placed by a Graphics anchor (HCENTER, RIGHT, VCENTER,
	 * BOTTOM, BASELINE).
	 */
	public static final void drawString(Graphics g,String s,int x,int y,int anchor){
		if(fontImage==null)
			return;
		if((anchor&Graphics.HCENTER)!=0)
			x-=stringWidth(s)>>1;
		else if((anchor&Graphics.RIGHT)!=0)
			x-=stringWidth(s);
		if((anchor&Graphics.VCENTER)!=0)
			y-=bitmapFontHeight>>1;
		else if((anchor&(Graphics.BOTTOM|Graphics.BASELINE))!=0)
			y-=bitmapFontHeight;
		for(int i=0;i<s.length();i++){
			int glyph=glyphIndex(s.charAt(i));
			if(glyph!=-1)
				g.drawRegion(fontImage,glyphX[glyph],0,glyphWidths[glyph],bitmapFontHeight,0,x,y,20);
			x+=glyphWidth(glyph);
		}
	}

	/**
	 * A string with its placeholders filled: %0, %1 ... take args first and then the strings that
	 * ids name.
	 */
	public static final String getTextWithLists(int id,String[] args,int[] ids){
		String text=getString(id);
		int count=(args==null?0:args.length)+(ids==null?0:ids.length);
		for(int i=0;i<count;i++){
			String value=args!=null&&i<args.length? args[i]:getString(ids[i-(args==null?0:args.length)]);
			int at;
			while((at=text.indexOf("%"+i))!=-1)
				text=text.substring(0,at)+value+text.substring(at+2);
		}
		return text;
	}

	public static final String getTextWithArgs(int id,String[] args){
		return getTextWithLists(id,args,null);
	}

	public static final String getTextWithIds(int id,int[] ids){
		return getTextWithLists(id,null,ids);
	}

	/*
	 * The registry of the sprite files: GameWorld registers each file under its id once.
	 */
	public static boolean autoLoad=true;
	public static int fileCount;
	private static String[] fileNames;

	public static final void allocate(int size){
		fileNames=new String[size];
	}

	public static final void registerFile(int id,String name){
		fileNames[id]=name;
	}

	/*
	 * The map engine: the current room's layers, its tile set and its object group.
	 */
	private static int mode;
	private static int scrollX;
	private static int scrollY;

	public static final void setMode(int m){
		mode=m;
	}

	public static final int tileSet(int id){
		return id;
	}

	public static final int layerOf(int id){
		return id;
	}

	public static final int tileAt(int layer,int x,int y){
		return -1;
	}

	public static final short cellValue(int tileSet,int property,int tile){
		return 0;
	}

	public static final void placeTile(int layer,int column,int row,int flags,int tile){
	}

	public static final void setLayerVisible(int layer,int index,boolean visible){
	}

	public static final void setLayerOffsetX(int layer,short offset){
	}

	public static final void setLayerOffsetY(int layer,short offset){
	}

	public static final void scrollTo(int x,int y){
		scrollX=x;
		scrollY=y;
	}

	public static final void setViewport(int x,int y,int w,int h){
	}

	public static final void drawLayers(Graphics g,int layers){
	}

	public static final int cameraX(){
		return scrollX;
	}

	public static final int cameraY(){
		return scrollY;
	}

	public static final int loadGroup(int layer){
		return layer;
	}

	public static final int count(int group){
		return 0;
	}

	public static final byte byteAt(int group,int index,int field){
		return 0;
	}

	public static final int valueAt(int group,int index){
		return 0;
	}

	public static final int xAt(int group,int index){
		return 0;
	}

	public static final int yAt(int group,int index){
		return 0;
	}

	public static final void unloadGroup(int layer){
	}

	public static final int frame(int index){
		return index;
	}

	public static final int imageHeight(int resource){
		return 0;
	}

	/*
	 * The screens that Util shows in state 6. Screen 9 comes after the language: it asks whether
	 * to play sound and then hands over to the title.
	 */
	private static int screen=-1;
	private static int param;
	private static int selection;
	private static int[] entries;
	private static final int[] soundEntries={5,6};

	public static final void reset(boolean all){
		screen=-1;
		selection=0;
	}

	public static final void initProgress(int slot){
	}

	public static final void initOptions(int slot){
	}

	public static final void showScreen(int id,boolean fromStart){
		screen=id;
		if(fromStart)
			selection=0;
		entries=id==9? soundEntries:new int[0];
		Util.clearKeys();
		Util.state=6;
	}

	public static final void openMenu(int id,int p){
		param=p;
		showScreen(id,true);
	}

	public static final void updateScreen(){
		if(entries.length==0)
			return;
		if(Util.isPressed(1))
			selection=(selection+entries.length-1)%entries.length;
		else if(Util.isPressed(2))
			selection=(selection+1)%entries.length;
		else if(Util.isPressed(16)||Util.isPressed(64))
			choose(entries[selection]);
	}

	private static void choose(int entry){
		switch(entry){
		case 5:
		case 6:
			Util.soundOn=entry==5;
			Util.mainCanvas.startTitle();
			break;
		}
	}

	public static final void paintScreen(Graphics g){
		Util.clear(g,0);
		if(Util.menuBackground!=null)
			Util.menuBackground.draw(g,0,0);
		g.setColor(0xffffff);
		int y=40;
		if(screen==9){
			Util.drawText(g,Util.smallFont,getString(4),2,120,y,17);
			y+=40;
		}
		for(int i=0;i<entries.length;i++){
			g.setColor(i==selection? 0xffff00:0xffffff);
			Util.drawText(g,Util.smallFont,getString(entries[i]),2,120,y,17);
			y+=Util.lineHeight+6;
		}
		Util.mainCanvas.drawSoftkeys(g,2);
	}
}
