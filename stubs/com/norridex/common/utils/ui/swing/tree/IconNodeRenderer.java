/*
 * Replacement for the maker's utility library: renders IconNodes with their icon and their
 * content's name.
 */
package com.norridex.common.utils.ui.swing.tree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class IconNodeRenderer extends DefaultTreeCellRenderer {
  public IconNodeRenderer() {
    super();
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
      boolean leaf, int row, boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    if (value instanceof IconNode) {
      IconNode node = (IconNode) value;
      INodeContent content = node.getNodeContent();
      setText(content == null ? "" : content.getName());
      if (node.getIcon() != null) {
        setIcon(node.getIcon());
      }
    }
    return this;
  }
}
