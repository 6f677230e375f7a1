/*
 * Builds the tree of GUI items for a form definition, resolving each item's data path against the
 * meta tree and the form model. createFormGUI chooses the pages by the root's organisation.
 * createGUIPage resolves a page's data group, and createGUIItems resolves one item to zero or more
 * data nodes. createGUIItem picks the GUI class by the item's type and recurses into pages and
 * groups with a widened context path. Items whose node is of the wrong kind are dropped, with no
 * error.
 */
package no.fenreza.android.formgen;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.formgen.gui.FormGUIAction;
import no.fenreza.android.formgen.gui.FormGUICheckbox;
import no.fenreza.android.formgen.gui.FormGUIChoice;
import no.fenreza.android.formgen.gui.FormGUIGroup;
import no.fenreza.android.formgen.gui.FormGUIInput;
import no.fenreza.android.formgen.gui.FormGUIPage;
import no.fenreza.android.formgen.gui.FormGUIPageRef;
import no.fenreza.android.formgen.gui.FormGUIRange;
import no.fenreza.android.formgen.gui.FormGUIRawData;
import no.fenreza.android.formgen.gui.FormGUITable;
import no.fenreza.android.formgen.gui.FormGUITimespan;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaGroupNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.dm.MetaNode;
import no.fenreza.lib.dm.MetaNumberNode;

public class FormGUIFactory {
	FormController ctrl;
	FormModel model;
	MetaGroupNode metaRoot;
	DataUnitRegistry dur;

	public FormGUIFactory(FormController fc, FormModel model,
			MetaGroupNode root, DataUnitRegistry dur) {
		ctrl = fc;
		this.model = model;
		metaRoot = root;
		this.dur = dur;
	}

	/**
	 * Organisation 0 builds only the first page, or the root itself when it has no pages.
	 * Organisation 1 builds one page per top-level item, each of which must be a FormGroup. Any
	 * other value builds the root as a single page. A page whose data group cannot be resolved
	 * adds null to the list.
	 */
	List<FormGUIItem> createFormGUI(FormRoot formRoot) {
		List<FormGUIItem> result = new ArrayList<FormGUIItem>();
		int org = formRoot.getOrganisation();
		if (org == 0) {
			FormGroup fg = formRoot.getPage(0);
			if (fg == null)
				fg = formRoot;
			result.add(createGUIPage(fg));
		} else if (org == 1) {
			for (FormItem fi : formRoot) {
				result.add(createGUIPage((FormGroup) fi));
			}
		} else {
			result.add(createGUIPage(formRoot));
		}
		return result;
	}

	private FormGUIItem createGUIPage(FormGroup fg) {
		FormGUIPage page = new FormGUIPage(null, fg);
		String cpath = null;
		DataGroupNode nodeGroup = null;
		MetaGroupNode metaGroup = null;
		// An empty or missing path leaves the page without a data group, so its children resolve
		// their paths from the global root.
		if (fg.dataPath != null && fg.dataPath.length() > 0) {
			cpath = DataHandle.normalizeGlobalPath(fg.dataPath);
			MetaNode meta = metaRoot.findNode(fg.dataPath);
			// Only the first resolved node is used as the page's group.
			List<DataNode> nodes = model.getOrCreateNodes(null, fg.dataPath,
					meta);
			if (nodes.size() > 0 && nodes.get(0) instanceof DataGroupNode) {
				nodeGroup = (DataGroupNode) nodes.get(0);
				if (meta != null)
					metaGroup = (MetaGroupNode) meta;
			} else {
				// Could not find model root - abandon page
				return null;
			}
		}
		for (FormItem fi : fg) {
			List<FormGUIItem> items = createGUIItems(fi, cpath, nodeGroup,
					metaGroup);
			page.addGUIItems(items);
		}
		return page;
	}

	/**
	 * A path may resolve to several data nodes, and each gives its own GUI item. Paths starting
	 * with ':' (written with a leading '/') and items outside any page group are resolved from the
	 * global root.
	 */
	private List<FormGUIItem> createGUIItems(FormItem fi, String cpath,
			DataGroupNode nodeGroup, MetaGroupNode metaGroup) {
		List<FormGUIItem> result = new ArrayList<FormGUIItem>();
		if (fi.dataPath != null) {
			MetaNode meta = null;
			List<DataNode> nodes;
			if (nodeGroup != null && !fi.dataPath.startsWith(":")) {
				if (metaGroup != null)
					meta = metaGroup.findNode(fi.dataPath);
				nodes = model.getOrCreateNodes(nodeGroup, fi.dataPath, meta);
			} else {
				meta = metaRoot.findNode(fi.dataPath);
				nodes = model.getOrCreateNodes(null, fi.dataPath, meta);
			}
			for (DataNode n : nodes) {
				FormGUIItem fgi = createGUIItem(fi, cpath, n, meta);
				if (fgi != null)
					result.add(fgi);
			}
		} else {
			// Items without a path, such as actions or nested groups, reuse the surrounding group
			// and its meta.
			FormGUIItem fgi = createGUIItem(fi, cpath, nodeGroup, metaGroup);
			if (fgi != null)
				result.add(fgi);
		}
		return result;
	}

