package elements;

/**
 * Link of the singly linked lists kept by EffectList. Sprites, damage numbers and hit pieces carry
 * their own link, so the list needs no wrapper objects.
 */
public class ListNode {
    /** The following node, or null at the end of the list. */
    public ListNode next;
}
