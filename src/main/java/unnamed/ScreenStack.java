/*
 * A singleton stack of previously shown screens that drives the MIDP Display and keeps `current`
 * as the screen on top. FormScreen instances are never set on the display directly: they are made
 * current on the AppController home canvas, which is then shown or repainted. openScreen pushes
 * the old `current` before showing the new one, while goBack, navigateTo, popUntil and reset
 * unwind the stack. getInstance must run once with a Display before getExisting returns anything
 * but null.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Entries sit in the order they were left, oldest at the bottom; openScreen pushes `current` even
 * while it is still null.
 */
public final class ScreenStack
extends Stack
{
    // Instance
    private static ScreenStack instance;
    
    // State
    public Object current;
    
    // Core
    public Display display;
    /**
     * Canvas on which every FormScreen is drawn, taken from AppController.getInstance at
     * construction.
     */
    public AppController homeScreen;
    /**
     * Fallback for goBack on an empty stack and for reset. It is not assigned here, and while it
     * is null those calls set `current` to null and leave the display unchanged.
     */
    public FormScreen rootScreen;
    
    /**
     * Displays a screen without recording it as current.
     */
    public final synchronized void setScreen(Object newScreen)
    {
        // Unlike showScreen, this leaves `current` untouched, so later navigateTo or
        // redisplayCurrent calls still compare against the old screen.
        if (newScreen != null)
        {
            if (newScreen instanceof FormScreen)
            {
                AppController.setCurrentScreen((FormScreen) newScreen);
                
                // If the home canvas is already showing, a repaint is enough to draw the newly
                // selected FormScreen.
                if (display.getCurrent() == homeScreen)
                {
                    ((Canvas) homeScreen).repaint();
                }
                else
                {
                    display.setCurrent((Displayable) homeScreen);
                }
            }
            else
            {
                display.setCurrent((Displayable) newScreen);
            }
        }
    }
    
    /**
     * Shows a screen without adding to stack.
     */
    public final void showScreen(Object newScreen)
    {
        // Assigned before the null check, so showScreen(null) clears `current` without touching
        // the display.
        current = newScreen;
        
        if (current != null)
        {
            if (newScreen instanceof FormScreen)
            {
                AppController.setCurrentScreen((FormScreen) newScreen);
                
                if (display.getCurrent() == homeScreen)
                {
                    ((Canvas) homeScreen).repaint();
                }
                else
                {
                    display.setCurrent((Displayable) homeScreen);
                }
            }
            else
            {
                display.setCurrent((Displayable) newScreen);
            }
        }
    }
    
    /**
     * Shows the current screen again.
     */
    private synchronized void redisplayCurrent()
    {
        if (current != null)
        {
            if (current instanceof FormScreen)
            {
                if (display.getCurrent() != homeScreen)
                {
                    display.setCurrent((Displayable) homeScreen);
                }
                
                AppController.setCurrentScreen((FormScreen) current);
                
                ((Canvas) homeScreen).repaint();
            }
            else
            {
                display.setCurrent((Displayable) current);
            }
        }
    }
    
    /**
     * Navigates to a screen, popping back if found in stack.
     */
    public final synchronized void navigateTo(Object target)
    {
        // The target is already on top, so only redraw it and leave the stack unchanged.
        if (target == current)
        {
            redisplayCurrent();
        }
        else
        {
            // Pops entries until the target is on top, then goBack pops it and shows it. For a
            // stack [A,B,C] with current D, navigateTo(B) pops C, finds B and ends with stack [A]
            // showing B. If the target is absent, the stack ends empty and the target is shown
            // with no history.
            while (!empty())
            {
                if (target == currentItem())
                {
                    goBack();
                    return;
                }
                pop();
            }
            
            showScreen(target);
        }
    }
    
    /**
     * Pops stack until target, then goes back.
     */
    public final synchronized void popUntil(Object target)
    {
        if (target == current)
        {
            redisplayCurrent();
        }
        else
        {
            // Same unwinding as navigateTo, but goBack always runs afterwards. When the target is
            // absent, the emptied stack makes goBack show rootScreen.
            while (!empty())
            {
                if (target == currentItem())
                {
                    break;
                }
                pop();
            }
            
            goBack();
        }
    }
    
    /**
     * Pops back one screen.
     */
    public final synchronized void goBack()
    {
        // With no history left, goBack falls back to rootScreen.
        Object target = empty() ? rootScreen : pop();
        showScreen(target);
    }
    
    /**
     * Pushes current and opens new screen.
     */
    public final synchronized void openScreen(Object target)
    {
        // Pushes only when the target is neither in the history nor current. Otherwise navigateTo
        // unwinds to the existing entry instead of stacking a second copy; for example, a stack
        // [A] with current B makes openScreen(A) pop A and show it, leaving the stack empty.
        if (!contains(target) && current != target)
        {
            push(current);
            showScreen(target);
        }
        else
        {
            navigateTo(target);
        }
    }
    
    /**
     * Clears stack and returns to root.
     */
    public final synchronized void reset()
    {
        // elementCount is Vector's protected element count.
        while (elementCount > 0)
        {
            pop();
        }
        showScreen(rootScreen);
    }
    
    /**
     * Sets display to home screen.
     */
    public final void showHome()
    {
        display.setCurrent((Displayable) homeScreen);
    }
    
    /**
     * Registers itself as the singleton and immediately puts the home canvas on screen.
     */
    private ScreenStack(Display display)
    {
        super();
        this.display = display;
        ScreenStack.instance = this;
        homeScreen = AppController.getInstance();
        display.setCurrent((Displayable) homeScreen);
    }
    
    /**
     * The Display argument is used only on the first call; later calls return the existing
     * instance unchanged.
     */
    public static ScreenStack getInstance(Display display)
    {
        if (instance == null)
        {
            instance = new ScreenStack(display);
        }
        return instance;
    }
    
    /**
     * Returns null on an empty stack so the navigation loops can compare without peek throwing
     * EmptyStackException.
     */
    private synchronized Object currentItem()
    {
        return (!this.empty()) ? this.peek() : null;
    }
    
    /**
     * Pushes without showing the screen and without the duplicate check that openScreen performs.
     */
    public final synchronized void addScreen(FormScreen newScreen)
    {
        this.push(newScreen);
    }
    
    /**
     * Returns null until getInstance has run.
     */
    public static ScreenStack getExisting()
    {
        return ScreenStack.instance;
    }
}
