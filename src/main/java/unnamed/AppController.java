/*
 * Full-screen MIDP canvas, kept as a single instance, that holds the current FormScreen, forwards
 * key and command events to it and runs its own background loop that ticks and repaints. The
 * constructor copies the screen size into FormScreen and BaseConfig, registers the canvas as its
 * own command listener and starts the thread that runs run(). setCurrentScreen, hideNotify and
 * showNotify call the screen's onLeave/onShown hooks, and the last two also set the static paused
 * flag that the loop reads. While MessageList reports that it is animating, key presses and
 * painting go to MessageList instead of the screen. showSplash overlays an animated strip on
 * whatever is painted.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppController extends Canvas implements Runnable, CommandListener {

    /**
     * The command handler.
     */
    public ActionListener commandHandler;

    /**
     * Created lazily by getInstance and read directly by repaintCanvas.
     */
    private static AppController instance;

    /**
     * Index of the strip frame that drawSplash draws next. It returns to 0 after the last frame.
     */
    private int splashFrame = 0;

    private static FormScreen currentScreen;

    private Image splashImage;

    /**
     * Set by hideNotify and cleared by showNotify. While it is set, each loop pass only sleeps for
     * 2500 ms.
     */
    private static boolean paused = false;

    /**
     * While true, the loop repaints every 50 ms and paint draws the splash animation on top of the
     * normal content.
     */
    public static boolean showSplash = true;

    static {
        Runtime.getRuntime();
    }

    /**
     * Creating the instance for the first time also starts the repaint loop thread, because the
     * constructor starts it.
     */
    public static AppController getInstance(){
	if (instance == null){
	    instance = new AppController();
	}
	return instance;
    }

    public static FormScreen getCurrentScreen(){
	return currentScreen;
    }

    /**
     * getInstance must already have run, or instance is still null here.
     */
    public static final void repaintCanvas(){
        instance.repaint();
    }

    /**
     * Full-screen mode is set before the size is read, so the stored width and height cover the
     * whole display. markKeyTime seeds the last key time, so the loop's 90-second idle check does
     * not fire right after start-up. The thread is started last, after all of this state is in
     * place.
     */
    private AppController(){
	super();
        setFullScreenMode(true);
        FormScreen.screenWidth = getWidth();
        FormScreen.screenHeight = getHeight();
        BaseConfig.setScreenWidth(FormScreen.screenWidth);
        BaseConfig.setScreenHeight(FormScreen.screenHeight);
        setCommandListener(this);
        StringUtil.markKeyTime();
        new Thread(this).start();
    }

    /**
     * The width is always taken. The height is only raised, never lowered, and the soft keys are
     * laid out again only when it grows. For example, with a stored height of 320, a report of 300
     * keeps 320 and skips layoutSoftKeys.
     */
    public final void sizeChanged(int w , int h){
	FormScreen.screenWidth = w;
        BaseConfig.setScreenWidth(w);
        if(h > FormScreen.screenHeight){
	    FormScreen.screenHeight = h;
            BaseConfig.setScreenHeight(h);
            FormScreen.layoutSoftKeys();
        }
	repaint();
    }

    /**
     * onLeave and onShown run only when the screen really changes, so setting the same screen
     * again has no side effects. Passing null leaves the old screen without showing any new one.
     */
    public static void setCurrentScreen(FormScreen screen){
	if(screen != currentScreen){
	    if (currentScreen != null){
		currentScreen.onLeave();
	    }
	    if(screen != null){
		screen.onShown();
	    }
	}
	currentScreen = screen;
    }

    /**
     * Does nothing when no screen is set. Otherwise it pauses the loop and tells the screen it has
     * left view.
     */
    public final void hideNotify(){
        if(currentScreen != null){
            paused = true;
            getCurrentScreen().onLeave();
        }
    }

    public final void showNotify(){
        if(currentScreen != null){
            paused = false;
            // active is set again before onShown, so the loop resumes ticking the screen.
            getCurrentScreen().active = true;
            getCurrentScreen().onShown();
        }
    }

    /**
     * Ignored while the client is exiting. During a MessageList animation the release is not
     * forwarded, but the key time is still recorded and a repaint is requested.
     */
    public final void keyReleased(int keyCode){
	if(!ChatClient.getInstance().exiting){
	    if(!MessageList.isAnimating()){
		if(getCurrentScreen() != null){
		    getCurrentScreen().onKeyReleased(keyCode);
		}
	    }
	    StringUtil.markKeyTime();
	    repaint();
	}
    }

    public final void keyPressed(int keyCode){
	if(!ChatClient.getInstance().exiting){
	    if(MessageList.isAnimating()){
		// During an animation the key goes to the shared MessageList. Multi-tap state is reset so
		// that the next typed character starts a new sequence.
		MessageList.getSharedInstance().handleGameKey(keyCode);
                StringUtil.resetMultiTapOwner();
	    } else if(getCurrentScreen() != null){
		getCurrentScreen().routeKey(keyCode);
	    }
	    StringUtil.markKeyTime();
	    repaint();
	}
    }

    /**
     * Repeats of the left or right soft key are dropped unless the current screen reports
     * isRightCommandHome. All other repeats go to dispatchKey rather than routeKey.
     */
    public final void keyRepeated(int keyCode){
        if(getCurrentScreen() != null){
	    if(((!FormScreen.isRightSoftKey(keyCode))&&(!FormScreen.isLeftSoftKey(keyCode)))
               || getCurrentScreen().isRightCommandHome()){
		getCurrentScreen().dispatchKey(keyCode);
		repaint();
	    }
	}
    }
    /**
     * For this canvas the Command object itself is not passed on: any non-null cmd triggers the
     * current screen's rightCommand, and a null cmd triggers its leftCommand. Commands from other
     * displayables go to commandHandler.
     */
    public final void commandAction(Command cmd, Displayable d){
	if(d instanceof AppController){
	    if(getCurrentScreen() != null){
		if(cmd != null){
			getCurrentScreen().navigator.handleCommand(getCurrentScreen().rightCommand, getCurrentScreen());
		} else {
		    getCurrentScreen().navigator.handleCommand(getCurrentScreen().leftCommand, getCurrentScreen());
		}
	    }
	} else if(commandHandler != null){
	    commandHandler.handleCommand(cmd, d);
	}
	StringUtil.markKeyTime();
	repaint();
    }

    /**
     * Each pass picks a sleep time x in milliseconds. It is 2500 when paused or idle, 50 with a
     * repaint while the splash shows, 200 after restarting the list animation while a popup is
     * open, and the screen's timeoutMs after onTick on an active screen. An enabled, shown screen
     * then overrides the value with 50 and repaints. When the canvas is not shown, x keeps the
     * value from the previous pass.
     */
    public final void run(){
        int x = 2500;
        while(!ChatClient.exiting){
            try{
                if(!paused){
                    if(!showSplash){
                        // Idle means more than 90000 ms, that is 90 seconds, since the last
                        // recorded key or command.
                        boolean idle = System.currentTimeMillis() - StringUtil.getLastKeyTime() > 90000;
                        if(!idle){
                            if(isShown()){
                                if(!FormScreen.popupShown){
                                    if(getCurrentScreen() != null){
                                        if(getCurrentScreen().active){
                                            getCurrentScreen().onTick();
                                            x = getCurrentScreen().timeoutMs;
                                        } else {
                                            x = 50;
                                        }
                                    } else {
                                        x = 50;
                                    }
                                } else {
                                    MessageList.getListInstance().restartIfAnimating();
                                    x = 200;
                                }
                            }
                            // This check runs after the tick, so for an enabled, shown screen it
                            // replaces timeoutMs with 50 ms.
                            if(getCurrentScreen() != null
                                    && getCurrentScreen().enabled
                                    && isShown()){
                                x = 50;
                                repaint();
                            } else if(MessageList.getSharedInstance().rowHeight == 4){
                                x = 50;
                                repaint();
                            }
                        } else {
                            x = 2500;
                        }
                    } else {
                        x = 50;
                        repaint();
                    }
                } else {
                    x = 2500;
                }
            } catch(Exception e){
                /* Ignore */
            }
            try{
                Thread.sleep(x);
            } catch(Exception e){
                /* Ignore */
            }
        }
    }

    /**
     * During an animation the shared MessageList paints with the current screen passed in, and an
     * open popup marks the list for redraw. With no screen set, a centred image is loaded and
     * drawn on every paint, and any failure in that is ignored.
     */
    public final void paint(Graphics g){
        if(!ChatClient.exiting){

            if(MessageList.isAnimating()){
                MessageList.getSharedInstance().paint(g, getCurrentScreen());

                if(FormScreen.popupShown){
                    MessageList.getListInstance().markRedraw();
                }

                if(showSplash){
                    drawSplash(g,FormScreen.screenHeight);
                }
            } else {
                if(getCurrentScreen() != null){
                    getCurrentScreen().render(g);
                } else {
                    try{
                        g.drawImage(RangeInputStream.loadImage("/splashscrn.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
                    } catch(Exception e){
                        /* Ignore */
                    }
                }

                /* Draw splash screen */
                if(showSplash) { /* Update Splash screen */
                    drawSplash( g, FormScreen.screenHeight );
                }
            }
        }
    }

    /**
     * The image is a horizontal strip of square frames, each as wide as the image is tall. The
     * clip is one such square, centred horizontally and 5 px above the bottom edge. The strip is
     * shifted left by the frame index times the height. For example, a 160x32 strip holds 5
     * frames: indices 0 to 4 are drawn, and after 4 the index goes back to 0.
     */
    private void drawSplash(Graphics g, int screenHeight ){ /* Show splash screen */
        splashImage = ChatClient.resources.findImage("/banim", false);
        int left = (BaseConfig.getScreenWidth() - splashImage.getHeight())>>1;//screen center
        int top = screenHeight - 5 - splashImage.getHeight();
        g.setClip(left, top, splashImage.getHeight(), splashImage.getHeight());
        g.drawImage(splashImage, left  - splashFrame * splashImage.getHeight(), top, Graphics.TOP|Graphics.LEFT);
        // The clip is restored to the full screen so that later drawing is not confined to the
        // frame square.
        g.setClip(0, 0, BaseConfig.getScreenWidth(), BaseConfig.getScreenHeight());
        splashFrame = ++splashFrame > (splashImage.getWidth()/splashImage.getHeight()) - 1
                ? 0 : splashFrame;
    }
}
