/*
 * Drives a main menu and an optional submenu, each tracked in a two-slot array where slot 0 is the
 * main menu and slot 1 the submenu. A view counts as the submenu when its id equals the command id
 * of subMenuRequest. Menu views attach through onViewShown and detach through onViewRemoved, and
 * setMenuLine assigns event ids and pushes the item tree to any attached view. Clicks are resolved
 * back to commands by event id. Changes to the state value "main" under /view move the selection
 * highlight and notify the listener when the selected command changes.
 */
package no.fenreza.android.modules.menu;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.command.AppCommand;
import no.fenreza.android.app.command.CommandList;
import no.fenreza.android.app.command.StateSetCommand;
import no.fenreza.android.app.command.ViewCommand;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Alog;

/**
 * Controller implementation for a MAIN menu.
 */
public class MenuController extends ModuleController {
    
    /**
     * The item tree may contain nested CommandList entries, and the event ids set in setMenuLine
     * are how clicks and item views are matched to commands.
     */
    private AppCommand[] menuItems;
    /**
     * The main slot's config is created in the constructor, but the submenu slot stays null unless
     * set elsewhere.
     */
    private MenuItemConfig[] menuConfig=new MenuItemConfig[2];
    private ViewCommand subMenuRequest=null;
    private MenuView[] menuViews=new MenuView[2];
    /**
     * A true flag tells onViewShown to rebuild that view's content instead of keeping what it
     * already shows.
     */
    private boolean[] refreshGui=new boolean[2];
    
    /**
     * Holds the event id of the CommandList whose children fill the submenu, or -1 if none has
     * been expanded.
     */
    int subMenuExpanded=-1;
    String selectedId=null;
    String selectedCommand=null;
    MenuListener listener=null;
    
    /**
     * Constructor, setting up controller.
     * @param app app object
     * @param def module def
     */
    public MenuController(FenrezaApp app, ModuleDef def) {
        super(app, def);
        for(int i=0;i<2;i++) {
            menuConfig[i]=null;
            refreshGui[i]=true;
            menuViews[i]=null;
        }
        // setItemConfig replaces only this main-menu slot.
        menuConfig[0]=new MenuItemConfig();
    }

    public void onStart() {
        getStateReg().addDataSubscriber("/view/main", this);
    }

    public void onExit() {
        getApp().getStateManager().removeDataSubscriber("view/main", this);
    }

    public void setItemConfig(MenuItemConfig itemConfig) {
        menuConfig[0]=itemConfig;
    }
    
    public void setMenuLine(AppCommand[] items) {
        
        if(items!=null) {
            log.info("MenuController configured with # items on top level", null, items.length);
        } else {
            log.info("MenuController configured with no menu");
        }
        
        menuItems=items;
        
        if(items!=null) {
            // Each item's generateEventIds returns the value passed to the next item, so numbering
            // starting at 1 continues across siblings and no item gets id 0.
            int eventId=1;
            for(int i=0;i<items.length;i++) {
                eventId=items[i].generateEventIds(eventId);
            }
        }
        
        // Both views are flagged so a view shown later rebuilds from the new items, not stale
        // content.
        refreshGui[1]=refreshGui[0]=true;
        if(menuViews[0]!=null) {
            menuViews[0].setContent(menuItems, 0);
            menuViews[0].setSelectedView(selectedId);
            // Back is enabled only when the UI stack holds at least one entry.
            menuViews[0].setBackEnabled(getUI().getStackSize()>0);
        }
        // An open submenu is removed because its expanded list belongs to the previous item tree.
        if(menuViews[1]!=null) { getUI().removeView(subMenuRequest.getCommandId()); }
    }

    /**
     * Depth-first search that returns the command id of the first item, at any depth, reporting
     * the view id; it returns null if none matches.
     */
    private String getCommandId(AppCommand[] ac, String viewId) {
        if(ac!=null) {
            for(int i=0;i<ac.length;i++) {
                if(ac[i].hasViewId(viewId, false)) { return ac[i].getCommandId(); }
                if(ac[i] instanceof CommandList) {
                    String commandId=getCommandId(((CommandList)ac[i]).getList(), viewId);
                    if(commandId!=null) { return commandId; }
                }
            }
        }
        return null;
    }
    
    /**
     * Depth-first search by event id; a CommandList is checked before its children, so a match on
     * the list itself wins.
     */
    AppCommand getAppCommand(AppCommand[] ac, int eventId) {
        AppCommand retVal=null;
        if(ac!=null) {
            for(int i=0;i<ac.length;i++) {
                if(ac[i].getEventId()==eventId) { return ac[i]; }
                if(ac[i] instanceof CommandList) {
                    retVal=getAppCommand(((CommandList)ac[i]).getList(), eventId);
                    if(retVal!=null) { return retVal; }
                }
            }
        }
        return null;
    }

    /**
     * For the submenu view this yields the children of the expanded list, or null when no expanded
     * list is found.
     */
    AppCommand[] getMenuItems(String viewId) {
        AppCommand[] retVal;
        if(subMenuRequest!=null && viewId.equals(subMenuRequest.getCommandId())) {
            AppCommand sub = getAppCommand(menuItems, subMenuExpanded);
            retVal=(sub!=null)?((CommandList)sub).getList():null;
        } else {
            retVal=menuItems;
        }
        return retVal;
    }
    
