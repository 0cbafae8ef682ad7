/*
 * Rewrites the package chunk of resources.arsc inside an APK so each resource type gets the type
 * id that R.java gives it, then writes the APK back with the references in AndroidManifest.xml
 * moved to match. main parses R.java into maps from type to name to id. It reads the table from
 * the zip, groups the typeSpec and type chunks by old type id, checks each group against R.java
 * with check and stamps the new id into it. It then rebuilds the package from a fresh type-string
 * pool made by pool, the unchanged key pool and the groups in new-id order, and rewrite puts the
 * result and the patched manifest into the archive. Any disagreement ends the process through
 * fail.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: gives the resources that aapt made the ids that R.java holds.
 * Debian's aapt always puts an empty attr type first and numbers the other types in the
 * order it meets them; R.java wants drawable 1, string 2, xml 3. This renumbers the types
 * in resources.arsc (the empty ones dropped) and fails when an id of R.java does not name
 * its own resource, or when res/ holds one that R.java lacks.
 * Usage: java build/Arsc.java out.ap_ R.java
 */
public class Arsc {
    /**
     * Expects two arguments: the APK path, which is rewritten in place, and the R.java path.
     */
    public static void main(String[] a) throws Exception {
        Path apk = Path.of(a[0]);
        // type -> (name -> id), from R.java
        Map<String, Map<String, Integer>> r = new LinkedHashMap<>();
        // The current inner class of R while reading; fields are filed under the last class line
        // seen, and the outer class R itself opens no map.
        String cls = null;
        for (String line : Files.readAllLines(Path.of(a[1]))) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            // Only decimal literals match, so an id must appear as, say, 2130837505 and not in
            // hex.
            Matcher f = Pattern.compile("int (\\w+) = (\\d+);").matcher(line);
            if (c.find() && !c.group(1).equals("R")) r.put(cls = c.group(1), new LinkedHashMap<>());
            else if (f.find()) r.get(cls).put(f.group(1), Integer.parseInt(f.group(2)));
        }
        // The new type id is bits 16 to 23 of the type's first field: 2130837505 is 0x7f020001, so
        // that type must become id 2. A class with no fields would throw here.
        Map<String, Integer> want = new LinkedHashMap<>();   // type -> new type id
        for (Map.Entry<String, Map<String, Integer>> e : r.entrySet())
            want.put(e.getKey(), (e.getValue().values().iterator().next() >> 16) & 0xff);

        byte[] arsc;
        try (ZipFile z = new ZipFile(apk.toFile())) {
            arsc = z.getInputStream(z.getEntry("resources.arsc")).readAllBytes();
        }
        // Chunk headers are little-endian: type at +0 (16 bits), header size at +2, total chunk
        // size at +4.
        ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        int tableHeader = b.getShort(2);
        int pos = tableHeader;
        int pkg = -1;
        // Walks the top-level chunks after the table header by their sizes; 0x0200 marks a package
        // chunk, and if there are several the last one is kept.
        while (pos < arsc.length) {
            if (b.getShort(pos) == 0x0200) pkg = pos;
            pos += b.getInt(pos + 4);
        }
        // In the package header, +268 holds the offset of the type-string pool and +276 that of
        // the key-string pool, both relative to the package start.
        int pkgHeader = b.getShort(pkg + 2), pkgEnd = pkg + b.getInt(pkg + 4);
        int typePool = pkg + b.getInt(pkg + 268), keyPool = pkg + b.getInt(pkg + 276);
        List<String> typeNames = strings(b, typePool), keys = strings(b, keyPool);
        // The key pool is copied byte for byte, since entry keys keep their indexes and need no
        // change.
        byte[] keyBytes = slice(arsc, keyPool, b.getInt(keyPool + 4));

