/*
 * Replacement for the maker's utility library: what a tree node (IconNode) holds.
 */
package com.norridex.common.utils.ui.swing.tree;

public interface INodeContent {
  /** The text the tree shows for the node. */
  String getName();

  /** Whether the node offers a panel of its own. */
  boolean supportsJPanel();

  /** Whether the node offers a popup menu. */
  boolean supportsJPopupMenu();
}
