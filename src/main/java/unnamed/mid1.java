/*
 * Runs a MIDlet that reads a background colour, a delay and a URL from a bundled resource and
 * shows a start screen with a logo. After the delay it asks the platform to open that URL and then
 * ends itself. startApp calls loadConfig before showing the canvas, because the canvas thread
 * reads delay and url. A key press opens the URL with the language and screen size appended, using
 * the sizes recorded by the most recent paint.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class mid1 extends MIDlet implements CommandListener {

    public static String appName;
    public static String url;
    public static int backgroundColor=0x000000;
    public static String language="de";
	public static int screenWidth;
	public static int screenHeight;
	
	public int delay=0;

    public Command exitCommand;
    public Thread worker;

    public mid1() {
        exitCommand = new Command("exit", Command.BACK,1);
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Any command ends the MIDlet; the only command this code adds is exitCommand.
     */
    public void commandAction(Command c, Displayable d) {
        destroyApp(false);
        notifyDestroyed();        
    }

    public void pauseApp() {
    }

    /**
     * Receives the response of an HttpTask; null when the request failed.
     */
    public void onResponse(byte[] data) {
    }

    public final Canvas createStartCanvas() {
        // Start screen that opens the configured URL after the delay
        final class StartCanvas extends Canvas implements Runnable {
           
        	public Image logo;
        	
        	{
        		// The PNG logo is tried first, then a JPG; if both fail, logo stays null and paint
        		// draws only the background.
        		try {
	            	logo = Image.createImage("/startscreen.png");
        		} catch (Exception e) {
                	try {
                		logo = Image.createImage("/startscreen.jpg");
                	} catch (Exception e2) {
             		
                	}
        		}
            	// This instance initializer registers the MIDlet as command listener and starts
            	// the timer thread as soon as the canvas is built.
            	setCommandListener(mid1.this);
            	setFullScreenMode(true);
            	repaint();
            	addCommand(exitCommand);
            	startWorker();
            }
            
            private void startWorker() {
                // The worker field belongs to the MIDlet, so only the first canvas created starts
                // a thread.
                if (worker == null) {
                    worker = new Thread(this);
                    worker.start();
                }
            }
            
			final public void run() {
				try {
					// Delay is in milliseconds: 0 returns at once, and a negative value throws,
					// which is swallowed and skips the wait.
					Thread.sleep(delay);
				} catch (Exception ignored) { }
				try {
					// Any failure opening the URL is ignored and the MIDlet still exits below.
					platformRequest(url);					
				} catch (Exception e) {
				}
				try {
					destroyApp(false);
					notifyDestroyed();
				} catch (Exception e2) {
				}
			}

            final public void paint(Graphics g) {
            	g.setColor(backgroundColor);
            	g.fillRect(0, 0, getWidth(), getHeight());
            	if(logo!=null)
            		g.drawImage(logo,getWidth()/2,getHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
            	// Screen size is stored only as a side effect of painting, so a key press before
            	// the first paint sends 0 for both.
            	screenWidth=getWidth();
            	screenHeight=getHeight();
            }

			final public void keyPressed(int keycode) {
				try {
		    		// With language "de", a 240x320 screen and platform string P, this requests
		    		// url?l=de&w=240&h=320_P.
		    		platformRequest(url+"?l="+language+"&w="+screenWidth+"&h="+screenHeight+"_"+System.getProperty("microedition.platform"));
				} catch (Exception e) {
		    	}
			}  
        }
        return new StartCanvas();
    }

    public void startApp() {
        appName=getAppProperty("MIDlet-Name");
        // Only the first space is replaced: "My App X" becomes "My_App X", and the resource read
        // is "/My_App X0.bin".
        if (appName.indexOf(" ")>=0) {
        	appName = appName.substring(0,appName.indexOf(" "))+"_"+appName.substring(appName.indexOf(" ")+1);
        }        	
        loadConfig(appName+"0");
        Displayable crnt = Display.getDisplay(this).getCurrent();
        // The start canvas is set only when nothing is shown yet, so a restart after pauseApp
        // keeps the current screen.
        if (crnt == null) {
            Display.getDisplay(this).setCurrent(createStartCanvas());
        }
    }
    
    /**
     * Loads the configuration from the internal bin file:
     * <ul>
     *  <li>an int - the background color</li>
     *  <li>an int - the delay before the URL is opened</li>
     *  <li>the remaining bytes - the URL</li>
     * </ul>
     * @param key the resource name without extension
     */
    public final void loadConfig(String key) {
    	DataInputStream configInputStream;
        int value;
    	try {
    		// If the resource is missing, the first read throws; on any failure, fields read
    		// before it keep their new values and the rest keep their old ones.
    		configInputStream = new DataInputStream(getClass().getResourceAsStream("/"+key+".bin"));
	    	// readInt takes four big-endian bytes: 00 FF 00 00 gives 0xFF0000, which setColor
	    	// draws as red.
	    	backgroundColor = configInputStream.readInt();
	    	delay=configInputStream.readInt();
	    	StringBuffer buffer=new StringBuffer();
	    	while ((value = configInputStream.read()) != -1) {
	    		// Each byte maps to the char of the same value, 0 to 255, so the URL is read as
	    		// single-byte text.
	    		buffer.append((char)value);
	        }
	    	url = buffer.toString();
        } catch (Exception ignored) {
        }
    }
}