        // the typeSpec and type chunks, by old type id
        Map<Integer, ByteArrayOutputStream> chunks = new LinkedHashMap<>();
        // The chunks after the key pool are the typeSpec and type chunks; the byte at +8 of each
        // is its type id, so every configuration of one type lands in the same buffer, in file
        // order.
        for (pos = keyPool + b.getInt(keyPool + 4); pos < pkgEnd; pos += b.getInt(pos + 4)) {
            int old = b.get(pos + 8) & 0xff;
            chunks.computeIfAbsent(old, k -> new ByteArrayOutputStream())
                    .write(arsc, pos, b.getInt(pos + 4));
        }
        Map<Integer, Integer> moved = new LinkedHashMap<>();   // old type id -> new
        String[] newNames = new String[want.size()];
        byte[][] newChunks = new byte[want.size()][];
        for (Map.Entry<Integer, ByteArrayOutputStream> e : chunks.entrySet()) {
            // Type ids are 1-based indexes into the type-string pool.
            String type = typeNames.get(e.getKey() - 1);
            byte[] c = e.getValue().toByteArray();
            ByteBuffer cb = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
            if (!want.containsKey(type)) {
                // A type that R.java lacks is dropped only when the first chunk of its group
                // reports zero entries in its entry count at +12; otherwise the build stops.
                if (cb.getInt(12) != 0) fail("res/ has type " + type + ", R.java does not");
                continue;
            }
            int id = want.get(type);
            moved.put(e.getKey(), id);
            // Stamps the new id into the id byte of every chunk in the group, walking by chunk
            // size.
            for (int p = 0; p < c.length; p += cb.getInt(p + 4)) c[p + 8] = (byte) id;
            check(type, r.get(type), cb, keys);
            // Slots are by new id minus one, so the output order is drawable, string, xml when
            // R.java numbers them 1, 2, 3.
            newNames[id - 1] = type;
            newChunks[id - 1] = c;
        }
        // Every id from 1 to the number of R classes must be filled; a type in R.java with no
        // chunks in the table stops here.
        for (int i = 0; i < newNames.length; i++)
            if (newNames[i] == null) fail("res/ has no type with id " + (i + 1));

        // The new package body is the type pool, then the key pool, then the groups; the header
        // offsets set below assume exactly this order.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] types = pool(newNames);
        body.write(types);
        body.write(keyBytes);
        for (byte[] c : newChunks) body.write(c);
        // The old header is reused with its size, pool offsets and type count (+272) rewritten;
        // the rest, such as the package id and name, stays.
        byte[] header = slice(arsc, pkg, pkgHeader);
        ByteBuffer hb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        hb.putInt(4, pkgHeader + body.size());
        hb.putInt(268, pkgHeader);
        hb.putInt(272, newNames.length);
        hb.putInt(276, pkgHeader + types.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes before and after the package chunk, including the global string pool of the table,
        // are copied unchanged.
        out.write(arsc, 0, pkg);
        out.write(header);
        out.write(body.toByteArray());
        out.write(arsc, pkgEnd, arsc.length - pkgEnd);
        byte[] res = out.toByteArray();
        // Patches the total size of the table, which changes with the new type pool and the
        // dropped chunks.
        ByteBuffer.wrap(res).order(ByteOrder.LITTLE_ENDIAN).putInt(4, res.length);
        rewrite(apk, res, moved);
    }

    /** The binary manifest's references to the app's resources follow their types. */
    static byte[] manifest(byte[] xml, Map<Integer, Integer> moved) {
        // Walks the binary XML chunks after its header; an element start carries an attribute
        // extension at +16, whose attribute start, size and count sit at +24, +26 and +28.
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        for (int p = b.getShort(2); p < xml.length; p += b.getInt(p + 4)) {
            if (b.getShort(p) != 0x0102) continue;   // start of an element
            int at = p + 16 + b.getShort(p + 24), size = b.getShort(p + 26), n = b.getShort(p + 28);
            for (int i = 0; i < n; i++) {
                // The typed value of each attribute begins 12 bytes in: data type at +3, data at
                // +4.
                int v = at + i * size + 12, data = b.getInt(v + 4);
                // Only references (data type 1) into package 0x7f whose type byte was moved
                // change: with old 4 moved to 1, 0x7f040002 becomes 0x7f010002. The array is
                // edited in place and returned.
                if (b.get(v + 3) == 1 && (data >>> 24) == 0x7f && moved.containsKey((data >> 16) & 0xff))
                    b.putInt(v + 4, (data & 0xff00ffff) | (moved.get((data >> 16) & 0xff) << 16));
            }
        }
        return xml;
    }

