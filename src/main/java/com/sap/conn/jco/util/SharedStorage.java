package com.sap.conn.jco.util;

import java.io.Serializable;

// a named key/value store that the runtime hands out (one process here)
public interface SharedStorage<K, V extends Serializable>
{
  V get(K key);

  V put(K key, V value);

  V remove(K key);
}
