/*
 * Gives typed access to a settings pack. The project list is built lazily from a sub-pack and
 * cached in the base manager's registry. Two options, whether to reopen the last used project and
 * that project's name, are read and written through the base manager under fixed keys.
 */
package com.norridex.cumulus.ejp.webalbum.store;

import com.norridex.common.utils.log.Logging;
import com.norridex.cumulus.prefs.BaseManager;
import com.norridex.cumulus.utils.JPack;

import org.apache.log4j.Logger;

public class WebAlbumSettings extends BaseManager {
    private static final Logger log = Logging.getLogger(WebAlbumSettings.class);

    private static final int KEY_PROJECTS = JPack.buildKey("Proj");

    private static final int KEY_LOAD_LAST_USED_PROJECT = JPack.buildKey("LluP");

    private static final int KEY_LAST_USED_PROJECT = JPack.buildKey("LuPr");

    /**
     * Constructor
     * @param coreData
     */
    public WebAlbumSettings(JPack coreData) {
        super(coreData, null);
    }

    /**
     * Looks in the registry first; on a miss it wraps the stored sub-pack, or a fresh empty list
     * pack when the key is absent, and registers it so later calls return the same ProjectList.
     */
    public ProjectList getProjectList() {
        ProjectList projectList = (ProjectList) super
                .getBaseManager(KEY_PROJECTS);
        if (projectList == null) {
            JPack core = null;
            try {
                core = super.coreData.getPackage(KEY_PROJECTS);
            } catch (JPack.NoSuchElementException e) {
                // Logged only at debug level, because a settings pack without projects is an
                // expected case.
                log.debug(e.getMessage(), e);
                core = JPack.newListPack();
            }
            projectList = new ProjectList(core);
            super.register(KEY_PROJECTS, projectList);
        }
        return projectList;
    }

    public boolean loadLastUsedProject() {
        return super.getOption(KEY_LOAD_LAST_USED_PROJECT, false);
    }

    public void setLoadLastUsedProject(boolean value) {
        super.setOption(KEY_LOAD_LAST_USED_PROJECT, value);
    }

    public String getLastUsedProject() {
        return super.getOption(KEY_LAST_USED_PROJECT, "");
    }

    public void setLastUsedProject(String value) {
        super.setOption(KEY_LAST_USED_PROJECT, value);
    }
}
