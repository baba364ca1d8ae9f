package com.zalnoren.util.ini;

/**
 * Doubly linked queue whose top end is tail: peek and remove() take the tail, and index 0 is the
 * tail. Items come from and go back to the Recycler pool.
 */
class Queue {
	public static class QueueItem implements Recyclable {
		public QueueItem next;
		public QueueItem prev;
		public Object data;
		public QueueItem (Object d) {
			this.data = d;
		}

		public void initCycle () { }

		public void recycle () {
			next = null;
			prev = null;
			data = null;
		}
	}
	////////////////////////////////
	//Variables
	////////////////////////////////
	public QueueItem head;	// the first element in the queue
	public QueueItem tail;	// the last element in the queue
	public int length = 0; // the length (amount of items in queue)
	////////////////////////////////
	//Methods
	////////////////////////////////
	public void clear () {
		for (QueueItem qi = tail; qi != null; ) {
			// Step to prev before recycling, because recycle() nulls the item's links.
			QueueItem tmp = qi;
			qi = qi.prev;
			Recycler.recycle (tmp);
		}
		head = null;
		tail = null;
		length = 0;
	}

	/**
	 * last == true links the item at the head (the bottom, index length). false links it at the
	 * tail, which makes it the new top.
	 */
	public void append (Object d, boolean last) {
		//get a new queue item
		QueueItem newElt = getQueueItem(d);
		//if first element
		if (head == null) {
			//set the head and the tail
			head = newElt;
			tail = newElt;
			length = 1;
		} else {
			//check, if last else first
			if (last) {
				//now set the element as the new last
				newElt.next = head;
				head.prev = newElt;
				head = newElt;
			} else {
				//now set the element as the new first
				newElt.prev = tail;
				tail.next = newElt;
				tail = newElt;
			}
			length ++;
		}
	}

	/**
	* Returns a reference to the top object but does NOT remove it
	* from the queue.
	* @return The Object on top of the queue or null, if the queue is empty
	*/
	public Object peek () {
		return (tail != null ? tail.data : null);
	}

	/**
	* Removes the top element from the queue and returns it.
	*/
	public Object remove () {
		// The queue must not be empty; on an empty queue tail is null and elt.prev throws.
		QueueItem elt;
		elt = tail;
		tail = elt.prev;
		if (tail == null) {	// queue is empty now
			head = null;
		} else {
			tail.next = null;
		}
		length--;
		Object result = elt.data;
		//recycle
		Recycler.recycle (elt);
		return result;
	}

	/**
	* Removes all elements from the queue.
	*/
	public void removeAll () {
		clear ();
	}

	/**
	* Searches for an object by reference as opposite to internal methods
	* that use equals method to find objects. Returns true if the given
	* object has been found and false otherwise.
	*/
	public boolean contains (Object d) {
		for (QueueItem qi = tail; qi != null; qi = qi.prev) {
			if(qi.data == d ) return true;
		}
		return false;
	}

	/**
	 * Unlinks qi without recycling it, so callers recycle it afterwards. qi must belong to this
	 * queue.
	 */
	public void remove (QueueItem qi) {
		if (qi == tail && tail == head) {
			tail = null;
			head = null;
			length = 0;
		} else {
			if (qi == tail) {
				QueueItem elt;
				elt = tail;
				tail = elt.prev;
				if (tail == null) {	// queue is empty now
					head = null;
				} else {
					tail.next = null;
				}
				length--;
			} else if(qi == head) {
				head = head.next;
				head.prev = null;
				length--;
			} else {
				qi.next.prev = qi.prev;
				qi.prev.next = qi.next;
				length--;
			}
		}
	}

