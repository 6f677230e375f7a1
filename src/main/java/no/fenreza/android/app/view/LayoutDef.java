/*
 * Keeps the frames of one layout: a main frame, created with the layout under the given module id,
 * and any auxiliary frames added later by name. Each frame holds its frame id, the id of its
 * current view and a small table of animation ids. Lookups by name all go through getFrameIndex,
 * where a null name selects the main frame. Lookups by number use list position and return -1 or
 * null when out of range. Two layouts are equal when their main frame names match.
 */
package no.fenreza.android.app.view;

import java.util.ArrayList;
import java.util.List;

public class LayoutDef {
    /**
     * Index 0 is always the main frame, added in the constructor; auxiliary frames follow in the
     * order they were added.
     */
    private List<FrameDef> frames = new ArrayList<FrameDef>();
    public final int layoutId;

    public LayoutDef(String moduleId, int layoutId, int mainFrame) {
        frames.add(new FrameDef(moduleId, mainFrame));
        this.layoutId = layoutId;
    }

    /**
     * equals() compares layout definition objects by name
     */
    public boolean equals(Object obj) {
        if (obj instanceof LayoutDef) {
            return ((LayoutDef) obj).getName().equals(getName());
        }
        return false;
    }

    public String getName() {
        return frames.get(0).name;
    }

    public void addAuxFrame(String name, int frameId) {
        frames.add(new FrameDef(name, frameId));
    }

    private int getFrameIndex(String name) {
        int ix;
        // A null name selects the main frame.
        if (name == null) ix = 0;
        else {
            ix = -1;
            // The loop does not stop at the first match, so with duplicate names the last frame
            // wins; -1 means the name was not found.
            for (int i=0; i<frames.size(); i++) {
                if (frames.get(i).name.equals(name)) ix = i;
            }
        }
        return ix;
    }

    public void setAnimation(String frame, int animType,int animView, int animId) {
        int ix = getFrameIndex(frame);
        // An unknown frame name is ignored without error.
        if (ix > -1) frames.get(ix).setAnimation(animType, animView, animId);
    }
    public int getAnimation(String frame, int animType, int animView) {
        int ix = getFrameIndex(frame);
        return ix > -1 ? frames.get(ix).getAnimation(animType,animView) : -1;
    }

    public int getFrame(String moduleId) {
        int fno = getFrameIndex(moduleId);
        return fno > -1 ? frames.get(fno).frameId : -1;
    }

    public int numberOfFrames() { return frames.size(); }
    public int getFrame(int number) {
        if (number < 0 || number >= frames.size()) return -1;
        return frames.get(number).frameId;
    }
    public String getFrameName(int number) {
        if (number < 0 || number >= frames.size()) return null;
        return frames.get(number).name;
    }

    public void setCurrentView(String moduleId, String viewId) {
        int fno = getFrameIndex(moduleId);
        if (fno > -1) frames.get(fno).currentView = viewId;
    }
    public String getCurrentView(String moduleId) {
        int fno = getFrameIndex(moduleId);
        return fno > -1 ? frames.get(fno).currentView : null;
    }
    public String getCurrentView(int number) {
        if (number < 0 || number >= frames.size()) return null;
        return frames.get(number).currentView;
    }

    private class FrameDef {
        /**
         * Six slots, two views per animation type; -1 means no animation is set.
         */
        int[] animations = { -1, -1, -1, -1, -1, -1 };

        final String name;
        final int frameId;
        String currentView;

        FrameDef(String name, int frame) {
            this.name = name;
            this.frameId = frame;
            this.currentView = null;
        }

        void setAnimation(int animType, int animView, int animId) {
            // For example, animType 2 and animView 1 give index 3; an index outside 0..5 is not
            // stored, and reads as -1.
            int ix = (animType-1)*2 + animView;
            if (ix >= 0 && ix < animations.length) animations[ix] = animId;
        }

        int getAnimation(int animType, int animView) {
            int ix = (animType-1)*2 + animView;
            return ix >= 0 && ix < animations.length ? animations[ix] : -1;
        }
    }
}
