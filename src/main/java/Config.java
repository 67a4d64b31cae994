/*
 * A full-screen canvas that also acts as a static hub for platform services. It routes music
 * control to a MusicPlayer, issues platform requests, vibrates the device, turns key codes into
 * bitmasks and picks labels from Board's string table. Its constructor detects S700 devices and
 * turns off treeShadows for them. hideNotify and showNotify keep Util's suspend flags in step
 * with whether the canvas is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class Config extends GameCanvas {
    public static boolean useBitmapFont = true;
    public static boolean treeShadows = true;
    public static boolean isS700;
    public static boolean iconsEnabled = true;
    public static final byte[] codesA = new byte[]{-2, 2};

    public static final byte[] codesB = new byte[]{-6, 5};

    public static final byte[] codesC = new byte[]{4, 1, 0, 0};

    public static final byte[] codesD = new byte[]{10, 0, 0, 0, 10, 23, 0, 0, 7,
            23, -8, 0, 16, 23, 8, 0};

    public static final byte[] codesE = new byte[]{-3, 9};

    public final int musicCommand(int code) {
        return musicControl(code, 0);
    }

    /**
     * Code 0 loads a resource package and then all players, and must run before code 3. Code 1
     * stops the current track. Code 2 returns 1 when a track is running or nothing needs
     * restarting. Code 3 plays track arg. Any other code does nothing and returns 0.
     */
    public static final int musicControl(int code, int arg) {
        switch (code) {
            case 0:
                Board.openPack("/res_0.pak");
                musicPlayer.loadPlayers();
                break;
            case 1:

                musicPlayer.stopTrack();
                break;
            case 2:
                return musicPlayer.ensurePlaying() ? 1 : 0;
            case 3:

                musicPlayer.playTrack(arg);
                break;
        }
        return 0;
    }

    public static final int platformAction(int i, String s) throws Exception {
        switch (i) {
            case 0:
                Util.showLoading();
                ((MIDlet) Util.midlet).platformRequest(s);
                break;
            case 1:
                Util.mainCanvas.world.loadPageData(
                        GameWorld.matrixData,
                        GameWorld.scale,
                        GameWorld.byteMatrixD,
                        GameWorld.byteMatrixE);
                break;
        }
        return 0;
    }

    public static final void vibrate(int millis) {
        if (Util.vibrationOn) {
            // Vibrates for millis milliseconds, and only while vibration is on.
            Display.getDisplay(Board.host).vibrate(millis);
        }
    }

    public Config() {
        super(false);
        setFullScreenMode(true);
        // The model name in microedition.platform marks the device as S700 in either letter case.
        isS700 = System.getProperty("microedition.platform")
                .indexOf("S700") != -1
                || System.getProperty("microedition.platform")
                .indexOf("s700") != -1;
        if (isS700) {
            treeShadows = false;
        }
    }

    public final void hideNotify() {
        // showNotify clears only suspended, so pauseRequested stays set and the pause can still be
        // handled once the canvas is shown again.
        Util.pauseRequested = true;
        Util.updatesSuspended = true;
    }


    public final void showNotify() {
        Util.updatesSuspended = false;
    }

    /**
     * Returns one bit per logical key, so results can be ORed into a key state. Digit codes 48 to
     * 57 are checked before getGameAction, so keys 2, 8, 4, 6 and 5 always map to up, down, left,
     * right and fire. Keys 1, 3, 7 and 9 get bits of their own.
     */
    public final int keyToMask(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5) {
            return 16;
        }

        if (keyCode == -6) {
            // The mirrored setting swaps the two soft-key bits, as leftSoftkeyLabel and
            // rightSoftkeyLabel swap their strings.
            if (Util.mirrored) {
                return 128;
            }

            return 64;
        } else if (keyCode == -7) {
            if (Util.mirrored) {
                return 64;
            }

            return 128;
        } else if (keyCode == Canvas.KEY_NUM2) {
            return 1;
        } else if (keyCode == Canvas.KEY_NUM8) {
            return 2;
        } else if (keyCode == Canvas.KEY_NUM4) {
            return 4;
        } else if (keyCode == Canvas.KEY_NUM6) {
            return 8;
        } else if (keyCode == Canvas.KEY_NUM1) {
            return 256;
        } else if (keyCode == Canvas.KEY_NUM3) {
            return 512;
        } else if (keyCode == Canvas.KEY_NUM7) {
            return 1024;
        } else if (keyCode == Canvas.KEY_NUM9) {
            return 2048;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
                return 16;

            default:
                // Codes 35, 42 and 48 are the #, * and 0 keys. Any other unmapped key gives 4096.
                if (keyCode == Canvas.KEY_POUND) {
                    return 16384;
                }

                if (keyCode == Canvas.KEY_STAR) {
                    return 8192;
                }

                if (keyCode == Canvas.KEY_NUM0) {
                    return 32768;
                }

                return 4096;
        }
    }



    /**
     * Appends "/2" to string 30 from Board's table. The sibling getters follow the same pattern,
     * each with its own index and digit.
     */
    public static final String upKeyHelp() {
        return Board.getString(30) + "/2";

    }

    public static final String downKeyHelp() {
        return Board.getString(31) + "/8";

    }

    public static final String leftKeyHelp() {
        return Board.getString(32) + "/4";

    }

    public static final String rightKeyHelp() {
        return Board.getString(33) + "/6";

    }

    public static final String useKeyHelp() {
        return Board.getString(34) + "/5";

    }

    /**
     * Returns string 35, or 36 when mirrored. rightSoftkeyLabel returns the other one, so the pair
     * always differs.
     */
    public static final String leftSoftkeyLabel() {
        if (Util.mirrored) {
            return Board.getString(36);
        } else {
            return Board.getString(35);
        }

    }

    public static final String rightSoftkeyLabel() {
        if (Util.mirrored) {
            return Board.getString(35);
        } else {
            return Board.getString(36);
        }

    }

    public void paint(Graphics g) {

    }

    /**
     * Face 0, style 0 or 1 and size 8 mean SYSTEM, PLAIN or BOLD, and SMALL. The heights below
     * depend on these fonts being initialized first, which declaration order ensures.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);


    public static final int smallFontHeight = smallFont.getHeight();
    public static final int boldFontHeight = boldFont.getHeight();

    private static MusicPlayer musicPlayer = new MusicPlayer();
}
