package com.sap.conn.jco.util;

import java.io.Serializable;

// a named store that the runtime hands out (nothing reads or writes it here)
public interface SharedStorage<K, V extends Serializable>
{
}
