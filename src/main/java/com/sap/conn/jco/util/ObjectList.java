/*
 * Copy-on-write list. Writers synchronize, copy the current list, change the copy and publish it
 * through the volatile field, so readers never lock. get returns null for an index past the end,
 * which can happen when a remove shrinks the list between a size call and a get.
 */
package com.sap.conn.jco.util;

import java.util.ArrayList;

// a list of listeners, safe to read while others add or remove
public class ObjectList<E>
{
  private volatile ArrayList<E> items = new ArrayList<E>(2);

  public int size()
  {
    return items.size();
  }

  public E get(int index)
  {
    ArrayList<E> current = items;
    return index < current.size() ? current.get(index) : null;
  }

  public synchronized boolean add(E element)
  {
    // A copy is published even when nothing changes.
    ArrayList<E> copy = new ArrayList<E>(items);
    boolean added = copy.add(element);
    items = copy;
    return added;
  }

  public synchronized boolean remove(Object element)
  {
    ArrayList<E> copy = new ArrayList<E>(items);
    boolean removed = copy.remove(element);
    items = copy;
    return removed;
  }
}
