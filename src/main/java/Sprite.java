/*
 * A game object of GameWorld: the player, the actors, items, trees, creatures and effects. Sprites
 * form a linked list from GameWorld.spriteHead (next and prev) and a depth-sorted draw list
 * (sortNext). Positions x, y, z are fixed point with 8 fractional bits; pixelX and pixelY are the
 * same position in whole pixels. properties is the sprite's int table, flags its boolean table and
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
	public int savedX;
	public int savedY;
	public int velocityX;
	public int velocityY;
	public int velocityZ;
	public int gravity;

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
	public int animationId;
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

	public Sprite(int kind,int x,int y){
		this.kind=kind;
		setX(x);
		setY(y);
	}

	public static final Sprite create(int j){
		return new Sprite(2,0,0);
	}

	public static final Sprite create(int kind,int resource,int x,int y){
		Sprite s=new Sprite(kind,x,y);
		s.animationId=resource;
		return s;
	}

	public static final Sprite createPlayer(){
		return new Sprite(1,0,0);
	}

	public static final Sprite spawnAt(int x,int y,int kind){
		return new Sprite(kind,x,y);
	}

	public static final Sprite createAt(int x,int y){
		return new Sprite(0,x,y);
	}

	public static final Sprite createEffect(int kind,int resource,int x,int y){
		return create(kind,resource,x,y);
	}

	public static final Sprite createGroup(int id,int fruit,int x,int y){
		return new Sprite(3,x,y);
	}

	public static final Sprite createParticle(int kind,int resource,int x,int y,int z,int vx,int vy,int vz){
		return create(kind,resource,x,y);
	}

	public static final Sprite createSmoke(int x,int y){
		return new Sprite(17,x,y);
	}

	public static final Sprite createDrop(int item,int x,int y){
		return new Sprite(9,x,y);
	}

	public static final Sprite createMarker(int x,int y){
		return new Sprite(0,x,y);
	}

	public static final Sprite createProjectile(int x,int y,int z,int dx,int dy,int power){
		return new Sprite(0,x,y);
	}

	public static final Sprite forCell(int x,int y){
		return createMarker(x,y);
	}

	public static final Sprite fromType(int resource){
		return create(0,resource,0,0);
	}

	public static final int[] groupFrames(int fruit){
		return new int[2];
	}

	public static final int angleOf(int direction){
		return 0;
	}

	public static final boolean isInstant(int item){
		return false;
	}

	public static final void drawImage(Graphics g,int resource,int frame,int x,int y){
	}

	public final void setX(int v){
		x=v;
		pixelX=v>>8;
	}

	public final void setY(int v){
		y=v;
		pixelY=v>>8;
	}

	public final int tileX(){
		return pixelX/GameWorld.tileWidth;
	}

	public final int tileY(){
		return pixelY/GameWorld.tileHeight;
	}

	public final void update(){
	}

	public final void draw(Graphics g,int x,int y){
	}

	public final void setState(int state){
	}

	public final void setAnimation(int animation){
	}

	public final void setFrame(int frame){
	}

	public final void setSize(int size){
	}

	public final void setFlag(int flag){
	}

	public final void updateBounds(){
	}

	public final void launch(int vx,int vy,int vz,int gravity){
	}

	public final void activate(){
		active=true;
	}

	public final void stop(){
	}

	public final void reset(){
	}

	public final void resetAnim(){
	}

	public final void remove(){
	}

	public final void refresh(){
	}

	public final void advance(){
	}

	public final void addCommand(Command command){
	}

	public final void handle(Command command){
	}

	public final Command currentCommand(){
		return null;
	}

	public final int findSlot(int item){
		return -1;
	}

	public final boolean matches(int id){
		return kind==id;
	}
}
