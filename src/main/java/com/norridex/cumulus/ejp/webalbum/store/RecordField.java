package com.norridex.cumulus.ejp.webalbum.store;

import com.norridex.common.utils.log.Logging;
import com.norridex.cumulus.prefs.BaseManager;
import com.norridex.cumulus.prefs.Saver;
import com.norridex.cumulus.utils.JPack;

import org.apache.log4j.Logger;

/**
 * Settings for one record field, stored as keyed options in its own pack.
 */
public class  RecordField extends BaseManager {
	private static final Logger log = Logging.getLogger(RecordField.class);

	/**
	 * Record field key
	 */
	private static final int KEY_GUID = JPack.buildKey("GUID");

	private static final int KEY_TYPE = JPack.buildKey("FTyp");
	private static final int KEY_TYPE_VALUE_INTERPRETATION= JPack.buildKey("VInt");
	private static final int KEY_NAME =  JPack.buildKey("FNam");


	/**
	 *
	 * @param coreData JPack
	 * @param saver Saver
	 */
	protected RecordField(JPack coreData, Saver saver)
	{
		super(coreData, saver);
	}

	/**
	 * A number or type ID for the field data type.
	 */
	public int getType()
	{
		// -1 means no type is stored.
		return getOption(KEY_TYPE, -1);
	}

	void setType(int value)
	{
		setOption(KEY_TYPE, value);
	}

	/**
	 * Reads the raw pack without a manager. It returns the UID as stored, not lower-cased, or null
	 * when the key is absent or cannot be read.
	 */
	static String getUID(JPack coreData)
	{
		try
		{
			if(coreData.hasItem(KEY_GUID)){
				return coreData.getString(KEY_GUID);
			}			
		}
		catch (JPack.NoSuchElementException e)
		{
			// treated as no UID
		}
		return null;
	}

	/**
	 * The UID string of the field, in lower case, or null if none is set.
	 */
	public String getUID()
	{
		// Lower-cased so the UID compares case-insensitively. This differs from the static
		// variant, which returns it as stored.
		String option = getOption(KEY_GUID, (String) null);
		if (option!=null) {
			return option.toLowerCase();
		} else {
			return option;
		}
	}

	void setUID(String uid)
	{
		setOption(KEY_GUID, uid);
	}

	public int getValueInterpretation()
	{
		return getOption(KEY_TYPE_VALUE_INTERPRETATION, 0);
	}

	void setValueInterpretation(int value)
	{
		setOption(KEY_TYPE_VALUE_INTERPRETATION, value);
	}

	public String getFieldName()
	{
		return getOption(KEY_NAME, (String)null);
	}

	void setFieldName(String value)
	{
		setOption(KEY_NAME, value);
	}

}
