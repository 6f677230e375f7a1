package no.fenreza.android.modules.menu;

import no.fenreza.android.R;

/**
 * Layout configuration for menu items: the layout resource inflated for each item,
 * and optional item size and margins.
 */
public class MenuItemConfig {
    /**
     * A value of 0 means unset. On its first setContent, MenuView fills width and height from the
     * LinearLayout orientation and writes them into this object.
     */
    public int layoutWidth = 0;
    public int layoutHeight = 0;
    public int layoutMarginHor = 0;
    public int layoutMarginVert = 0;

    public final int itemResource;

    public MenuItemConfig() {
        itemResource= R.layout.menu_lineitem;
    }
    
    public MenuItemConfig(final int itemResource) {
        this.itemResource = itemResource;
    }
}
