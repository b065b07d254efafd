/*
 * Stand-in for the host application's API: whatever saves a manager's pack; managers only keep it
 * (the plug-in passes null).
 */
package com.norridex.cumulus.prefs;

public interface Saver
{
}
