/*
 * Answers metadata requests with one RFC_METADATA_GET call per query, sending all missing function
 * and type names together. It parses the returned text into function templates and structure
 * metadata, and stores what was found before returning it. lookupMetadata serves cached entries
 * first and queries only for the rest, while the two load overrides each query a single name. The
 * nested Parser turns blocks into locked metadata and shares one object per structure within a
 * parse.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what is not cached from the ABAP system with RFC_METADATA_GET: tables FUNCNAMES, TYPENAMES
 * (field NAME) in, export METADATA (the definitions as text, with the structures they use) out.
 * An unknown name alone raises NOT_FOUND.
 */
public class AbapRepository extends BasicRepository {
    /**
     * Built once at class load. Each query takes a fresh function from it, so queries running at
     * the same time share no parameter values.
     */
    static final AbapFunctionTemplate METADATA_GET;

    static {
        DefaultRecordMetaData nameLine = new DefaultRecordMetaData("RFC_METADATA_NAME");
        // One CHAR field NAME, 30 long, with a Unicode length of 60, which is twice the length, as
        // unicodeLength below computes for CHAR.
        nameLine.add("NAME", JCoMetaData.TYPE_CHAR, 30, 0, 60, 0);
        nameLine.lock();
        DefaultListMetaData tables = new DefaultListMetaData("TABLES");
        // Both name tables use the same line type and are optional, so a query may fill just one
        // of them.
        for (String t : new String[] {"FUNCNAMES", "TYPENAMES"})
            tables.add(t, JCoMetaData.TYPE_TABLE, nameLine, JCoListMetaData.OPTIONAL_PARAMETER);
        tables.lock();
        DefaultListMetaData exports = new DefaultListMetaData("EXPORTS");
        exports.add("METADATA", JCoMetaData.TYPE_STRING, 0, 0, JCoListMetaData.EXPORT_PARAMETER);
        exports.lock();
        // Has only export and table lists, so a function made from it has null import and changing
        // parameter lists.
        METADATA_GET = new AbapFunctionTemplate("RFC_METADATA_GET", null, exports, null, tables, null, false);
    }

    private final RfcDestination destination;
    private final MetaDataStorage storage;

    AbapRepository(RfcDestination destination) {
        super(destination.getDestinationName());
        this.destination = destination;
        storage = JCoRuntimeFactory.getRuntime().createMetaDataStorage(this, destination.getDestinationName(), true);
    }

