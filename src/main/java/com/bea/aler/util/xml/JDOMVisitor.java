package com.bea.aler.util.xml;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Walks a JDOM element tree depth first, in document order.
 */
public abstract class JDOMVisitor {

    /**
     * Visits an element and, where visitElement returns true, its child elements.
     */
    public void visit(Element element) {
        walk(element);
    }

    /**
     * The walk behind visit, so that a subclass overriding visit sees only the call that starts
     * it.
     */
    private void walk(Element element) {
        // Returning false prunes the whole subtree, not only the direct children.
        if (visitElement(element)) {
            // getChildren lists only element children, so the cast below never meets text or
            // comment nodes.
            Iterator it = element.getChildren().iterator();
            while (it.hasNext()) {
                walk((Element)it.next());
            }
        }
    }

    /**
     * Visits one element.
     * 
     * @return whether its child elements are visited too
     */
    public abstract boolean visitElement(Element element);
}
