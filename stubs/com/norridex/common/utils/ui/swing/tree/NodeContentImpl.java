/*
 * Replacement for the maker's utility library: a named tree node content.
 */
package com.norridex.common.utils.ui.swing.tree;

public class NodeContentImpl implements INodeContent {
  private final String name;

  public NodeContentImpl(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Plain content: no panel. */
  public boolean supportsJPanel() {
    return false;
  }

  /** Plain content: no popup menu. */
  public boolean supportsJPopupMenu() {
    return false;
  }
}
