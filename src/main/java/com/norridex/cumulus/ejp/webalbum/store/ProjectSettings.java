/*
 * Stores one web album project's options as keyed values in a JPack through BaseManager's
 * getOption and setOption, each getter naming its default. The constructor feeds every getter's
 * result into its setter, then eagerly registers the nested record field list. Change listeners
 * are notified only when the FTP-tested flag is set.
 */
package com.norridex.cumulus.ejp.webalbum.store;

import com.norridex.common.utils.log.Logging;
import com.norridex.cumulus.GUID;
import com.norridex.cumulus.prefs.BaseManager;
import com.norridex.cumulus.utils.JPack;

import java.io.File;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public class ProjectSettings extends BaseManager
{
	private static final Logger log = Logging.getLogger(ProjectSettings.class);

	/**
	 * Our data.
	 */
	private static final int KEY_PROJECT_NAME = JPack.buildKey("Name");
	private static final int KEY_PROJECT_TITLE = JPack.buildKey("PTit");
	private static final int KEY_MAKE_SLIDES = JPack.buildKey("MkSl");
	private static final int KEY_SLIDES_QUALITY = JPack.buildKey("QuaS");
	private static final int KEY_THUMBS_QUALITY = JPack.buildKey("QuaT");
	private static final int KEY_ENCODE_URL = JPack.buildKey("EncU");
	private static final int KEY_OUTPUT_FOLDER = JPack.buildKey("OutF");

	private static final int KEY_LINK_OPTIONS = JPack.buildKey("LnkO");

	private static final int KEY_SIZE_THUMBNAILS = JPack.buildKey("SzTh");
	private static final int KEY_SIZE_SLIDES = JPack.buildKey("SzSl");

	private static final int KEY_LAYOUT_ROWS = JPack.buildKey("PLRs");
	private static final int KEY_LAYOUT_COLS = JPack.buildKey("PLCl");

	private static final int KEY_IMAGE_ORDERING = JPack.buildKey("ImOr");
	private static final int KEY_IMAGE_ORDERING_REVERSED = JPack.buildKey("OrRv");

	private static final int KEY_FIELD_LIST = JPack.buildKey("FiLt");

	private static final int KEY_SKIN_NAME = JPack.buildKey("SkNa");
	private static final int KEY_SKIN_STYLE = JPack.buildKey("SkSt");

	private static final int KEY_USE_FTP = JPack.buildKey("UFTP");
	private static final int KEY_USE_FTP_PASSIVE_MODE = JPack.buildKey("FTPP");

	private static final int KEY_FTP_OVERWRITE = JPack.buildKey("FTPO");
	private static final int KEY_FTP_IS_TESTED = JPack.buildKey("FTiT");

	private static final int KEY_FTP_SERVER = JPack.buildKey("FTSv");
	private static final int KEY_FTP_PORT = JPack.buildKey("FTPo");

	private static final int KEY_FTP_USER = JPack.buildKey("FTUs");
	private static final int KEY_FTP_PASS = JPack.buildKey("FTPa");
	private static final int KEY_FTP_PATH = JPack.buildKey("FTPt");

	private static final int KEY_LOAD_SKIN_SETTINGS = JPack.buildKey("LdSS");

	/**
	 * values for {@link #KEY_LINK_OPTIONS}
	 */
	public static final int LINKMODE_TO_ORIGINALS = 0;
	public static final int LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES = 1;
	public static final int LINKMODE_TO_SCALED_IMAGES_ONLY = 2;

	/**
	 * This initializer runs before the constructor body, so setFTPisTested can fire during
	 * construction. At that point the list is empty and nothing is notified.
	 */
	protected transient EventListenerList listenerList = new EventListenerList();

	/**
	 * Created lazily on the first notification and then reused, since its only content is this
	 * object as the source.
	 */
	private ChangeEvent changeEvent = null;

	public ProjectSettings(JPack coreData)
	{
		super(coreData, null);
		// Each option passes through setOption once here, using its current value or the getter's
		// default.
		setEncodeURL(encodeURL());
		// This call also runs fireStateChanged, which is harmless here because no listener can be
		// registered yet.
		setFTPisTested(isFTPTested());
		setFTPPass(getFTPPass());
		setFTPPath(getFTPPath());
		setFTPPort(getFTPPort());
		setFTPServer(getFTPServer());
		setFTPUser(getFTPUser());
		setLayoutCols(getLayoutCols());
		setLayoutRows(getLayoutRows());
		setLinkMode(getLinkMode());
		setMakeSlides(makeSlides());
		setName(getName());
		setOutputFile(getOutputFile());
		setOverwriteExistingFiles(overwriteExistingFiles());
		setSkinName(getSkinName());
		setSkinStyle(getSkinStyle());
		setSlidesQuality(getSlidesQuality());
		setSlidesSize(getSlidesSize());
		setSortingField(getSortingField());
		setSortingReversed(isSortingReversed());
		setThumbnailQuality(getThumbnailQuality());
		setThumbnailSize(getThumbnailSize());
		setTitle(getTitle());
		setUseFTP(useFTP());
		setUseFTPPassiveMode(useFTPPassiveMode());

		// loads and registers the record field list
		getRecordFieldList();
	}



	/**
	 * Should the WebAlbum generate slides in addition to thumbnails?
	 */

	public boolean makeSlides()
	{
		return getOption(KEY_MAKE_SLIDES, true);
	}

	public void setMakeSlides(boolean value)
	{
		setOption(KEY_MAKE_SLIDES, value);
	}

	/**
	 * The absolute path the WebAlbum files will be written to.
	 */

	public String getOutputFile()
	{
		// The default is the absolute form of the empty path, meaning the JVM's current working
		// directory at the time of the call.
		return getOption(KEY_OUTPUT_FOLDER, new File("").getAbsolutePath());
	}

	public void setOutputFile(String file)
	{
		setOption(KEY_OUTPUT_FOLDER, file);
	}

	/**
	 * The size of the slides, as a string "WxH".
	 */

	public String getSlidesSize()
	{
		// Returned as text, for example "400x400", and not parsed here.
		return getOption(KEY_SIZE_SLIDES, "400x400");
	}
	/**
	 * The name.
	 */

	public String getName()
	{
		return getOption(KEY_PROJECT_NAME, "");
	}

	public void setSlidesSize(String size)
	{
		setOption(KEY_SIZE_SLIDES, size);
	}

	/**
	 * The size of the thumbnails, as a string "WxH"
	 */

	public String getThumbnailSize()
	{
		// The default is "64x64", using the same WxH text form as the slide size.
		return getOption(KEY_SIZE_THUMBNAILS, "64x64");
	}

	public void setThumbnailSize(String size)
	{
		setOption(KEY_SIZE_THUMBNAILS, size);
	}

	/**
	 * Which WebAlbum mode? One of {@link #LINKMODE_TO_ORIGINALS},
	 * {@link #LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES}, or
	 * {@link #LINKMODE_TO_SCALED_IMAGES_ONLY}
	 */

	public int getLinkMode()
	{
		return getOption(KEY_LINK_OPTIONS, LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES);
	}

	public void setLinkMode(int mode)
	{
		setOption(KEY_LINK_OPTIONS, mode);
	}

	/**
	 * Number of WebAlbum rows per page.
	 */

	public int getLayoutRows()
	{
		return getOption(KEY_LAYOUT_ROWS, 4);
	}

	public void setLayoutRows(int rows)
	{
		setOption(KEY_LAYOUT_ROWS, rows);
	}

	/**
	 * Number of WebAlbum columns per page.
	 */

	public int getLayoutCols()
	{
		return getOption(KEY_LAYOUT_COLS, 6);
	}

	public void setLayoutCols(int cols)
	{
		setOption(KEY_LAYOUT_COLS, cols);
	}

	/**
	 * The field used for sorting the images in the album. One of the UID_REC_*
	 * items.
	 */

	public GUID getSortingField()
	{
		// The default sorting field is GUID.UID_REC_RECORD_NAME.
		return getOption(KEY_IMAGE_ORDERING, GUID.UID_REC_RECORD_NAME);
	}

	public void setSortingField(GUID field)
	{
		setOption(KEY_IMAGE_ORDERING, field);
	}

	/**
	 * Should the WebAlbum list the images in reversed sort order?
	 */

	public boolean isSortingReversed()
	{
		return getOption(KEY_IMAGE_ORDERING_REVERSED, false);
	}

	public void setSortingReversed(boolean value)
	{
		setOption(KEY_IMAGE_ORDERING_REVERSED, value);
	}

	/**
	 * The fields to add to the image popups.
	 */

	public RecordFieldList getRecordFieldList()
	{
		RecordFieldList recordFieldList =
				(RecordFieldList) getBaseManager(KEY_FIELD_LIST);
		if (recordFieldList == null)
		{

			// load fields
			JPack core = null;

			// If no nested package exists under KEY_FIELD_LIST, an empty list pack is used
			// instead, so the method never returns null.
			try
			{
				core = super.coreData.getPackage(KEY_FIELD_LIST);
			}
			catch (JPack.NoSuchElementException e)
			{
				log.debug(e.getMessage(), e);
				core = JPack.newListPack();
			}
			recordFieldList = new RecordFieldList(core);
			// Registering under the key makes later calls skip the load entirely.
			register(KEY_FIELD_LIST, recordFieldList);
		}
		return recordFieldList;
	}

	/**
	 * The skin used in the WebAlbum.
	 */

	public String getSkinName()
	{
		return getOption(KEY_SKIN_NAME, "");
	}

	/**
	 * The style (color variants) used by the skin.
	 */

	public String getSkinStyle()
	{
		return getOption(KEY_SKIN_STYLE, "");
	}

	public void setSkinName(String value)
	{
		setOption(KEY_SKIN_NAME, value);
	}

	public void setSkinStyle(String value)
	{
		setOption(KEY_SKIN_STYLE, value);
	}

	/**
	 * The FTP settings.
	 */

	public boolean useFTP()
	{
		return getOption(KEY_USE_FTP, false);
	}

	public void setUseFTP(boolean value)
	{
		setOption(KEY_USE_FTP, value);
	}

	public boolean useFTPPassiveMode()
	{
		return getOption(KEY_USE_FTP_PASSIVE_MODE, true);
	}

	public void setUseFTPPassiveMode(boolean value)
	{
		setOption(KEY_USE_FTP_PASSIVE_MODE, value);
	}

	public boolean isFTPTested()
	{
		return getOption(KEY_FTP_IS_TESTED, false);
	}

	public void setFTPisTested(boolean value)
	{
		setOption(KEY_FTP_IS_TESTED, value);
		// This is the only setter that notifies listeners, and it fires even when the value is
		// unchanged.
		fireStateChanged();
	}

	public void setFTPServer(String value)
	{
		setOption(KEY_FTP_SERVER, value);
	}

	public void setFTPPort(int value)
	{
		setOption(KEY_FTP_PORT, value);
	}

	public void setFTPUser(String value)
	{
		setOption(KEY_FTP_USER, value);
	}

	public void setFTPPass(String value)
	{
		setOption(KEY_FTP_PASS, value);
	}

	public void setFTPPath(String value)
	{
		setOption(KEY_FTP_PATH, value);
	}

	public String getFTPServer()
	{
		return getOption(KEY_FTP_SERVER, "");
	}

	public int getFTPPort()
	{
		// The default is the standard FTP control port.
		return getOption(KEY_FTP_PORT, 21);
	}

	public String getFTPUser()
	{
		return getOption(KEY_FTP_USER, "");
	}

	public String getFTPPass()
	{
		return getOption(KEY_FTP_PASS, "");
	}

	public String getFTPPath()
	{
		return getOption(KEY_FTP_PATH, "");
	}

	// ---------------------------------
	// ChangeListener support
	// ---------------------------------

	public void addChangeListener(ChangeListener l)
	{
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		listenerList.remove(ChangeListener.class, l);
	}

	public ChangeListener[] getChangeListeners()
	{
		return listenerList.getListeners(
				ChangeListener.class);
	}

	protected void fireStateChanged()
	{
		Object[] listeners = listenerList.getListenerList();
		// The array holds (class, listener) pairs, so it is walked two at a time from the end.
		// With two listeners the length is 4, so i takes the values 2 and 0, and the listener
		// added last is called first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ChangeListener.class)
			{
				if (changeEvent == null)
				{
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	// ---------------------------------
	// !ChangeListener support
	// ---------------------------------

	public boolean overwriteExistingFiles()
	{
		// Stored under the FTP overwrite key, with false as the default.
		return getOption(KEY_FTP_OVERWRITE, false);
	}

	public void setOverwriteExistingFiles(boolean value)
	{
		setOption(KEY_FTP_OVERWRITE, value);
	}

	public boolean encodeURL()
	{
		return getOption(KEY_ENCODE_URL, false);
	}

	public void setEncodeURL(boolean value)
	{
		setOption(KEY_ENCODE_URL, value);
	}

	public int getSlidesQuality()
	{
		// Slide quality and thumbnail quality both default to 7.
		return getOption(KEY_SLIDES_QUALITY, 7);
	}

	public int getThumbnailQuality()
	{
		return getOption(KEY_THUMBS_QUALITY, 7);
	}

	public void setSlidesQuality(int value)
	{
		setOption(KEY_SLIDES_QUALITY, value);
	}

	public void setThumbnailQuality(int value)
	{
		setOption(KEY_THUMBS_QUALITY, value);
	}

	public void setName(String name)
	{

		setOption(KEY_PROJECT_NAME, name);
	}

	public String getTitle()
	{
		return getOption(KEY_PROJECT_TITLE, "");
	}

	public void setTitle(String title)
	{

		setOption(KEY_PROJECT_TITLE, title);
	}

	public void setLoadSkinSettings(boolean selected)
	{
		setOption(KEY_LOAD_SKIN_SETTINGS, selected);
	}

	public boolean getLoadSkinSettings()
	{
		// Unlike most flags, this one defaults to true. The constructor doesn't pass it through
		// its setter.
		return getOption(KEY_LOAD_SKIN_SETTINGS, true);
	}
}
