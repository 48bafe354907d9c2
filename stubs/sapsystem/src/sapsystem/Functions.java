// Stand-in for the SAP system: the function interfaces and structures of its data file (functions.txt).
package sapsystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Functions {
	/** "FUNCTION NAME" / "STRUCTURE NAME" -> the block's lines, the header first */
	private final Map<String, List<String>> blocks = new LinkedHashMap<String, List<String>>();

	Functions(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			List<String> block = null;
			for (String line; (line = r.readLine()) != null;) {
				String t = line.trim();
				if (t.isEmpty() || t.startsWith("#"))
					continue;
				if (t.startsWith("FUNCTION ") || t.startsWith("STRUCTURE ")) {
					block = new ArrayList<String>();
					blocks.put(t.replaceAll("\\s+", " "), block);
					block.add(t);
				} else if (block != null) {
					block.add("  " + t);
				}
			}
		} finally {
			r.close();
		}
	}

	boolean hasFunction(String name) {
		return blocks.containsKey("FUNCTION " + name);
	}

	boolean hasStructure(String name) {
		return blocks.containsKey("STRUCTURE " + name);
	}

	/** the message of exception key if the function declares it, else null */
	String exceptionText(String function, String key) {
		for (String l : blocks.get("FUNCTION " + function)) {
			String[] t = l.trim().split("\\s+", 3);
			if (t[0].equals("EXCEPTION") && t[1].equals(key))
				return t.length > 2 ? t[2] : key;
		}
		return null;
	}

	/** the blocks of the names plus the structures they use, each once */
	String describe(List<String> functionNames, List<String> structureNames) {
		Set<String> keys = new LinkedHashSet<String>();
		for (String f : functionNames)
			collect("FUNCTION " + f, keys);
		for (String s : structureNames)
			collect("STRUCTURE " + s, keys);
		StringBuilder sb = new StringBuilder();
		for (String k : keys)
			for (String l : blocks.get(k))
				sb.append(l).append('\n');
		return sb.toString();
	}

	private void collect(String key, Set<String> keys) {
		List<String> b = blocks.get(key);
		if (b == null || !keys.add(key))
			return;
		for (String l : b.subList(1, b.size())) {
			String[] t = l.trim().split("\\s+");
			String last = t[t.length - 1];
			if (!t[0].equals("EXCEPTION") && t.length > 5 && hasStructure(last))
				collect("STRUCTURE " + last, keys);
		}
	}
}
