/*
 * A generic tree node whose constructor adds it to its parent's children, so creating nodes
 * top-down builds the whole tree, and a node with no children is a leaf.
 */
package it.quariza.treenewsstand.entities;

import java.util.ArrayList;
import java.util.List;

/** A node holding content, under its parent (null for the root). */
public class Tree<T> {
    private final T content;
    private final Tree<T> parent;
    private final List<Tree<T>> children = new ArrayList<Tree<T>>();

    public Tree(T content, Tree<T> parent) {
        this.content = content;
        this.parent = parent;
        if (parent != null) {
            // Children keep construction order, and getChildren returns this live list.
            parent.children.add(this);
        }
    }

    public T getContent() {
        return content;
    }

    public Tree<T> getParent() {
        return parent;
    }

    public List<Tree<T>> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }
}
