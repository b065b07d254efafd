/*
 * Stand-in for the host application's API: a change of the record selection in a collection.
 */
package com.norridex.cumulus.ui.event;

import com.norridex.cumulus.ui.RecordCollection;

public class SelectionEvent
{
  private final RecordCollection recordCollection;

  public SelectionEvent(RecordCollection recordCollection)
  {
    this.recordCollection = recordCollection;
  }

  public RecordCollection getRecordCollection()
  {
    return recordCollection;
  }
}