    /** Every entry of the type is an R field with the same index and name, and back. */
    static void check(String type, Map<String, Integer> fields, ByteBuffer c, List<String> keys) {
        // Counts the entries found across all type chunks of the group, every configuration
        // included; the total must equal the field count of R.
        int seen = 0;
        for (int p = 0; p < c.capacity(); p += c.getInt(p + 4)) {
            // 0x0201 is a type chunk; typeSpec chunks in the group are skipped.
            if (c.getShort(p) != 0x0201) continue;
            // Entry count at +12, entries start at +16 relative to the chunk, and the offsets
            // array follows the chunk header, whose size is at +2.
            int n = c.getInt(p + 12), start = p + c.getInt(p + 16), offs = p + c.getShort(p + 2);
            for (int i = 0; i < n; i++) {
                int o = c.getInt(offs + 4 * i);
                // An offset of -1 marks an entry absent from this configuration.
                if (o == -1) continue;
                // The key index sits 4 bytes into the entry, after its size and flags.
                String name = keys.get(c.getInt(start + o + 4));
                Integer id = fields.get(name);
                // The low 16 bits of the R id are the entry index: 0x7f020003 must be entry 3, and
                // the key name must equal the field name.
                if (id == null || (id & 0xffff) != i)
                    fail(type + "/" + name + " is entry " + i + ", R.java says " + id);
                seen++;
            }
        }
        if (seen != fields.size()) fail(type + ": R.java has " + fields.size() + ", res/ " + seen);
    }

    static List<String> strings(ByteBuffer b, int pool) {
        // String pool header: count at +8, flags at +16, strings start at +20; the offsets array
        // follows the header.
        int n = b.getInt(pool + 8), flags = b.getInt(pool + 16), start = pool + b.getInt(pool + 20);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int p = start + b.getInt(pool + b.getShort(pool + 2) + 4 * i);
            // Flag 0x100 means UTF-8 strings, each prefixed by its UTF-16 length and then its byte
            // length, each taking one byte, or two when the high bit is set.
            if ((flags & 0x100) != 0) {
                p += (b.get(p) & 0x80) != 0 ? 2 : 1;
                int len = b.get(p) & 0xff;
                // A two-byte length drops the high bit: 0x81 0x23 gives 0x123, which is 291 bytes.
                if ((len & 0x80) != 0) { len = ((len & 0x7f) << 8) | (b.get(p + 1) & 0xff); p++; }
                out.add(new String(slice(b.array(), p + 1, len), StandardCharsets.UTF_8));
            } else {
                // A UTF-16 string carries a 16-bit unit count and takes two bytes per unit.
                int len = b.getShort(p) & 0xffff;
                out.add(new String(slice(b.array(), p + 2, 2 * len), StandardCharsets.UTF_16LE));
            }
        }
        return out;
    }

    /** A UTF-16 string pool. */
    static byte[] pool(String[] s) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offs = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            offs[i] = data.size();
            byte[] u = s[i].getBytes(StandardCharsets.UTF_16LE);
            // The unit count is written as its low byte and a zero, so each name must be under 256
            // UTF-16 units; a zero unit ends the string. "drawable" takes 2 + 16 + 2 = 20 bytes.
            data.write(s[i].length());
            data.write(0);
            data.write(u, 0, u.length);
            data.write(0);
            data.write(0);
        }
        while (data.size() % 4 != 0) data.write(0);
        // Strings start after the 28-byte header and one 4-byte offset per string.
        int start = 28 + 4 * s.length;
        ByteBuffer p = ByteBuffer.allocate(start + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields: type 1, header size 28, total size, string count, no styles, flags 0
        // (UTF-16), strings start, no styles start.
        p.putShort((short) 1).putShort((short) 28).putInt(p.capacity()).putInt(s.length)
                .putInt(0).putInt(0).putInt(start).putInt(0);
        for (int o : offs) p.putInt(o);
        p.put(data.toByteArray());
        return p.array();
    }

    static void rewrite(Path apk, byte[] arsc, Map<Integer, Integer> moved) throws Exception {
        // Writes a sibling temp file and moves it over the APK only after every entry has been
        // copied.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile z = new ZipFile(apk.toFile());
             ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                // The manifest is taken from the archive and patched; resources.arsc is replaced
                // by the new table.
                byte[] d = e.getName().equals("resources.arsc") ? arsc : z.getInputStream(e).readAllBytes();
                if (e.getName().equals("AndroidManifest.xml")) d = manifest(d, moved);
                ZipEntry n = new ZipEntry(e.getName());
                // ZipOutputStream needs the size and CRC of a stored entry before its data, so
                // they are computed from the final bytes; other entries get the default method of
                // the stream.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(d);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(d.length);
                    n.setCompressedSize(d.length);
                    n.setCrc(crc.getValue());
                }
                zo.putNextEntry(n);
                zo.write(d);
                zo.closeEntry();
            }
        }
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    static byte[] slice(byte[] a, int from, int len) {
        return java.util.Arrays.copyOfRange(a, from, from + len);
    }

    /**
     * Prints the reason and exits with status 1; rewrite runs only at the end of main, so the APK
     * is left as it was.
     */
    static void fail(String why) {
        System.err.println("Arsc: " + why);
        System.exit(1);
    }
}
