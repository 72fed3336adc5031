/*
 * Singly linked list of objects where each node also serves as a list handle; add walks
 * recursively to the last node before appending.
 */
package motif;

public class SimpleLinkedList
{
	public Object current;
	public SimpleLinkedList next;
	
	public SimpleLinkedList()
	{
		next = null;
	}
	
	public SimpleLinkedList(Object one_item)
	{
		current = one_item;
		next = null;
	}
	
	public void add(Object one_item)
	{
		SimpleLinkedList lastNode = this.getEndNode();
	
		lastNode.next = new SimpleLinkedList(one_item);
	}
	
	public SimpleLinkedList getEndNode()
	{
		if (this.next == null)
			return this;
		else
			return this.next.getEndNode();
	}
	
	public SimpleLinkedList getNextNode()
	{
		return this.next;
	}
}
