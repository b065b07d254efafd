/*
 * Stand-in for the host application's API: told when the record selection changes.
 */
package com.norridex.cumulus.ui.event;

public interface SelectionListener
{
  void selectionChanged(SelectionEvent selectionEvent);
}
