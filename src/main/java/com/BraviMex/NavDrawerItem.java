/*
 * Holds the title, icon, enabled flag and optional counter text of one drawer entry.
 */
package com.BraviMex;

/**
 * An entry of the drawer menu. CustomListAdapter binds the fields title and icon by name; the
 * counter is a text shown under the title when visible.
 */
public class NavDrawerItem
{
    public String title;
    public int icon;
    public boolean isEnabled = true;
    private boolean isCounterVisible = false;
    private String count = "";

    public NavDrawerItem(String title, int icon)
    {
        this.title = title;
        this.icon = icon;
    }

    /**
     * The counter stays hidden unless isCounterVisible is true. The plain constructor leaves it
     * hidden, with an empty count.
     */
    public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count)
    {
        this(title, icon);
        this.isCounterVisible = isCounterVisible;
        this.count = count;
    }

    public String getCount()
    {
        return count;
    }

    public boolean getCounterVisibility()
    {
        return isCounterVisible;
    }

    /**
     * Assigns the same public field that can also be set directly.
     */
    public void setEnabled(boolean enabled)
    {
        isEnabled = enabled;
    }
}
