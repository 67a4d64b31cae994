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
import javax.microedition.rms.RecordStore;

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
		// The canvas and its loop are made once; a later startApp only shows it again where it is
		// not shown: setting the shown canvas again would hide it after showing it.
		if(Util.mainCanvas==null)
			new Util(this);
		else if(Util.display.getCurrent()!=Util.mainCanvas)
			Util.display.setCurrent(Util.mainCanvas);
	}

	public final void pauseApp(){
		Util.pauseRequested=true;
	}

	/**
	 * A game that is running when the phone ends the MIDlet is saved first.
	 */
	public final void destroyApp(boolean unconditional){
		if(Util.mainCanvas!=null&&Util.mainCanvas.world!=null)
			Util.mainCanvas.world.saveState();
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

	public static final String fileName(int id){
		return fileNames==null||id>=fileNames.length? null:fileNames[id];
	}

	/*
	 * The map engine: the current room's two tile layers (the ground, id 0, and the top layer,
	 * 0x1000000), the tile set's property table and the room's object group (0x2000000). A room
	 * file roomN.map in the pack holds the room's columns and rows, its variant (2 is dark) and its
	 * music track, and the kind and number of its creatures (bytes), each
	 * layer's tiles (a byte per cell, row by row, -1 for none), then its objects: a count, and for
	 * each two bytes, a value (short) and x, y (shorts, in design units). tiles.map holds the tile
	 * set: a tile count and a property count (bytes), then a short per tile and property; its
	 * image tiles.png holds the tiles in one row.
	 */
	public static final int TOP_LAYER=0x1000000;
	public static final int OBJECT_LAYER=0x2000000;
	private static int mode;
	public static int columns;
	public static int rows;
	public static int variant;
	public static int track;
	public static int creatureType;
	public static int creatureCount;
	private static byte[][] layers;
	private static final boolean[] layerVisible={true,true};
	private static final short[] layerOffsetX=new short[2];
	private static final short[] layerOffsetY=new short[2];
	private static short[][] tileProperties;
	private static Image tileImage;
	private static byte[][] objectBytes;
	private static short[] objectValues;
	private static short[] objectX;
	private static short[] objectY;
	private static int scrollX;
	private static int scrollY;
	private static int viewX;
	private static int viewY;
	private static int viewWidth=240;
	private static int viewHeight=320;

	/**
	 * Sets how rooms are loaded and drops the room that is loaded.
	 */
	public static final void setMode(int m){
		mode=m;
		layers=null;
	}

	/**
	 * Loads room n of the open pack, and the tile set with it the first time.
	 */
	public static final boolean loadRoom(int n){
		try{
			if(tileProperties==null){
				DataInputStream in=new DataInputStream(new java.io.ByteArrayInputStream(loadResource("tiles.map")));
				tileProperties=new short[in.readByte()][in.readByte()];
				for(int t=0;t<tileProperties.length;t++)
					for(int p=0;p<tileProperties[t].length;p++)
						tileProperties[t][p]=in.readShort();
				byte[] png=loadResource("tiles.png");
				tileImage=Image.createImage(png,0,png.length);
			}
			DataInputStream in=new DataInputStream(new java.io.ByteArrayInputStream(loadResource("room"+n+".map")));
			columns=in.readByte();
			rows=in.readByte();
			variant=in.readByte();
			track=in.readByte();
			creatureType=in.readByte();
			creatureCount=in.readByte();
			layers=new byte[2][columns*rows];
			in.readFully(layers[0]);
			in.readFully(layers[1]);
			int count=in.readShort();
			objectBytes=new byte[count][2];
			objectValues=new short[count];
			objectX=new short[count];
			objectY=new short[count];
			for(int i=0;i<count;i++){
				in.readFully(objectBytes[i]);
				objectValues[i]=in.readShort();
				objectX[i]=in.readShort();
				objectY[i]=in.readShort();
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}

	public static final int tileSet(int id){
		return id;
	}

	public static final int layerOf(int id){
		return id==TOP_LAYER? 1:0;
	}

	/**
	 * The tile of a layer at a pixel position, or -1 where it has none or the position is off
	 * the map.
	 */
	public static final int tileAt(int layer,int x,int y){
		int column=x/GameWorld.tileWidth;
		int row=y/GameWorld.tileHeight;
		if(layers==null||x<0||y<0||column>=columns||row>=rows)
			return -1;
		return layers[layerOf(layer)][row*columns+column];
	}

	/**
	 * A property of a tile in the tile set's table; a tile that it lacks has -1.
	 */
	public static final short cellValue(int tileSet,int property,int tile){
		if(tile<0||tile>=tileProperties.length)
			return -1;
		return tileProperties[tile][property];
	}

	public static final void placeTile(int layer,int column,int row,int flags,int tile){
		layers[layer][row*columns+column]=(byte)tile;
	}

	public static final void setLayerVisible(int layer,int index,boolean visible){
		layerVisible[layerOf(layer)]=visible;
	}

	public static final void setLayerOffsetX(int layer,short offset){
		layerOffsetX[layerOf(layer)]=offset;
	}

	public static final void setLayerOffsetY(int layer,short offset){
		layerOffsetY[layerOf(layer)]=offset;
	}

	/**
	 * The map position that the viewport's top left corner shows.
	 */
	public static final void scrollTo(int x,int y){
		scrollX=x;
		scrollY=y;
	}

	public static final void setViewport(int x,int y,int w,int h){
		viewX=x;
		viewY=y;
		viewWidth=w;
		viewHeight=h;
	}

	public static final int cameraX(){
		return scrollX;
	}

	public static final int cameraY(){
		return scrollY;
	}

	/**
	 * Draws the visible layers into the viewport: with mode 2 their tiles only, with mode 0 the
	 * objects only (GameWorld.paintSprites draws them with the top layer, shifted by its offset), and with mode 3 both.
	 */
	public static final void drawLayers(Graphics g,int mode){
		if(layers==null)
			return;
		int tw=GameWorld.tileWidth;
		int th=GameWorld.tileHeight;
		for(int l=0;l<2;l++){
			if(!layerVisible[l])
				continue;
			int left=viewX-scrollX+layerOffsetX[l];
			int top=viewY-scrollY+layerOffsetY[l];
			if((mode&2)!=0&&tileImage!=null)
				for(int row=Math.max(0,-top/th);row<rows&&top+row*th<viewY+viewHeight;row++)
					for(int column=Math.max(0,-left/tw);column<columns&&left+column*tw<viewX+viewWidth;column++){
						int tile=layers[l][row*columns+column];
						if(tile>=0)
							g.drawRegion(tileImage,tile*tw,0,tw,th,0,left+column*tw,top+row*th,20);
					}
			if(mode!=2)
				GameWorld.paintSprites(g,l==1? TOP_LAYER:0,layerOffsetX[l],layerOffsetY[l],false);
		}
	}

	public static final int loadGroup(int layer){
		return layer;
	}

	public static final int count(int group){
		return objectBytes==null? 0:objectBytes.length;
	}

	public static final byte byteAt(int group,int index,int field){
		return objectBytes[index][field];
	}

	public static final int valueAt(int group,int index){
		return objectValues[index];
	}

	public static final int xAt(int group,int index){
		return objectX[index];
	}

	public static final int yAt(int group,int index){
		return objectY[index];
	}

	/**
	 * The room's objects are read once, when it is built.
	 */
	public static final void unloadGroup(int layer){
		objectBytes=null;
	}

	/**
	 * The frame of a sprite file that shows a menu's check box: 2 ticked, 3 not.
	 */
	public static final int frame(int index){
		return index;
	}

	public static final int imageHeight(int resource){
		return Sprite.frameHeight(resource);
	}

	/*
	 * The screens that Util shows in state 6: 0 the main menu, 1 the options, 3 the help, 7 the end
	 * of the demo, 8 the in-game menu, and 9, after the language, whether to play sound. Each entry
	 * is the id of its string; fire or the left soft key chooses it, the right soft key goes back.
	 */
	public static final String OPTIONS_STORE="options";
	public static final String SAVE_STORE="save";
	public static boolean hasSave;

	static int screen=-1;
	private static int helpTopic;
	private static int backScreen;
	static int selection;
	static int[] entries;
	static String[] lines;
	private static int firstLine;

	public static final void reset(boolean all){
		screen=-1;
		selection=0;
		if(all)
			backScreen=0;
	}

	/**
	 * Notes whether a saved game exists in the record store, so the main menu offers to continue.
	 */
	public static final void initProgress(int slot){
		hasSave=readRecord(SAVE_STORE+slot)!=null;
	}

	/**
	 * Reads sound and vibration from the record store, where saveOptions keeps them.
	 */
	public static final void initOptions(int slot){
		byte[] data=readRecord(OPTIONS_STORE+slot);
		if(data!=null&&data.length>=2){
			Util.soundOn=data[0]!=0;
			Util.vibrationOn=data[1]!=0;
		}
	}

	public static final void saveOptions(){
		writeRecord(OPTIONS_STORE+0,new byte[]{(byte)(Util.soundOn?1:0),(byte)(Util.vibrationOn?1:0)});
	}

	public static final byte[] readRecord(String store){
		try{
			RecordStore rs=RecordStore.openRecordStore(store,false);
			byte[] data=rs.getNumRecords()>0? rs.getRecord(1):null;
			rs.closeRecordStore();
			return data;
		}catch(Exception e){
			return null;
		}
	}

	public static final void writeRecord(String store,byte[] data){
		try{
			RecordStore rs=RecordStore.openRecordStore(store,true);
			if(rs.getNumRecords()>0)
				rs.setRecord(1,data,0,data.length);
			else
				rs.addRecord(data,0,data.length);
			rs.closeRecordStore();
		}catch(Exception e){}
	}

	public static final void showScreen(int id,boolean fromStart){
		if(id==1||id==3)
			backScreen=screen==1||screen==3? backScreen:screen;
		screen=id;
		if(fromStart)
			selection=0;
		buildScreen();
		Util.clearKeys();
		Util.hideLoading();
		Util.state=6;
	}

	public static final void openMenu(int id,int topic){
		helpTopic=topic;
		showScreen(id,true);
	}

	private static void buildScreen(){
		Vector v=new Vector();
		lines=null;
		firstLine=0;
		switch(screen){
		case 0:
			v.addElement(new Integer(1));
			if(hasSave)
				v.addElement(new Integer(2));
			if(Util.chooseChapter)
				v.addElement(new Integer(20));
			v.addElement(new Integer(3));
			v.addElement(new Integer(7));
			if(Util.upsell)
				v.addElement(new Integer(18));
			v.addElement(new Integer(8));
			break;
		case 1:
			v.addElement(new Integer(9));
			v.addElement(new Integer(10));
			break;
		case 3:
			lines=Util.wrapText(Config.upKeyHelp()+"\n"+Config.downKeyHelp()+"\n"+Config.leftKeyHelp()+"\n"
				+Config.rightKeyHelp()+"\n"+Config.useKeyHelp()+"\n\n"+getString(240+helpTopic),220,
				Config.useBitmapFont? null:Config.smallFont);
			break;
		case 7:
			lines=Util.wrapText(getString(19),220,Config.useBitmapFont? null:Config.smallFont);
			if(Util.upsell)
				v.addElement(new Integer(18));
			break;
		case 8:
			v.addElement(new Integer(13));
			v.addElement(new Integer(3));
			v.addElement(new Integer(7));
			v.addElement(new Integer(14));
			break;
		case 9:
			v.addElement(new Integer(5));
			v.addElement(new Integer(6));
			break;
		}
		entries=new int[v.size()];
		for(int i=0;i<entries.length;i++)
			entries[i]=((Integer)v.elementAt(i)).intValue();
		if(selection>=entries.length)
			selection=0;
	}

	private static String label(int entry){
		switch(entry){
		case 9:
			return getString(9)+": "+getString(Util.soundOn? 11:12);
		case 10:
			return getString(10)+": "+getString(Util.vibrationOn? 11:12);
		case 20:
			return getString(20)+": "+getTextWithArgs(21,new String[]{""+GameWorld.chapterIndex});
		}
		return getString(entry);
	}

	public static final void updateScreen(){
		// The main menu follows the cheat's chapter choice as soon as it changes.
		if(screen==0)
			buildScreen();
		if(Util.isPressed(128)){
			back();
			return;
		}
		if(lines!=null&&entries.length==0){
			if(Util.isPressed(1)&&firstLine>0)
				firstLine--;
			else if(Util.isPressed(2)&&firstLine<lines.length-1)
				firstLine++;
			else if(Util.isPressed(16)||Util.isPressed(64))
				back();
			return;
		}
		if(entries.length==0)
			return;
		int entry=entries[selection];
		if(Util.isPressed(1))
			selection=(selection+entries.length-1)%entries.length;
		else if(Util.isPressed(2))
			selection=(selection+1)%entries.length;
		else if(entry==20&&Util.isPressed(4))
			GameWorld.chapterIndex=Math.max(0,GameWorld.chapterIndex-1);
		else if(entry==20&&Util.isPressed(8))
			// The demo ends in chapter 1: its chapter choice goes no further.
			GameWorld.chapterIndex=Math.min(Util.mainCanvas.demoMode!=0? 1:GameWorld.MAX_LEVEL,GameWorld.chapterIndex+1);
		else if(Util.isPressed(16)||Util.isPressed(64))
			choose(entry);
	}

	private static void back(){
		switch(screen){
		case 1:
		case 3:
			showScreen(backScreen,true);
			break;
		case 7:
			showScreen(0,true);
			break;
		case 8:
			Util.clearKeys();
			Util.state=10;
			break;
		}
	}

	private static void choose(int entry){
		switch(entry){
		case 1:
			Util.mainCanvas.startGame(0);
			break;
		case 2:
			Util.mainCanvas.startGame(1);
			break;
		case 20:
			Util.mainCanvas.startGame(2);
			break;
		case 3:
			showScreen(1,true);
			break;
		case 7:
			if(screen==8)
				Util.mainCanvas.world.showHelp();
			else
				openMenu(3,0);
			break;
		case 18:
			try{
				Config.platformAction(0,Util.appProperty("ms-upSellUrl"));
			}catch(Exception e){}
			Util.hideLoading();
			break;
		case 8:
			Util.mainCanvas.stop();
			break;
		case 9:
			Util.soundOn=!Util.soundOn;
			Config.musicControl(Util.soundOn? 2:1,0);
			saveOptions();
			break;
		case 10:
			Util.vibrationOn=!Util.vibrationOn;
			saveOptions();
			break;
		case 13:
			Util.clearKeys();
			Util.state=10;
			break;
		case 14:
			Util.mainCanvas.world.saveState();
			Util.mainCanvas.endGame();
			break;
		case 5:
		case 6:
			Util.soundOn=entry==5;
			saveOptions();
			Util.mainCanvas.startTitle();
			break;
		}
	}

	public static final void paintScreen(Graphics g){
		Util.clear(g,0);
		if(Util.menuBackground!=null)
			Util.menuBackground.draw(g,0,0);
		int height=(Config.useBitmapFont? bitmapFontHeight:Config.smallFontHeight)+4;
		int y=40;
		g.setColor(0xffffff);
		if(screen==9){
			Util.drawText(g,Config.smallFont,getString(4),2,120,y,17);
			y+=2*height;
		}
		if(lines!=null)
			for(int i=firstLine;i<lines.length&&y<280;i++){
				Util.drawText(g,Config.smallFont,lines[i],2,10,y,20);
				y+=height;
			}
		for(int i=0;i<entries.length;i++){
			g.setColor(i==selection? 0xffff00:0xffffff);
			Util.drawText(g,Config.smallFont,label(entries[i]),2,120,y,17);
			y+=height+4;
		}
		boolean canGoBack=screen!=0&&screen!=9;
		Util.mainCanvas.drawSoftkeys(g,canGoBack? 3:2);
		g.setColor(0xffffff);
		int labelY=320-Util.tipIcons[0].height-6;
		// The left label names the left soft key's action: select, or back where ms-skPos swaps them.
		if(canGoBack||!Util.mirrored)
			Util.drawText(g,Config.smallFont,Config.leftSoftkeyLabel(),2,4+Util.tipIcons[0].width,labelY,20);
		if(canGoBack||Util.mirrored)
			Util.drawText(g,Config.smallFont,Config.rightSoftkeyLabel(),2,236-Util.tipIcons[0].width,labelY,24);
	}
}
