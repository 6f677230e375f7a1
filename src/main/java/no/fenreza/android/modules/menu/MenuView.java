package no.fenreza.android.modules.menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.command.AppCommand;
import no.fenreza.android.app.command.StateSetCommand;
import no.fenreza.android.app.view.ViewController;

/**
 * Menu view, used by the {@link MenuController} to interact with the UI layer of the menu.
 * It accepts a list of menu lines and turns these into views in its container.
 */
public class MenuView extends ViewController implements View.OnClickListener {
    private MenuController mc;

    private ViewGroup content;
    private TextView label;
    private View backButton;

    /**
     * Config-based interface to this view.
     */
    protected MenuItemConfig config;

    /**
     * Constructor, triggering a call to {@link MenuController#getItemConfig(String)} and setting
     * the refreshed-flag for the menu view.
     * 
     * @param mc Controller handle
     * @param id View ID
     */
    public MenuView(ModuleController mc, String id) {
        // The constructor flags this view as needing content, so the first onViewShown calls
        // setContent.
        super(mc, id);
        this.mc=(MenuController)mc;
        config=this.mc.getItemConfig(id);
        this.mc.setRefreshed(id, false);
    }
    
    @Override
    public void onShown(View viewObj, String paramString) {
        content=(ViewGroup)viewObj.findViewById(R.id.menuview_group);
        // Layouts without a menuview_group child use the root view itself as the item container.
        if(content==null) { content=(ViewGroup)viewObj; }
        
        label=(TextView)viewObj.findViewById(R.id.menuview_label);
    }

    /**
     * Set menu content for this view.
     * The behaviour of this method will depend on the holding container:
     * <ul><li>Set an adapter on the container if it is an {@link AbsListView}</li>
     * <li>Otherwise create views and add them to the container</li></ul>
     * @param items Array of entries
     * @param labelId Optional label for content
     */
    public void setContent(AppCommand[] items, int labelId) {
        getLogger().info("Create menu content");
        
        ListAdapter adapter=null;
        if(items!=null) {
            // Outside AbsListView the adapter is still used, as the factory for each item view.
            adapter=new MenuItemAdapter(content.getContext(), 0, items);
        }
        
        // Reset on every fill. It is set again only if an item of type 1 is present.
        backButton=null;
        
        // A labelId of 0 leaves the current label text as it is.
        if(label!=null && labelId!=0) { label.setText(labelId); }
        if(content instanceof AbsListView) {
            ((AbsListView)content).setAdapter(adapter);
        } else {
            content.removeAllViews();
            
            //If no width/height was configured, set them here based on menu direction
            if(content instanceof LinearLayout) {
                int orientation=((LinearLayout)content).getOrientation();
                // Horizontal menus give items full height and wrapped width; vertical menus do the
                // reverse. The values persist in config for later calls.
                if(config.layoutHeight==0) { config.layoutHeight=(orientation==LinearLayout.HORIZONTAL)?LinearLayout.LayoutParams.MATCH_PARENT:LinearLayout.LayoutParams.WRAP_CONTENT; }
                if(config.layoutWidth==0) { config.layoutWidth=(orientation==LinearLayout.HORIZONTAL)?LinearLayout.LayoutParams.WRAP_CONTENT:LinearLayout.LayoutParams.MATCH_PARENT; }
            }
            
            if(items!=null) {
                for(int i=0;i<items.length;i++) {
                    // With a null convertView, a new view is inflated for every item.
                    View menuItem=adapter.getView(i, null, content);
                    
                    //Without configured size, the inflated view keeps its own layout params
                    if(config.layoutHeight!=0 && config.layoutWidth!=0) {
                        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(config.layoutWidth, config.layoutHeight, 1.0f);
                        lp.topMargin=config.layoutMarginVert;
                        lp.bottomMargin=config.layoutMarginVert;
                        lp.leftMargin=config.layoutMarginHor;
                        lp.rightMargin=config.layoutMarginHor;
                        
                        menuItem.setLayoutParams(lp);
                    }
                    
                    content.addView(menuItem);
                    // The type 1 item's view is kept so that setBackEnabled can toggle it.
                    if(items[i].getType()==1) { backButton=menuItem; }
                }
            }
        }
        mc.setRefreshed(viewId, true);
    }
    