    MenuItemConfig getItemConfig(String viewId) {
        return (subMenuRequest!=null && viewId.equals(subMenuRequest.getCommandId()))?
                menuConfig[1]:menuConfig[0];
    }
    
    /**
     * Passing true clears the refresh flag, and false sets it again.
     */
    void setRefreshed(String viewId, boolean refreshed) {
        if(subMenuRequest!=null && viewId.equals(subMenuRequest.getCommandId())) {
            refreshGui[1]=refreshed?false:true;
        } else {
            refreshGui[0]=refreshed?false:true;
        }
    }
    
    @Override
    public void onViewShown(String viewId, ViewController view, String paramStr) {
        if(subMenuRequest!=null && viewId.equals(subMenuRequest.getCommandId())) {
            menuViews[1]=(MenuView)view;

            AppCommand sub = getAppCommand(menuItems, subMenuExpanded);
            
            // This branch expects the expanded event id to resolve to a CommandList.
            if(refreshGui[1]) {
                menuViews[1].setContent(((CommandList)sub).getList(), sub.getLabel());
            }
            menuViews[1].setSelectedView(selectedId);
        } else {
            menuViews[0]=(MenuView)view;
            if(refreshGui[0]) {
                menuViews[0].setContent(menuItems, 0);
            }
            menuViews[0].setSelectedView(selectedId);
        }
    }

    @Override
    public void onViewRemoved(String viewId, boolean finished) {
        if(subMenuRequest!=null && viewId.equals(subMenuRequest.getCommandId())) {
            menuViews[1]=null;
        } else {
            menuViews[0]=null;
        }
    }

    /**
     * The event id comes from the clicked item view, whose view id was set to the command's event
     * id.
     */
    public void onMenuClick(String viewId, int eventId) {
        AppCommand c=getAppCommand(menuItems, eventId);
        log.log(3, Alog.CAT_UI, "menuSelection", c.toString(), 0);
        // Exact class comparison, so subclasses of CommandList or StateSetCommand fall through to
        // the final branch.
        if(c.getClass()==CommandList.class) {
            //If a submenu is present, expand this to the submenu area
            if(menuViews[1]!=null) { 
                // Clicking the list that is already expanded changes nothing.
                if(eventId!=subMenuExpanded) {
                    subMenuExpanded=eventId;
                    refreshGui[1]=true;
                    menuViews[1].setContent(((CommandList)c).getList(), c.getLabel());
                    menuViews[1].setSelectedView(selectedId);
                }
            //Otherwise, request a submenu view
            } else if(subMenuRequest!=null) {
                subMenuExpanded=eventId;
                refreshGui[1]=true;
                // Showing the requested view calls onViewShown, which fills the submenu because
                // its refresh flag was just set.
                subMenuRequest.execute(getApp());
            }
        } else if(c.getClass()==StateSetCommand.class) {
            //On state set, execute and redraw this menu item
            ((StateSetCommand)c).nextState();
            c.execute(getApp());
            
            if(subMenuRequest!=null && viewId.equals(subMenuRequest.getCommandId())) {
                // updateMenuState receives the top-level items, even when the click came from the
                // submenu.
                menuViews[1].updateMenuState(menuItems);
            } else {
                menuViews[0].updateMenuState(menuItems);
            }
        }
        else {
            c.execute(getApp());
        }
    }
    
    @Override
    public void onDataValueUpdate(DataHandle data, DataNode node) {
        // Only the node named "main" is handled; other updates under the subscription are ignored.
        if(node.getName().equals("main")) {
            onMainViewChanged(data.getString("main", ""));
        }
    }

    private void onMainViewChanged(String viewId) {
        //Track current active viewId and update GUI
        if(subMenuRequest!=null && viewId.equals(subMenuRequest.getCommandId())) {
            // When the submenu itself is the main view, the selection becomes the empty string,
            // not the submenu's id.
            selectedId="";
        } else {
            selectedId=viewId;
        }
        
        if(menuItems!=null) {
            for(int i=0;i<2;i++) {
                if(menuViews[i]!=null) {
                    menuViews[i].setSelectedView(selectedId);
                    menuViews[i].setBackEnabled(getUI().getStackSize()>0);
                }
            }
            String comId = getCommandId(menuItems, selectedId);
            if(listener!=null) {
                boolean change=false;
                // For example, null to "a" or "a" to "b" counts as a change, while "a" to "a" or
                // null to null does not.
                if(selectedCommand==null && comId!=null) { change=true; }
                else if(selectedCommand!=null && comId==null) { change=true; }
                else if(selectedCommand==null && comId==null) { change=false; }
                else if(!selectedCommand.equals(comId)) { change=true; }
                if(change) { listener.onSelectedItemChanged(comId); }
            }
            // Stored even with no listener, so a listener added later is compared against the
            // current command.
            selectedCommand=comId;
        }
    }
    
    /**
     * Receives the newly selected command id, which can be null when no item reports the shown
     * view.
     */
    public interface MenuListener {
        void onSelectedItemChanged(String commandId);
    }
}
