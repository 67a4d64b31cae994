/*
 * A game object of GameWorld: the player, the actors, items, trees, creatures and effects. Sprites
 * form a linked list from GameWorld.spriteHead (next and prev) and a depth-sorted draw list
 * (sortNext). Positions x, y, z are fixed point with 8 fractional bits, in design units of 24 a
 * cell; pixelX and pixelY are the same position in screen pixels (Util.scale). properties is the sprite's int table, flags its boolean table and
 * parts its sub-sprites. The animation tables are read from arrays.bin by GameWorld.loadGameData.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

	public static GameWorld world;

	public static byte[] animFrames;
	public static byte[] animDelays;
	public static byte[] animOffsetsX;
	public static byte[] animOffsetsY;
	public static byte[] animFlags;
	public static byte[] animLengths;

	public int kind;
	public int[] properties=new int[32];
	public boolean[] flags=new boolean[4];
	public Sprite[] parts;

	public Sprite next;
	public Sprite prev;
	public Sprite sortNext;
	public Sprite owner;

	public int x;
	public int y;
	public int z;
	public int pixelX;
	public int pixelY;
	public int unscaledX;
	public int unscaledY;
	public int velocityX;
	public int velocityY;
	public int velocityZ;
	public int gravity;

	public int width;
	public int height;
	public int extentX;
	public int extentY;
	public int anchorX;
	public int anchorY;
	public int limitX;
	public int limitY;

	public int layer;
	public int alpha;
	public int persistence;
	public int mode;
	public int resourceId;
	public int linkId=-1;
	public int fadeStart;
	public int fadeEnd;

	public boolean active=true;
	public boolean visible=true;
	public boolean enabled=true;
	public boolean frozen;
	public boolean locked;
	public boolean defeated;
	public boolean caught;

	/*
	 * The sprite files: for each resource id that Board registered, its image and frame size. A
	 * sprite file holds the frame width and height and the hotspot x and y in pixels, and the
	 * first of its animations in the animation tables (bytes), then its image with the frames in
	 * one row. Animation a shows animLengths[a] frames of animFrames, from the sum of the lengths
	 * before it, each for animDelays[a] updates, looping where bit 1 of animFlags[a] is set.
	 */
	private static ImageSet[] images=new ImageSet[64];
	private static byte[][] sheets=new byte[64][];
	static int[] animStarts;

	private int state=-1;
	private int animation;
	private int frame;
	private int frameTime;
	private int flagBits;
	private int life;
	private Sprite cellTarget;
	private int moveX;
	private int moveY;
	private int moveFacing;
	private boolean moving;
	private boolean instant;
	private int still=-1;

	/**
	 * A thing of the given type at x, y: an item (a type with an image in GameWorld.itemImages)
	 * lies on the ground as kind 9, a plant (GameWorld.plantIds) stands as kind 21, and any other
	 * type is its own kind.
	 */
	public Sprite(int type,int x,int y){
		kind=type;
		int resource=GameWorld.itemImages==null? -1:Util.lookup(GameWorld.itemImages,type);
		if(resource!=-1||GameWorld.plantIds!=null&&Util.contains(type,GameWorld.plantIds)){
			kind=resource!=-1? 9:21;
			locked=kind==9;
			properties[0]=type;
			setResource(resource);
		}
		setX(x);
		setY(y);
		setState(0);
	}

	private static ImageSet imageOf(int resource){
		if(resource<=0||resource>=images.length)
			return null;
		if(sheets[resource]==null&&Board.fileName(resource)!=null){
			Board.openPack("/res_0.pak");
			byte[] data=Board.loadResource(Board.fileName(resource));
			if(data!=null&&data.length>5){
				byte[] png=new byte[data.length-5];
				System.arraycopy(data,5,png,0,png.length);
				sheets[resource]=data;
				images[resource]=new ImageSet(png);
			}
		}
		return images[resource];
	}

	public static final Sprite createActor(int index){
		Sprite actor=create(2,GameWorld.actorResources[index],0,0);
		actor.properties[14]=index;
		actor.properties[15]=-1;
		actor.parts=new Sprite[]{new Sprite(0,0,0)};
		return actor;
	}

	public static final Sprite create(int kind,int resource,int x,int y){
		Sprite s=new Sprite(0,x,y);
		s.kind=kind;
		s.setResource(resource);
		return s;
	}

	/**
	 * The player: actor 11, drawn from "dude" with its upper body from "dude_upper", facing down.
	 */
	public static final Sprite createPlayer(){
		Sprite player=create(1,GameWorld.resourceIds[8],0,0);
		player.parts=new Sprite[]{create(0,GameWorld.resourceIds[10],0,0)};
		player.parts[0].owner=player;
		player.properties[12]=4;
		player.properties[14]=-1;
		player.properties[15]=-1;
		// Every room keeps the player: a removal only stops it.
		player.persistence=2;
		// Its body reaches 8 pixels to either side and is centred half its height above its feet.
		player.extentX=8;
		player.extentY=-player.height/2;
		return player;
	}

	/**
	 * A creature of the given kind (its name and its loot come from the fishing tables' creature
	 * ids): a boar, a bird or a snake by kind, roaming the room.
	 */
	public static final Sprite spawnAt(int x,int y,int type){
		Sprite creature=create(11,GameWorld.resourceIds[type%3==0? 2:type%3==1? 1:35],x,y);
		creature.properties[28]=type;
		creature.properties[29]=0;
		return creature;
	}

	/**
	 * A spark from a glowing cell, which rises and goes.
	 */
	public static final Sprite createSpark(int x,int y){
		return create(17,GameWorld.resourceIds[18],x,y);
	}

	public static final Sprite createEffect(int kind,int resource,int x,int y){
		return create(kind,resource,x,y);
	}

	/**
	 * A tree: its trunk, with the crown (parts[0]) and the shadow (parts[1]) of the room's tree
	 * sprite files (resources 39 and 42, or 40 for a tree of id 32).
	 */
	public static final Sprite createTree(int id,int fruit,int x,int y){
		Sprite tree=create(12,GameWorld.resourceIds[id],x,y);
		tree.setFlag(16);
		tree.properties[2]=10;
		tree.properties[4]=fruit;
		tree.parts=new Sprite[]{create(0,GameWorld.resourceIds[id==32? 40:39],x,y),
			create(0,GameWorld.resourceIds[42],x,y)};
		tree.parts[0].owner=tree;
		tree.parts[1].owner=tree;
		tree.parts[0].layer=1;
		return tree;
	}

	/**
	 * Debris or chips thrown up at vx, vy, vz, that fall by fall each update and are gone when
	 * down.
	 */
	public static final Sprite createParticle(int kind,int resource,int x,int y,int vx,int vy,int vz,int fall){
		Sprite particle=create(kind,resource,x,y);
		particle.launch(vx,vy,vz,fall);
		return particle;
	}

	/**
	 * A splash of water that shows for a moment.
	 */
	public static final Sprite createSplash(int x,int y){
		Sprite splash=create(17,GameWorld.resourceIds[37],x,y);
		splash.life=10;
		return splash;
	}

	/**
	 * An item lying on the ground to be picked up.
	 */
	public static final Sprite createDrop(int item,int x,int y){
		Sprite drop=new Sprite(item,x,y);
		if(drop.kind!=9){
			drop.kind=9;
			drop.properties[0]=item;
			drop.setResource(GameWorld.resourceIds[17]);
		}
		drop.locked=true;
		return drop;
	}

	/**
	 * The fish's shadow, which swims to the float.
	 */
	public static final Sprite createFishShadow(int x,int y){
		Sprite fish=create(14,GameWorld.resourceIds[16],x,y);
		fish.properties[0]=world.fishingFloat.x;
		fish.properties[1]=world.fishingFloat.y;
		return fish;
	}

	/**
	 * The thrown spear: it flies from x, y at height z and kills a creature where it comes down.
	 */
	public static final Sprite createProjectile(int x,int y,int z,int dx,int dy,int power){
		Sprite spear=create(15,GameWorld.resourceIds[18],x,y);
		spear.z=z;
		spear.launch(dx,dy,power,64);
		return spear;
	}

	/**
	 * An unseen point for the camera to move to.
	 */
	public static final Sprite createPoint(int x,int y){
		Sprite point=new Sprite(0,x,y);
		point.visible=false;
		return point;
	}

	public static final Sprite fromResource(int resource){
		return create(0,resource,0,0);
	}

	/**
	 * The frames of the fruits sprite file that show a fruit (26-31) on a tree's crown: two for each
	 * fruit, drawn side by side.
	 */
	public static final int[] fruitFrames(int fruit){
		return new int[]{(fruit-26)*2,(fruit-26)*2+1};
	}

	/**
	 * The angle in degrees (0 right, 90 up) of a facing.
	 */
	public static final int angleOf(int direction){
		return direction==2? 90:direction==4? 270:direction==8? 180:0;
	}

	/**
	 * Whether gaining an item is shown in full with its picture: the tools, and the things with a
	 * picture of their own.
	 */
	public static final boolean isInstant(int item){
		return Util.contains(item,GameWorld.equipmentIds)||Util.contains(item,GameWorld.frameCodes);
	}

	public static final void drawImage(Graphics g,int resource,int frame,int x,int y){
		ImageSet image=imageOf(resource);
		if(image==null||image.image==null)
			return;
		byte[] sheet=sheets[resource];
		int columns=Math.max(1,image.width/sheet[0]);
		g.drawRegion(image.image,frame%columns*sheet[0],0,sheet[0],sheet[1],0,x,y,20);
	}

	public static final int frameHeight(int resource){
		return imageOf(resource)==null? 0:sheets[resource][1];
	}

	/**
	 * unscaledX and unscaledY keep the position in the units that Util.scale turns into it, for the
	 * quake (Command 39) to shake the camera's point around.
	 */
	public final void setX(int v){
		x=v;
		pixelX=Util.scale(v>>8);
		unscaledX=Util.unscale(v>>8);
	}

	public final void setY(int v){
		y=v;
		pixelY=Util.scale(v>>8);
		unscaledY=Util.unscale(v>>8);
	}

	public final int tileX(){
		return (x>>8)/24;
	}

	public final int tileY(){
		return (y>>8)/24;
	}

	public final void update(){
		if(moving)
			moveOn();
		else if(kind==1){
			useEnergy();
			walk();
			aim();
		}else if((kind==13&&z==0||kind==14)&&!caught)
			glide();
		else if(kind==11&&properties[25]!=4)
			roam();
		if(z>0||velocityZ>0)
			fly();
		if(fadeEnd>0&&world.gameTime>=fadeEnd){
			fadeEnd=0;
			if(kind==11)
				remove();
			else
				visible=false;
		}
		if(kind==17){
			// Smoke, sparks and splashes rise for a second at the most.
			z+=64;
			if(life==0)
				life=20;
		}
		if(life>0&&--life==0)
			remove();
		animate();
		if(parts!=null&&kind==1)
			parts[0].animate();
	}

	/**
	 * The player walks while an arrow or 2, 4, 6, 8 is held and nothing else has the screen: it
	 * faces the way it walks (properties[12]: 2 up, 4 down, 8 left, 16 right), a cell without flag
	 * 1 stops it, and past a map edge with a way on it enters the next room.
	 */
	private void walk(){
		GameWorld w=world;
		int key=Util.isKeyDown(1)? 1:Util.isKeyDown(2)? 2:Util.isKeyDown(4)? 4:Util.isKeyDown(8)? 8:0;
		if(key==0||!w.isMode(0,0)||w.messageLines!=null||w.barHeight!=0||w.screenEffect!=0||w.playerBusy
			||properties[11]!=0){
			setState(0);
			return;
		}
		int direction=key<<1;
		properties[12]=direction;
		int step=Util.fastWalk? 1024:512;
		int nx=x+(key==4? -step:key==8? step:0);
		int ny=y+(key==1? -step:key==2? step:0);
		setState(1);
		if(nx<0||ny<0||nx>=w.roomColumns*24<<8||ny>=w.roomRows*24<<8){
			int room;
			if(w.canMoveDir(direction)&&(room=w.moveIndex(w.roomId,direction))>=0){
				Command enter=new Command(25);
				enter.intFields[0]=room;
				enter.intFields[1]=direction;
				w.addMessage(enter);
			}
			return;
		}
		if(w.hasFlag((ny>>8)/24,(nx>>8)/24,1)){
			setX(nx);
			setY(ny);
		}
	}

	/**
	 * Energy runs down by 2 each update while the player can act, so it meets the warnings at
	 * 10000 and 5000 once; at nothing the player faints (GameWorld.faint).
	 */
	private void useEnergy(){
		GameWorld w=world;
		if(!w.isMode(0,0)||w.messageLines!=null)
			return;
		w.energy-=2;
		if(w.energy<=0){
			w.energy=0;
			w.faint();
		}
	}

	/**
	 * Walks a step towards the point that Command 14 gave; there it takes the facing it gave and
	 * posts Command 15.
	 */
	private void moveOn(){
		int dx=moveX-x;
		int dy=moveY-y;
		int step=512;
		if(Math.abs(dx)<=step&&Math.abs(dy)<=step){
			setX(moveX);
			setY(moveY);
			arrive();
			return;
		}
		properties[12]=Math.abs(dx)>Math.abs(dy)? (dx<0? 8:16):(dy<0? 2:4);
		setX(x+Util.limit(dx,step));
		setY(y+Util.limit(dy,step));
		setState(1);
	}

	private void arrive(){
		moving=false;
		if(moveFacing==2||moveFacing==4||moveFacing==8||moveFacing==16)
			properties[12]=moveFacing;
		setState(0);
		world.addMessage(new Command(15,this));
	}

	/**
	 * The player's target is what stands on its cell or the one it faces, or else that cell where
	 * there is water (23), a place to dig (2, 7), a plant (8), a fire (61, 62) or a workbench (72).
	 * Fire then acts on it by the cursor GameWorld.updateCursor shows.
	 */
	private void aim(){
		GameWorld w=world;
		int direction=properties[12];
		int column=tileX()+(direction==8? -1:direction==16? 1:0);
		int row=tileY()+(direction==2? -1:direction==4? 1:0);
		Sprite found=null;
		for(Sprite s=w.spriteHead;s!=null&&found==null;s=s.next)
			if(s!=this&&s.active&&s.visible&&!s.defeated&&(s.kind==2||s.kind==3||s.kind==9||s.kind==11
				||s.kind==12||s.kind==21)&&(s.tileX()==column&&s.tileY()==row||s.tileX()==tileX()&&s.tileY()==tileY()
				||s.kind==11&&s.properties[25]!=4&&inLine(s,direction)))
				found=s;
		int type=w.getValue(row,column);
		if(found==null&&(type==23||type==2||type==7||type==8||type==61||type==62||type==72)){
			if(cellTarget==null)
				cellTarget=new Sprite(9,0,0);
			cellTarget.properties[0]=type;
			cellTarget.properties[1]=row;
			cellTarget.properties[2]=column;
			found=cellTarget;
		}
		// What updateCursor gives no icon shows none, not the one of what was faced before.
		w.actionCursor=-1;
		w.setCurrentItem(found);
		// A press is used up here even with nothing in front, so that it does not act later.
		if(!w.isMode(0,0)||w.messageLines!=null||!Util.isPressed(16)||found==null||w.actionCooldownEnd!=-1)
			return;
		switch(w.actionCursor){
		case 0:
			if(w.hasFishingRod())
				w.enterState(0);
			break;
		case 2:
			if(w.getResourceCount(55)>0)
				w.enterState(2);
			break;
		case 1:
		case 3:
		case 4:
			w.enterState(w.actionCursor);
			break;
		case 6:
			w.addMessage(new Command(1,this,found));
			break;
		case 5:
		case 7:
			if(found.kind==9&&!found.locked)
				w.openRecipes(found.properties[0]==72? 1:0);
			else
				w.enterState(6);
			break;
		}
	}

	/**
	 * Whether a sprite is ahead within four cells, in the line the player faces: a creature there
	 * can be speared.
	 */
	private boolean inLine(Sprite s,int direction){
		int ahead=direction==8? x-s.x:direction==16? s.x-x:direction==2? y-s.y:s.y-y;
		int aside=Math.abs(direction==8||direction==16? s.y-y:s.x-x);
		return ahead>0&&ahead<=96<<8&&aside<12<<8;
	}

	/**
	 * A creature wanders: now and then it picks a way, and walks it while the ground lets it.
	 */
	private void roam(){
		if(Util.randomInt(40)==0)
			properties[12]=1<<1+Util.randomInt(4);
		int direction=properties[12];
		int nx=x+(direction==8? -256:direction==16? 256:0);
		int ny=y+(direction==2? -256:direction==4? 256:0);
		if(nx>0&&ny>0&&world.hasFlag((ny>>8)/24,(nx>>8)/24,1)){
			setX(nx);
			setY(ny);
		}else
			properties[12]=0;
	}

	/**
	 * The float and the fish move towards properties[0], properties[1].
	 */
	private void glide(){
		setX(x+Util.limit(properties[0]-x,256));
		setY(y+Util.limit(properties[1]-y,256));
	}

	/**
	 * Flight under gravity; what comes down lands: debris and leaves are gone, the float floats on
	 * water (GameWorld's fishing goes on) or ends the fishing; the spear kills the first creature it
	 * comes within 16 units of, and falls.
	 */
	private void fly(){
		setX(x+velocityX);
		setY(y+velocityY);
		z+=velocityZ;
		velocityZ+=gravity;
		if(kind==15)
			for(Sprite s=world.spriteHead;s!=null;s=s.next)
				if(s.kind==11&&s.properties[25]!=4&&Util.distanceSquared(x,y,s.x,s.y)<65536){
					s.properties[25]=4;
					z=0;
				}
		if(z>0)
			return;
		z=0;
		velocityX=velocityY=velocityZ=0;
		if(kind==10||kind==22)
			remove();
		else if(kind==13){
			properties[0]=x;
			properties[1]=y;
			setState(0);
			if(world.getValue(tileY(),tileX())==23){
				world.fishingPhase=1;
				world.nextBiteTime=-1;
			}else
				world.exitState();
		}else if(kind==15)
			remove();
	}

	private void animate(){
		if(animStarts==null||animation>=animStarts.length)
			return;
		if(++frameTime>=Math.max(1,animDelays[animation])){
			frameTime=0;
			if(frame+1<animLengths[animation])
				frame++;
			else if((animFlags[animation]&1)!=0)
				frame=0;
		}
	}

	/**
	 * Draws the current frame with its hotspot at the sprite's pixel position moved by offsetX,
	 * offsetY and raised by its height z, or the frame that setFrame chose; the player's upper body
	 * is drawn with it, and a tree's crown with its fruit.
	 */
	public final void draw(Graphics g,int offsetX,int offsetY){
		ImageSet image=imageOf(resourceId);
		if(!visible||image==null||image.image==null)
			return;
		byte[] sheet=sheets[resourceId];
		int shown=still>=0? still:animStarts==null||animation>=animStarts.length? 0:animFrames[animStarts[animation]+frame];
		int top=pixelY+offsetY-Util.scale(z>>8)-sheet[3];
		drawImage(g,resourceId,shown,pixelX+offsetX-sheet[2],top);
		if(owner!=null&&owner.kind==12&&owner.parts[0]==this&&properties[2]>=0&&!owner.flags[0])
			for(int i=0;i<2;i++)
				drawImage(g,GameWorld.resourceIds[17],properties[2+i],pixelX+offsetX-16+16*i,top+(sheet[1]>>1));
		if(kind==1&&parts!=null){
			parts[0].setX(x);
			parts[0].setY(y);
			parts[0].z=z;
			parts[0].draw(g,offsetX,offsetY);
		}
	}

	/**
	 * Shows animation s of the sprite file, counted from the file's first animation, from its
	 * start; the same state again goes on as it was.
	 */
	public final void setState(int s){
		if(s==state)
			return;
		state=s;
		byte[] sheet=resourceId>0&&resourceId<sheets.length? sheets[resourceId]:null;
		animation=(sheet==null? 0:sheet[4])+s;
		if(animStarts!=null&&animation>=animStarts.length)
			animation=animStarts.length-1;
		resetAnim();
	}

	/**
	 * Draws the sprite from another sprite file, from its first animation.
	 */
	public final void setResource(int resource){
		resourceId=resource;
		ImageSet image=imageOf(resource);
		if(image!=null){
			width=sheets[resource][0];
			height=sheets[resource][1];
		}
		state=-1;
		setState(0);
	}

	/**
	 * Shows the given frame of the sprite file, still.
	 */
	public final void setFrame(int frame){
		still=frame;
	}

	/**
	 * Sprites are drawn at their image's size: MIDP 2.0 draws no scaled images.
	 */
	public final void setSize(int size){
	}

	/**
	 * Flag 1 makes the sprite solid, 4 still, 16 a tree; matches asks for any of the given bits.
	 */
	public final void setFlag(int flag){
		flagBits|=flag;
	}

	/**
	 * Its extent in pixels and its anchor in design units follow its bounds limitX, limitY.
	 */
	public final void updateBounds(){
		anchorX=(limitX>>8)/2;
		anchorY=(limitY>>8)/2;
		extentX=Util.scale(anchorX);
		extentY=Util.scale(anchorY);
	}

	public final void launch(int vx,int vy,int vz,int fall){
		velocityX=vx;
		velocityY=vy;
		velocityZ=vz;
		gravity=-fall;
	}

	public final void activate(){
		active=true;
	}

	public final void stop(){
		moving=false;
		setState(0);
	}

	/**
	 * Stops the sprite where it is and starts its first animation again.
	 */
	public final void reset(){
		state=-1;
		stop();
	}

	public final void resetAnim(){
		frame=0;
		frameTime=0;
	}

	public final void remove(){
		world.queueRemoval(this);
	}

	/**
	 * An actor shows a marker while it has a command list: 2 where its next step is a quest that
	 * is not met yet, 3 where it is met, 0 otherwise.
	 */
	public final void refresh(){
		if(kind!=2)
			return;
		Command quest=currentCommand();
		flags[1]=world.commandSlots[properties[14]]!=null;
		parts[0].kind=quest==null? 0:world.meetsConditions(quest)? 3:2;
	}

	/**
	 * Carries out the move that handle took from Command 14: at once where it was exact, else step
	 * by step in update.
	 */
	public final void advance(){
		if(instant){
			setX(moveX);
			setY(moveY);
			arrive();
		}else
			moving=true;
	}

	/**
	 * A move of an earlier chapter (GameWorld.prepareChapterRooms): the actor is put at once where
	 * it ends.
	 */
	public final void moveAtOnce(Command command){
		handle(command);
		instant=true;
		advance();
	}

	/**
	 * Command 14 moves an actor: to the point in intFields[1], intFields[2] of room intFields[3]
	 * (from where it stands when booleanFields[0] is set), or to actor intFields[4] when
	 * intFields[0] is 3; with booleanFields[1] at once; intFields[5] is the way it then faces.
	 */
	public final void handle(Command command){
		if(command.typeId!=14)
			return;
		moveX=x;
		moveY=y;
		if(command.intFields[0]==3){
			moveX=world.actors[command.intFields[4]].x;
			moveY=world.actors[command.intFields[4]].y;
		}else if(command.intFields[0]!=0){
			moveX=command.intFields[1]+(command.booleanFields[0]? x:0);
			moveY=command.intFields[2]+(command.booleanFields[0]? y:0);
		}
		moveFacing=command.intFields[5];
		instant=command.booleanFields[1];
		if(kind==2&&!command.booleanFields[0]&&(command.intFields[0]==1||command.intFields[0]==2))
			enterRoom(command.intFields[3]);
	}

	/**
	 * An actor moved to a room is on the world's list while that room is the one shown.
	 */
	private void enterRoom(int room){
		properties[15]=room;
		boolean listed=world.spriteHead==this||prev!=null;
		if(room==world.roomId&&!listed)
			world.addSprite(this);
		else if(room!=world.roomId&&listed)
			world.queueRemoval(this);
	}

	/**
	 * The quest an actor waits for: the Command 11 of the step after its list's current one.
	 */
	public final Command currentCommand(){
		return kind==2? world.collectQuests()[properties[14]]:null;
	}

	/**
	 * How many of an item the actor's quest asks for, or -1.
	 */
	public final int requiredAmount(int item){
		Command quest=currentCommand();
		if(quest!=null)
			for(int i=0;i<quest.intArrayFields[0].length;i++)
				if(quest.intArrayFields[0][i]==item)
					return quest.intArrayFields[1][i];
		return -1;
	}

	public final boolean matches(int bits){
		return (flagBits&bits)!=0;
	}
}