    /**
     * Mark the menu items that support the given viewId as selected, and unmark the others.
     * @param shownViewId currently shown view ID
     */
    private void updateSelectedItem(String shownViewId) {
        // Items are looked up by this view's own ID, so a submenu view checks only its submenu
        // list.
        AppCommand[] commands=mc.getMenuItems(viewId);
        if(commands!=null) {
            for(int i=0;i<commands.length;i++) {
                //Menu item views carry the command's event ID as view ID
                View item=content.findViewById(commands[i].getEventId());
                if(item==null) {
                    //Log that the view was not found, but continue for now
                    getLogger().warn("Couldn't find menu item view for $", commands[i].id, 0);
                } else if(commands[i].hasViewId(shownViewId, true)) {
                    if(!item.isSelected()) { item.setSelected(true); }
                } 
                else {
                    if(item.isSelected()) { item.setSelected(false); }
                }
            }
        }
    }
    
    /**
     * Update label and icon of the views for the {@link StateSetCommand} items in the given list.
     */
    public void updateMenuState(AppCommand[] commands) {
        // commands must not be null.
        for(int i=0;i<commands.length;i++) {
            if(commands[i].getClass()==StateSetCommand.class) {
                View item=content.findViewById(commands[i].getEventId());
                if(item==null) {
                    getLogger().warn("Couldn't find menu item view for $", commands[i].id, 0);
                } else {
                    //If properties are set, update these
                    TextView text=(item.getTag(R.id.menuitem_label)!=null)?(TextView)item:(TextView)item.findViewById(R.id.menuitem_label);
                    if(text!=null) {
                        if(commands[i].getLabelString()!=null) { text.setText(commands[i].getLabelString()); }
                        else if(commands[i].getLabel()!=0) { text.setText(commands[i].getLabel()); }
                    }
                    ImageView ic=(ImageView)item.findViewById(R.id.menuitem_icon);
                    if(ic!=null) {
                        if(commands[i].getIcon()!=0) { ic.setImageResource(commands[i].getIcon()); }
                    }
                }
            }
        }
    }
    
    public void setSelectedView(String viewId) {
        // Before onShown, content is null and the call is ignored.
        if(content!=null) { updateSelectedItem(viewId); }
    }
    
    public void setBackEnabled(boolean backEnabled) {
        if(backButton!=null) { backButton.setEnabled(backEnabled); }
    }
    
    /**
     * The clicked view's ID is the event ID assigned in getView.
     */
    public void onClick(View v) { mc.onMenuClick(viewId, v.getId()); }

    class MenuItemAdapter extends ArrayAdapter<AppCommand> {

        public MenuItemAdapter(Context context, int textViewResourceId, AppCommand[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled view is only possible in the AbsListView path.
            if (convertView != null) {
                view = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent drops the layout_ attributes on the item layout's
                // root.
                view=inflater.inflate(config.itemResource, null);
            }

            AppCommand ac = getItem(position);

            //If menu item layout has a main label, fill with info from the command
            TextView text=(view.getId()==R.id.menuitem_label || view.getTag(R.id.menuitem_label)!=null)?(TextView)view:(TextView)view.findViewById(R.id.menuitem_label);
            if(text!=null) {
                if(text==view) { view.setTag(R.id.menuitem_label, Boolean.TRUE); }
                if(ac.getLabelString()!=null) { text.setText(ac.getLabelString()); }
                else if(ac.getLabel()!=0) { text.setText(ac.getLabel()); }
            }
            //If ImageView for icon, fill with info from the command
            ImageView ic=(view.getId()==R.id.menuitem_icon)?(ImageView)view:(ImageView)view.findViewById(R.id.menuitem_icon);
            if(ic!=null) {
                if(ac.getIcon()!=0) { ic.setImageResource(ac.getIcon()); }
                
                //Set color filter if there is any
                Drawable background=ic.getBackground();
                if(background!=null) { background=background.mutate(); }
                // The command's colour is multiplied into the icon background when that colour is
                // non-zero; otherwise any earlier filter is cleared.
                if(background!=null && ac.getColor()!=0) {
                    background.setColorFilter(ac.getColor(), PorterDuff.Mode.MULTIPLY); 
                } else if(background!=null) {
                    background.clearColorFilter();
                }
            }

            // The ID is set on every call, so recycled views carry the event ID of their current
            // item.
            view.setId(ac.getEventId());
            view.setOnClickListener(MenuView.this);
            
            return view;
        }
    }
}
