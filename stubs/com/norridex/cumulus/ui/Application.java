/*
 * Stand-in for the host application's API: the host application (singleton) with its menu bar,
 * open record collections and selection listeners.
 */
package com.norridex.cumulus.ui;

import com.norridex.cumulus.ui.event.SelectionEvent;
import com.norridex.cumulus.ui.event.SelectionListener;

import java.util.ArrayList;
import java.util.List;

public class Application
{
  private static Application instance;

  private final MenuBar menuBar = new MenuBar();
  private final RecordCollections recordCollections = new RecordCollections();
  private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
  private RecordCollection currentRecordCollection;

  private Application()
  {
  }

  public static synchronized Application getInstance()
  {
    if (instance == null)
    {
      instance = new Application();
    }
    return instance;
  }

  /** Host part: drops the singleton, so the next getInstance() is a fresh host. */
  public static synchronized void reset()
  {
    instance = null;
  }

  public MenuBar getMenuBar()
  {
    return menuBar;
  }

  public RecordCollections getRecordCollections()
  {
    return recordCollections;
  }

  public RecordCollection getCurrentRecordCollection()
  {
    return currentRecordCollection;
  }

  /** Host part: opens the collection and makes it the current one. */
  public void openRecordCollection(RecordCollection rc)
  {
    recordCollections.add(rc);
    currentRecordCollection = rc;
  }

  public void addRecordSelectionListener(SelectionListener listener)
  {
    selectionListeners.add(listener);
  }

  void fireSelectionChanged(RecordCollection rc)
  {
    SelectionEvent event = new SelectionEvent(rc);
    for (SelectionListener listener : new ArrayList<SelectionListener>(selectionListeners))
    {
      listener.selectionChanged(event);
    }
  }
}
