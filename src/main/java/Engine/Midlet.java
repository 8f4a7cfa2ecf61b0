/*
 * MIDlet entry point that owns the game's single GameCanvas and its lifecycle. The first startApp
 * builds the canvas, puts it on the display, starts its frame loop and resets it. Later startApp
 * and pauseApp calls are passed on as show and hide notifications, and destroyApp goes through
 * shutdown. The static fields let other code reach both objects, and getProperty falls back to
 * key: value lines in the bundled /asjad resource when the descriptor lacks a key.
 */
package Engine;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet {
    public static GameCanvas gameCanvas;
    /**
     * Parsed fallback properties. loadJad never returns null, so the resource is read at most
     * once.
     */
    private static Hashtable jadProperties = null;
    public static Midlet instance;

    public Midlet() {
        try {
            // Set before startApp so that the static getProperty and shutdown can reach this
            // MIDlet.
            instance = this;
        } catch (Exception ex) {
            GameCanvas.ignoreException(ex);
        }
    }

    protected void startApp() {
        Display d = Display.getDisplay(this);
        // A display with no current screen means this is the first start. Otherwise the app is
        // resuming after pauseApp.
        if (d.getCurrent() == null) {
            gameCanvas = null;
            gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startFrameLoop();
            gameCanvas.reset();
            return;
        }
        if (gameCanvas != null) {
            gameCanvas.showNotify();
        }
    }

    protected void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        shutdown();
    }

    public static String getProperty(String key) {
        try {
            String value = ((MIDlet) instance).getAppProperty(key);
            boolean hasExtended = false;
            // If the value holds any char in 128..255, it is re-encoded with the platform default
            // encoding and decoded as UTF-8. Values from the fallback table skip this step because
            // hasExtended stays false.
            if (value != null) {
                for (int i = 0; i < value.length(); i++) {
                    if (value.charAt(i) >= 128 && value.charAt(i) <= 255) {
                        hasExtended = true;
                        break;
                    }
                }
            } else {
                if (jadProperties == null) {
                    jadProperties = loadJad("/asjad");
                }
                if (jadProperties != null) {
                    if (jadProperties.containsKey(key)) {
                        value = jadProperties.get(key).toString();
                        System.out.println("getjad[" + key + "]=" + value);
                    } else {
                        value = null;
                    }
                }
            }
            if (!hasExtended) {
                return value;
            }
            return new String(value.getBytes(), "utf-8");
        } catch (Exception ex) {
            GameCanvas.ignoreException(ex);
            return null;
        }
    }

    private static Hashtable loadJad(String resourcePath) {
        Hashtable result = new Hashtable();
        try {
            // The absolute path resolves from the JAR root. The stream is read once only to count
            // its bytes, then reopened to fill an array of that size.
            InputStream stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            int count = 0;
            while (stream.read() != -1) {
                count++;
            }
            stream.close();
            stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            stream.skip(-1L);
            byte[] bytes = new byte[count];
            stream.read(bytes);
            stream.close();
            String text = new String(bytes, "UTF-8");
            String currentLine = "";
            // Each line with a colon after its first character becomes one entry. The key is the
            // text before the first colon and the value starts two characters after it, both
            // trimmed. For example "MIDlet-Name: Game" gives MIDlet-Name -> Game.
            for (int index = text.indexOf("\n"); index != -1; index = text.indexOf("\n")) {
                currentLine = text.substring(0, text.indexOf("\n"));
                if (currentLine.indexOf(":") > 0) {
                    String key = currentLine.substring(0, currentLine.indexOf(":"));
                    String val = currentLine.substring(currentLine.indexOf(":") + 2, currentLine.length());
                    result.put(key.trim(), val.trim());
                }
                text = text.substring(currentLine.length() + 1, text.length());
            }
            if (text.indexOf(":") != -1) {
                String key0 = text.substring(0, text.indexOf(":"));
                String val0 = text.substring(text.indexOf(":") + 2, text.length() - 1);
                result.put(key0.trim(), val0.trim());
            }
        } catch (Exception ex) {
            // Any failure returns the entries parsed so far, possibly none.
            return result;
        } finally {
            System.gc();
        }
        return result;
    }

    public static final void shutdown() {
        if (gameCanvas != null) {
            gameCanvas.stop();
            gameCanvas = null;
        }
        // Clearing instance makes a second shutdown call skip notifyDestroyed.
        if (instance != null) {
            instance.notifyDestroyed();
            instance = null;
        }
    }
}
