#!/usr/bin/env python3
"""Pins the library's resource ids: writes src/main/res/values/ids.xml and public.xml.

CalteLinLibrary/R.java is committed with fixed ids. For every resource that res/ defines and
that R.java names, public.xml gives aapt R.java's id. Ids first made with @+id in a layout or
menu are declared in ids.xml, since aapt only pins ids declared in values.
Run from the project's root after adding or removing resources: python3 tools/public_ids.py

R.java puts arrays at type 0x01, where Debian's aapt only accepts attr. So public.xml pins
arrays at the free type ARRAY_STAND_IN, and the build then swaps the two types in the built
resource table and in the generated R.java:
    python3 tools/public_ids.py --swap target/resources.ap_ target/generated-sources/r
"""
import os
import re
import struct
import sys
import zipfile

RES = "src/main/res"
LIB_R = "src/main/java/com/CalteLin/CalteLinLibrary/R.java"
VALUE_TAGS = {"string": "string", "string-array": "array", "array": "array", "integer": "integer",
              "bool": "bool", "color": "color", "dimen": "dimen", "style": "style"}
OWN = ("ids.xml", "public.xml")
ARRAY_TYPE, ARRAY_STAND_IN = 0x01, 0x0e


def library_ids():
    ids, kind = {}, None
    for line in open(LIB_R):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (\d+);", line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined():
    names, new_ids = {}, set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, name)
            text = open(path, encoding="utf-8", errors="ignore").read()
            if kind == "values":
                if name in OWN:
                    continue
                for tag, key in re.findall(r"<([\w-]+)\s[^>]*?name=\"([\w.]+)\"", text):
                    if tag == "item":
                        m = re.search(r"<item\s[^>]*type=\"(\w+)\"[^>]*name=\"%s\"" % key, text)
                        tag = m.group(1) if m else None
                    if tag in VALUE_TAGS:
                        names[(VALUE_TAGS[tag], key.replace(".", "_"))] = key
                    elif tag == "id":
                        names[("id", key)] = key
            else:
                names[(kind, name.split(".")[0])] = name.split(".")[0]
                new_ids.update(re.findall(r"@\+id/(\w+)", text))
    return names, new_ids


def main():
    lib = library_ids()
    names, new_ids = defined()
    declared = sorted(i for i in new_ids if ("id", i) in lib)
    names.update((("id", i), i) for i in declared)
    with open(os.path.join(RES, "values", "ids.xml"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        out.writelines('    <item type="id" name="%s"/>\n' % i for i in declared)
        out.write("</resources>\n")
    pinned = sorted((lib[n], n) for n in names if n in lib)
    with open(os.path.join(RES, "values", "public.xml"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for value, (kind, name) in pinned:
            if kind == "array":
                value += (ARRAY_STAND_IN - ARRAY_TYPE) << 16
            out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, names[(kind, name)], value))
        out.write("</resources>\n")


def swap_type_names(table, pool):
    """Swaps the names of types ARRAY_TYPE and ARRAY_STAND_IN in the type string pool."""
    first = pool + 28 + 4 * (ARRAY_TYPE - 1)
    second = pool + 28 + 4 * (ARRAY_STAND_IN - 1)
    table[first:first + 4], table[second:second + 4] = table[second:second + 4], table[first:first + 4]


def swap_types(table):
    """Swaps the type ids ARRAY_TYPE and ARRAY_STAND_IN in a built resources.arsc."""
    swap = {ARRAY_TYPE: ARRAY_STAND_IN, ARRAY_STAND_IN: ARRAY_TYPE}
    at = struct.unpack_from("<H", table, 2)[0]
    while at < len(table):
        kind, header_size, size = struct.unpack_from("<HHI", table, at)
        if kind == 0x0200:
            swap_type_names(table, at + struct.unpack_from("<I", table, at + 268)[0])
            chunk = at + header_size
            while chunk < at + size:
                chunk_kind, _, chunk_size = struct.unpack_from("<HHI", table, chunk)
                if chunk_kind in (0x0201, 0x0202) and table[chunk + 8] in swap:
                    table[chunk + 8] = swap[table[chunk + 8]]
                chunk += chunk_size
        at += size


def swap_build(apk, r_dir):
    with zipfile.ZipFile(apk) as source:
        items = [(info, source.read(info)) for info in source.infolist()]
    with zipfile.ZipFile(apk, "w") as target:
        for info, data in items:
            if info.filename == "resources.arsc":
                data = bytearray(data)
                swap_types(data)
            target.writestr(info, bytes(data))
    for folder, _, files in os.walk(r_dir):
        for name in files:
            path = os.path.join(folder, name)
            text = open(path).read()
            text = text.replace("0x7f%02x" % ARRAY_STAND_IN, "0x7f%02x" % ARRAY_TYPE)
            open(path, "w").write(text)


if __name__ == "__main__":
    if sys.argv[1:2] == ["--swap"]:
        swap_build(sys.argv[2], sys.argv[3])
    else:
        main()
