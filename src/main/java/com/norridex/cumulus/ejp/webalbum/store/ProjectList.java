/*
 * Keeps the list of web album project settings that are stored as sub-packages of one JPack, along
 * with a cache of their names. getProjectNames wraps each sub-package in a ProjectSettings once to
 * read its name. getProjectSettings registers a wrapper under each name when a lookup misses. add
 * and remove update the pack, the registrations and the name cache together.
 */
package com.norridex.cumulus.ejp.webalbum.store;

import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.obj.Str;
import com.norridex.cumulus.prefs.ListPackManager;
import com.norridex.cumulus.utils.JPack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ProjectList extends ListPackManager
{
	private static final Logger log = Logging.getLogger(ProjectList.class);

	/**
	 * The project names as they occur in {@link ProjectSettings} objects.
	 */
	List namesCache = null;

	/**
	 *
	 * @param coreData JPack
	 */
	public ProjectList(JPack coreData)
	{
		super(coreData, null);
		// Filling the cache here ensures namesCache is non-null in remove, which uses it without
		// calling getProjectNames.
		getProjectNames();
	}

	public List getProjectNames()
	{
		// Built only once, so after that only add and remove change it.
		if (namesCache == null)
		{
			namesCache = new ArrayList();

			int maxSize = coreData.countItems();
			for (int i = 0; i < maxSize; i++)
			{
				JPack core = null;

				try
				{
					core = coreData.getPackageAt(i);
				}
				catch (JPack.NoSuchElementException e)
				{
					// shouldnt happen
					log.error("shouldnt happen: " + e.getMessage(), e);
				}
				ProjectSettings projectSettings = new ProjectSettings(core);
				String foundName = projectSettings.getName();
				namesCache.add(foundName);
			}
		}
		return namesCache;
	}

	public List getProjects()
	{

		// Each name goes through getProjectSettings, so the first call registers the wrappers, and
		// the result follows the cached name order.
		List names = getProjectNames();
		List result = new ArrayList(names.size());
		Iterator iterator = names.iterator();
		while (iterator.hasNext())
		{
			String name = (String) iterator.next();
			result.add(getProjectSettings(name));
		}
		return result;
	}

	/**
	 *
	 * @param name String
	 * @return ProjectSettings
	 */
	public ProjectSettings getProjectSettings(String name)
	{
		ProjectSettings found = (ProjectSettings) getBaseManager(name);
		// The exact-name lookup missed, so the whole pack is scanned and every unregistered name
		// is registered along the way.
		if (found == null)
		{
			// load projects
			int maxSize = coreData.countItems();
			for (int i = 0; i < maxSize; i++)
			{
				JPack core = null;

				try
				{
					core = coreData.getPackageAt(i);
				}
				catch (JPack.NoSuchElementException e)
				{
					// shouldnt happen
					log.error("shouldnt happen: " + e.getMessage(), e);
				}
				ProjectSettings projectSettingsTmp = new ProjectSettings(core);
				String tempName = projectSettingsTmp.getName();
				// Only the first sub-package with a given name is registered, and later duplicates
				// are skipped.
				if (!isRegistered(tempName))
				{
					register(tempName, i, projectSettingsTmp);
				}
				// Matches ignoring case and keeps the first hit, so "summer" finds a project
				// stored as "Summer". The loop keeps running so the remaining names still get
				// registered.
				if (found == null && !Str.isEmpty(tempName) && tempName.equalsIgnoreCase(name))
				{
					found = (ProjectSettings) getBaseManager(tempName);
				}
			}
		}
		return found;
	}

	/**
	 *
	 * @param projectSettings ProjectSettings
	 */
	public void add(ProjectSettings projectSettings)
	{
		getProjectNames();
		String name = projectSettings.getName();
		// The cache check is case-sensitive, and a name already present leaves the pack unchanged.
		if (!namesCache.contains(name))
		{
			int pos = super.append(projectSettings.getPack());
			register(name, pos, projectSettings);
			namesCache.add(name);
		}
	}

	public void remove(ProjectSettings projectSettings)
	{
		String name = projectSettings.getName();
		super.remove(name);
		namesCache.remove(name);
	}
}