    @Override
    protected JCoFunctionTemplate loadFunctionTemplate(String name) throws JCoException {
        // An empty result, as after NOT_FOUND, means the system does not know the name, and this
        // gives null.
        List<JCoFunctionTemplate> list = query(Collections.singletonList(name), null).functions;
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    protected JCoRecordMetaData loadRecordMetaData(String name) throws JCoException {
        List<JCoRecordMetaData> list = query(null, Collections.singletonList(name)).records;
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Cached entries come first and loaded ones after, so the result order can differ from the
     * request order; names found nowhere are absent. With functions A and B and only A cached, A
     * goes in, only B is sent, and B is appended if the system knows it.
     */
    public JCoRepositoryQueryResult lookupMetadata(List<String> functions, List<String> types, List<String> classes) throws JCoException {
        QueryResult result = new QueryResult();
        List<String> fMissing = new ArrayList<String>(), tMissing = new ArrayList<String>();
        lookup(functions, functionCache, result.functions, fMissing);
        lookup(types, recordCache, result.records, tMissing);
        if (!fMissing.isEmpty() || !tMissing.isEmpty()) {
            QueryResult loaded = query(fMissing, tMissing);
            result.functions.addAll(loaded.functions);
            result.records.addAll(loaded.records);
        }
        return result;
    }

    // the cached ones into found, the keys of the others into missing
    private static <T> void lookup(List<String> names, Map<String, T> cache, List<T> found, List<String> missing) {
        // A null list adds nothing, and a repeated missing name is listed again. Missing entries
        // hold key(name) rather than the raw name, so the query sends keys and the parser must
        // find them as block names.
        if (names != null)
            for (String name : names) {
                T t = cache.get(key(name));
                if (t != null)
                    found.add(t);
                else
                    missing.add(key(name));
            }
    }

    // one round trip; answers the requested functions and types that the system knows
    private QueryResult query(List<String> functions, List<String> types) throws JCoException {
        JCoFunction f = METADATA_GET.getFunction();
        fill(f.getTableParameterList().getTable("FUNCNAMES"), functions);
        fill(f.getTableParameterList().getTable("TYPENAMES"), types);
        ConnectionManager cm = ConnectionManager.getConnectionManager();
        // The finally block releases the client on every path, including the NOT_FOUND return and
        // any rethrow, and parsing starts only after the release.
        ClientConnection client = cm.getClient(destination.target(), true, false);
        try {
            client.execute(f, () -> this);
        } catch (AbapException ex) {
            // NOT_FOUND yields an empty result that is neither parsed nor stored; any other ABAP
            // exception reaches the caller.
            if ("NOT_FOUND".equals(ex.getKey()))
                return new QueryResult();
            throw ex;
        } finally {
            cm.releaseClient(client);
        }
        // Only the requested names are built and stored. Structures nested in them are built
        // inside them but are not listed unless they were requested too.
        QueryResult result = new Parser(f.getExportParameterList().getString("METADATA")).build(functions, types);
        storage.store(result.functions, result.records);
        return result;
    }

    private static void fill(JCoTable table, List<String> names) {
        if (names != null)
            for (String name : names) {
                table.appendRow();
                table.setValue("NAME", name);
            }
    }

    static class QueryResult implements JCoRepositoryQueryResult {
        final List<JCoFunctionTemplate> functions = new ArrayList<JCoFunctionTemplate>();
        final List<JCoRecordMetaData> records = new ArrayList<JCoRecordMetaData>();

        public List<JCoFunctionTemplate> getFunctionTemplates() {
            return functions;
        }

        public List<JCoRecordMetaData> getRecordMetaData() {
            return records;
        }
    }

    // the definitions in the stand-in's data file format: FUNCTION/STRUCTURE blocks of indented lines
    static class Parser {
        /**
         * Blocks are keyed by their header name, and each holds its lines' tokens. structures
         * caches built metadata, so a structure used in several places becomes one shared object.
         */
        private final Map<String, List<String[]>> functionBlocks = new HashMap<String, List<String[]>>();
        private final Map<String, List<String[]>> structureBlocks = new HashMap<String, List<String[]>>();
        private final Map<String, DefaultRecordMetaData> structures = new HashMap<String, DefaultRecordMetaData>();

        Parser(String text) {
            List<String[]> block = null;
            // Lines are split on LF or CRLF, then trimmed so that indentation gives no empty first
            // token, then split on whitespace. Blank lines and lines starting with # are skipped.
            // A header opens a block under its second token, and later lines join that block until
            // the next header. Lines before any header are dropped, and a repeated name replaces
            // the earlier block. For example, "FUNCTION Z_F" followed by "IMPORT P CHAR 10 0"
            // gives Z_F one line of five tokens.
            for (String line : (text == null ? "" : text).split("\r?\n")) {
                String[] tokens = line.trim().split("\\s+");
                if (tokens[0].length() == 0 || tokens[0].startsWith("#"))
                    continue;
                if (tokens[0].equals("FUNCTION") || tokens[0].equals("STRUCTURE"))
                    (tokens[0].equals("FUNCTION") ? functionBlocks : structureBlocks).put(tokens[1], block = new ArrayList<String[]>());
                else if (block != null)
                    block.add(tokens);
            }
        }

        QueryResult build(List<String> functions, List<String> types) {
            QueryResult result = new QueryResult();
            for (String name : functions == null ? Collections.<String>emptyList() : functions)
                if (functionBlocks.containsKey(name))
                    result.functions.add(function(name));
            for (String name : types == null ? Collections.<String>emptyList() : types)
                if (structureBlocks.containsKey(name))
                    result.records.add(structure(name));
            return result;
        }

        private static int type(String name) {
            // A type name's position in TYPE_NAMES picks the code at the same position in TYPES;
            // an unlisted name gives index -1 and an ArrayIndexOutOfBoundsException.
            return AbstractMetaData.TYPES[Arrays.asList(AbstractMetaData.TYPE_NAMES).indexOf(name)];
        }

        /**
         * Character-like types take two bytes per character, so CHAR 10 gives 20, while INT 4
         * stays 4.
         */
        private static int unicodeLength(int type, int length) {
            return type == JCoMetaData.TYPE_CHAR || type == JCoMetaData.TYPE_NUM || type == JCoMetaData.TYPE_DATE
                || type == JCoMetaData.TYPE_TIME ? 2 * length : length;
        }

        DefaultRecordMetaData structure(String name) {
            DefaultRecordMetaData md = structures.get(name);
            if (md != null)
                return md;
            md = new DefaultRecordMetaData(name);
            int offset = 0, uoffset = 0;
            // The tokens are field name, type, length, a second number and, optionally, a nested
            // structure name; the first token is not read. Fields follow each other in line order
            // without padding. For example, CHAR 10 then INT 4 give offsets 0 and 10, Unicode
            // offsets 0 and 20, and record lengths 14 and 24.
            for (String[] t : structureBlocks.get(name)) {
                int type = type(t[2]), length = Integer.parseInt(t[3]), ulength = unicodeLength(type, length);
                // The nested structure is built and cached first, and this one is cached only once
                // it is complete, so no structure may contain itself, directly or through others.
                DefaultRecordMetaData sub = t.length > 5 ? structure(t[5]) : null;
                // These lengths replace the line's own: a structure takes the nested record's
                // lengths, and a variable-length type takes 8 in both layouts.
                if (type == JCoMetaData.TYPE_STRUCTURE) {
                    length = sub.getRecordLength();
                    ulength = sub.getUnicodeRecordLength();
                } else if (AbstractMetaData.isVariable(type)) {
                    length = ulength = 8;
                }
                md.add(t[1], type, length, offset, ulength, uoffset, Integer.parseInt(t[4]), null, sub, null);
                offset += length;
                uoffset += ulength;
            }
            md.setRecordLength(offset, uoffset);
            md.lock();
            structures.put(name, md);
            return md;
        }

        /**
         * The tokens are list name, parameter name, type, length, a second number, then options;
         * EXCEPTION lines instead hold a key and an optional message.
         */
        AbapFunctionTemplate function(String name) {
            Map<String, DefaultListMetaData> lists = new HashMap<String, DefaultListMetaData>();
            List<AbapExceptionModel> exceptions = new ArrayList<AbapExceptionModel>();
            for (String[] t : functionBlocks.get(name)) {
                if (t[0].equals("EXCEPTION")) {
                    // "EXCEPTION NO_DATA No data found" gives key NO_DATA and message "No data
                    // found", rejoined with single spaces; with no words the message is null and
                    // the key serves instead.
                    String message = t.length > 2 ? String.join(" ", Arrays.asList(t).subList(2, t.length)) : null;
                    exceptions.add(new AbapExceptionModel(t[1], message));
                    continue;
                }
                DefaultListMetaData list = lists.get(t[0]);
                if (list == null)
                    lists.put(t[0], list = new DefaultListMetaData(t[0]));
                int type = type(t[2]), length = Integer.parseInt(t[3]);
                int flags = t[0].equals("IMPORT") ? JCoListMetaData.IMPORT_PARAMETER : t[0].equals("EXPORT") ? JCoListMetaData.EXPORT_PARAMETER
                    : t[0].equals("CHANGING") ? JCoListMetaData.CHANGING_PARAMETER : 0;
                String defaultValue = null;
                DefaultRecordMetaData sub = null;
                // DEFAULT= takes the rest of its token, so a default cannot hold spaces. Any token
                // other than OPTIONAL names the parameter's structure, and the last such token
                // wins.
                for (int i = 5; i < t.length; i++) {
                    if (t[i].equals("OPTIONAL"))
                        flags |= JCoListMetaData.OPTIONAL_PARAMETER;
                    else if (t[i].startsWith("DEFAULT="))
                        defaultValue = t[i].substring(8);
                    else
                        sub = structure(t[i]);
                }
                list.add(t[1], type, length, unicodeLength(type, length), Integer.parseInt(t[4]), defaultValue, null, flags, sub, null);
            }
            for (DefaultListMetaData list : lists.values())
                list.lock();
            // Only the IMPORT, EXPORT, CHANGING and TABLES lists reach the template, and a missing
            // one is null there; the exception array may be empty but is not null.
            return new AbapFunctionTemplate(name, lists.get("IMPORT"), lists.get("EXPORT"), lists.get("CHANGING"), lists.get("TABLES"),
                exceptions.toArray(new AbapExceptionModel[exceptions.size()]), false);
        }
    }
}