	/**
	 * Returns null when the node does not suit the item type, e.g. a FormToggle on a group node,
	 * or a FormRange whose meta is not a MetaNumberNode.
	 */
	FormGUIItem createGUIItem(FormItem fi, String cpath, DataNode n,
			MetaNode meta) {
		FormGUIItem guiItem = null;
		// Branch order matters: FormChoice extends FormInput, so it must be tested before the
		// plain FormInput branch.
		if (fi instanceof FormPage) {
			FormPage fp = (FormPage) fi;
			// A page accepts a null node or a group node. Its contents go into a separate
			// FormGUIPage, and the caller gets only a FormGUIPageRef that points at it.
			if (n == null || n instanceof DataGroupNode) {
				FormGUIPage page = new FormGUIPage(cpath, fp);
				String newCpath = null;
				// Create somewhat absolute context for content of page, using
				// explicit path if it starts with '/'
				if (fi.dataPath == null)
					newCpath = cpath;
				else if (fi.dataPath.startsWith(":"))
					newCpath = fi.dataPath;
				else if (cpath != null)
					newCpath = cpath + "/" + fi.dataPath;
				// When there is no surrounding context and the path is relative, newCpath stays
				// null.
				for (FormItem f : fp) {
					List<FormGUIItem> items = createGUIItems(f, newCpath,
							(DataGroupNode) n, (MetaGroupNode) meta);
					page.addGUIItems(items);
				}
				guiItem = new FormGUIPageRef(cpath, ctrl, (FormPage) fi);
				((FormGUIPageRef) guiItem).setPageRef(page);
			}
		} else if (fi instanceof FormGroup) {
			FormGroup fg = (FormGroup) fi;
			if (n == null || n instanceof DataGroupNode) {
				FormGUIGroup fgg = new FormGUIGroup(cpath, fg);
				String newCpath = null;
				// Create somewhat absolute context for content of group, using
				// explicit path if it starts with '/'
				if (fi.dataPath == null)
					newCpath = cpath;
				else if (fi.dataPath.startsWith(":"))
					newCpath = fi.dataPath;
				else if (cpath != null)
					newCpath = cpath + "/" + fi.dataPath;
				for (FormItem f : fg) {
					List<FormGUIItem> items = createGUIItems(f, newCpath,
							(DataGroupNode) n, (MetaGroupNode) meta);
					fgg.addGUIItems(items);
				}
				guiItem = fgg;
			}
		} else if (fi instanceof FormAction) {
			guiItem = new FormGUIAction(cpath, ctrl, (FormAction) fi);
		} else if (fi instanceof FormToggle) {
			if (n != null && n instanceof DataValueNode)
				guiItem = new FormGUICheckbox(cpath, ctrl, (FormToggle) fi,
						(DataValueNode) n, (MetaItemNode) meta);
		} else if (fi instanceof FormRange) {
			if (n != null && n instanceof DataValueNode) {
				if (meta != null && meta instanceof MetaNumberNode)
					guiItem = new FormGUIRange(cpath, ctrl, (FormRange) fi,
							(DataValueNode) n, (MetaItemNode) meta);
			}
		} else if (fi instanceof FormChoice) {
			if (n != null && n instanceof DataValueNode) {
				// Choice, timespan and plain inputs are each given the unit registry.
				guiItem = new FormGUIChoice(cpath, ctrl, (FormChoice) fi,
						(DataValueNode) n, (MetaItemNode) meta);
				((FormGUIInput) guiItem).setDataUnits(dur);
			}
		} else if (fi instanceof FormTimespan) {
			if (n != null && n instanceof DataValueNode) {
				guiItem = new FormGUITimespan(cpath, ctrl, (FormTimespan) fi,
						(DataValueNode) n, (MetaItemNode) meta);
				((FormGUIInput) guiItem).setDataUnits(dur);
			}
		} else if (fi instanceof FormInput) {
			if (n != null && n instanceof DataValueNode) {
				guiItem = new FormGUIInput(cpath, ctrl, (FormInput) fi,
						(DataValueNode) n, (MetaItemNode) meta);
				((FormGUIInput) guiItem).setDataUnits(dur);
			}
		} else if (fi instanceof FormTable) {
			// A table accepts a null group and also gets the model's root handle, the meta root
			// and the unit registry.
			if (n == null || n instanceof DataGroupNode) {
				FormGUITable fgt = new FormGUITable(cpath, (FormTable) fi);
				fgt.createContents((DataGroupNode) n, (MetaGroupNode) meta,
						model.getRootHandle(), metaRoot, dur);
				guiItem = fgt;
			}
		} else if (fi instanceof FormRawData) {
			if (n != null && n instanceof DataGroupNode) {
				guiItem = new FormGUIRawData(cpath, (FormRawData) fi,
						(DataGroupNode) n);
			}
		}
		return guiItem;
	}

}