	/**
	* Removes a single occurrence of the specified element from this queue,
	* if it is present.
	* @return true if the queue contained the specified element.
	*/
	public boolean remove (Object d) {
		for (QueueItem qi = tail; qi != null; qi = qi.prev) {
			if(qi.data == d) {
				remove(qi);
				// Recycled only after unlinking, since recycling nulls the links remove(qi) reads.
				Recycler.recycle (qi);
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty () {
		return (tail == null);
	}

	/**
	 * Index 0 is the tail and length - 1 the head. With length 10, index 3 walks four items from
	 * the tail, and index 7 walks three from the head, starting at 9.
	 */
	public QueueItem queueItemAt (int index) {
		//make sure, the index is correct
		if (index < 0 || index >= length) {
			return null;
		}
		//check, if it is better to iterate from bottom
		boolean bottom = index < length / 2;
		// current index
		int curIdx = (bottom ? 0 : length - 1);
		// now iterate through the queue
		for (QueueItem qi = bottom ? tail : head; qi != null; qi = (bottom ? qi.prev : qi.next)) {
			if (curIdx == index) {
				return qi;
			}
			//increment or decrement curIdx
			curIdx = (bottom ? curIdx + 1 : curIdx - 1);
		}
		//return null - should never be called really
		return null;
	}

	public Object elementAt (int index) {
		//get the item at the index
		QueueItem item = queueItemAt(index);
		//now compare and out will be null or the item
		return item != null ? item.data : null;
	}

	/**
	 * Counts from the tail like queueItemAt, so walking from the head starts at length - 1. Null
	 * matches only null data, and other elements match by reference or equals.
	 */
	public int indexOf (Object element) {
		if (!isEmpty ()) {
			// current index
			int curIdx = length - 1;
			//handle specilly, if the element is null
			if (element == null) {
				// now iterate through the queue
				for (QueueItem qi = head; qi != null; qi = qi.next) {
					if (qi.data == null) {
						return curIdx;
					}
					//decrement the curindex
					curIdx --;
				}
			} else {
				// now iterate through the queue
				for (QueueItem qi = head; qi != null; qi = qi.next) {
					if (element == qi.data || element.equals(qi.data)) {
						return curIdx;
					}
					//decrement the curIdx
					curIdx --;
				}
			}
		}
		//element not found
		return -1;
	}

	public boolean removeElementAt (int index) {
		//get the queue item at index
		QueueItem qi = queueItemAt(index);
		//compare to decide
		boolean result = false;
		if (qi != null) {
			result = true;
			//remove the item
			remove(qi);
			//recycle
			Recycler.recycle (qi);
		}
		return result;
	}

	/**
	 * Inserts an element at the specified index position.
	*/
	public void insertElementAt (Object data, int index) {
		//check, if end, then add at end
		if (index == this.length) {
			//append and we are done
			this.append (data, true);
		} else if (index < 1) {
			//append and we are done
			this.append (data, false);
		} else {
			// The new item is linked on the head side of the item currently at index.
			QueueItem qi = queueItemAt(index);
			//check, if a correct index
			if (qi == null) {
				//generate a new exception
				throw new IllegalArgumentException("Wrong index: " + index);
			}
			//make a new queue item
			QueueItem newItem = getQueueItem(data);
			//register at end of qi
			newItem.next = qi.next;
			if (qi.next != null) {
				qi.next.prev = newItem;
			}
			qi.next = newItem;
			newItem.prev = qi;
			length ++;
		}
	}

	/**
	 * Replace an existing object in the list.
	 * @param data Object to be stored.
	 * @param index Position of the object.
	 */
	public void setElementAt (Object data, int index) {
		QueueItem item = queueItemAt(index);
		if(item != null) {
			item.data = data;
		} else {
			//generate a new exception
			throw new IllegalArgumentException("Wrong index: " + index);
		}
	}

	/**
	* Returns a copy of this queue. If the queue is empty, an empty
	* queue will be returned
	*/
	public Object clone () {
		//anew queue
		Queue queue = (Queue) Recycler.getRecycled(Queue.class);
		queue = queue == null ? new Queue() : queue;
		//iterate throug it
		for (QueueItem qi = tail; qi != null; qi = qi.prev) {
			//append the item's data at the specified position
			queue.append(qi.data, true);
		}
		return queue;
	}

	private final static QueueItem getQueueItem(Object data) {
		QueueItem item = (QueueItem) Recycler.getRecycled (QueueItem.class);
		// A pooled item skips the constructor, so its links and data are all set here.
		item = (item == null) ? new QueueItem(data) : item;
		item.prev = null;
		item.next = null;
		item.data = data;
		return item;
	}
}
