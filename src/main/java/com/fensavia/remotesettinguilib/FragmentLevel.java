package com.fensavia.remotesettinguilib;

/**
 * Depth of the remote setting pages shown in place of the host's own screen. A page that is not
 * embedded in two-page mode enters a level when its view is created; the host's back key leaves
 * one level at a time and goes back to its own screen at level 0.
 */
public class FragmentLevel {
    private int level = 0;

    public void enterFragment() {
        level++;
    }

    /**
     * @return true when a level was left, false when already at the host's own screen
     */
    public boolean leaveFragment() {
        if (level == 0)
            return false;
        level--;
        return true;
    }

    public int getLevel() {
        return level;
    }
}
