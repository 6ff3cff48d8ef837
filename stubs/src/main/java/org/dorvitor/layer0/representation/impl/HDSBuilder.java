/* Stand-in for the kernel's HDS tree builder (org.dorvitor.layer0.representation.impl), which is not shipped here. */
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSBuilder
{
    private final HDSNodeImpl mRoot = new HDSNodeImpl(null, null, null);
    private HDSNodeImpl mCursor = mRoot;

    public IHDSNode getRoot()
    {
        return mRoot;
    }

    public void pushNode(String aName)
    {
        pushNode(aName, null);
    }

    public void pushNode(String aName, Object aValue)
    {
        mCursor = add(mCursor, aName, aValue);
    }

    public void addNode(String aName, Object aValue)
    {
        add(mCursor, aName, aValue);
    }

    public void popNode()
    {
        if (mCursor.mParent == null)
        {
            throw new IllegalStateException("popNode at the root");
        }
        mCursor = mCursor.mParent;
    }

    public void setValue(Object aValue)
    {
        mCursor.mValue = aValue;
    }

    public void setCursor(IHDSNode aNode)
    {
        IHDSNode n = aNode;
        while (n != null && n != mRoot)
        {
            n = n.getParent();
        }
        if (n == null)
        {
            throw new IllegalArgumentException("node is not in this builder's tree");
        }
        mCursor = (HDSNodeImpl) aNode;
    }

    public void deleteNode()
    {
        HDSNodeImpl parent = mCursor.mParent;
        if (parent == null)
        {
            throw new IllegalStateException("deleteNode at the root");
        }
        parent.mChildren.remove(mCursor);
        mCursor.mParent = null;
        mCursor = parent;
    }

    /** Deep-copies aNode under the cursor; an unnamed (root) node brings its children. */
    public void importNode(IHDSNode aNode)
    {
        if (aNode.getName() == null)
        {
            importChildren(aNode);
        }
        else
        {
            copy(mCursor, aNode);
        }
    }

    public void importChildren(IHDSNode aNode)
    {
        for (IHDSNode c : aNode.getChildren())
        {
            copy(mCursor, c);
        }
    }

    private static void copy(HDSNodeImpl aParent, IHDSNode aNode)
    {
        HDSNodeImpl n = add(aParent, aNode.getName(), aNode.getValue());
        for (IHDSNode c : aNode.getChildren())
        {
            copy(n, c);
        }
    }

    private static HDSNodeImpl add(HDSNodeImpl aParent, String aName, Object aValue)
    {
        HDSNodeImpl n = new HDSNodeImpl(aName, aValue, aParent);
        aParent.mChildren.add(n);
        return n;
    }
}
