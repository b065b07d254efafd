/*
 * Replacement for the maker's utility library: a tree node holding an INodeContent and an icon.
 */
package com.norridex.common.utils.ui.swing.tree;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class IconNode extends DefaultMutableTreeNode {
  private final Icon icon;

  /** The content is also the node's user object; icon may be null. */
  public IconNode(INodeContent content, boolean allowsChildren, Icon icon) {
    super(content, allowsChildren);
    this.icon = icon;
  }

  public INodeContent getNodeContent() {
    return (INodeContent) getUserObject();
  }

  Icon getIcon() {
    return icon;
  }

  /** The content's name (JTree uses it for keyboard search). */
  public String toString() {
    INodeContent content = getNodeContent();
    return content == null ? "" : content.getName();
  }
}
