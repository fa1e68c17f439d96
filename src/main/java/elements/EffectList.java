package elements;

/**
 * A singly linked list of ListNode objects. Nodes are appended, so the list keeps creation order.
 */
public final class EffectList {
    /** The first node, or null when the list is empty. */
    public ListNode head = null;

    /** Appends node at the end of the list. */
    public final void add(ListNode node) {
        node.next = null;
        if (head == null) {
            head = node;
            return;
        }

        ListNode last = head;
        while (last.next != null) {
            last = last.next;
        }
        last.next = node;
    }

    /**
     * Unlinks node; nothing happens if it is not in the list. The node keeps its next link, so a
     * walk that stands on it can still go on.
     */
    public final void remove(ListNode node) {
        if (head == node) {
            head = node.next;
            return;
        }

        for (ListNode n = head; n != null; n = n.next) {
            if (n.next == node) {
                n.next = node.next;
                return;
            }
        }
    }

    /** Drops every node. */
    public final void clear() {
        head = null;
    }
}
