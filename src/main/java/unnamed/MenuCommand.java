package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuCommand
extends Command
{
    // State
    public String label;
    public boolean active;
    public boolean selected;
    public int type;
    public int priority;
    
    /**
     * Updates the internal label when the new one is non-null.
     */
    public final void setLabel(String newLabel)
    {
        if (newLabel != null)
        {
            label = newLabel;
        }
    }
    
    /**
     * Returns null (longLabel not supported).
     */
    public final String getLongLabel()
    {
        return null;
    }
    
    /**
     * Returns internal label.
     */
    public final String getLabel()
    {
        return label;
    }
    
    /**
     * Returns stored type.
     */
    public final int getCommandType()
    {
        return type;
    }
    
    /**
     * Returns stored priority.
     */
    public final int getPriority()
    {
        return priority;
    }
    
    /**
     * Constructs MenuCommand with displayLabel, type, priority.
     * Also sets internal label. Does NOT set longLabel.
     */
    public MenuCommand(String displayLabel, int type, int priority)
    {
        super(displayLabel, null, type, priority);
        selected = false;
        this.label = displayLabel;
        this.type = type;
        this.priority = priority;
    }
}
