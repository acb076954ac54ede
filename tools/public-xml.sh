#!/usr/bin/env bash
# Writes values/public.xml and values/ids.xml from the committed R.java files, so that aapt gives
# every resource the id that the code was compiled with. Usage: public-xml.sh OUT_DIR R.java...
set -euo pipefail
out=$1; shift
mkdir -p "$out"
awk '
    /static final class/ { type = $5 }
    /public static int/ {
        name = $4; id = $6; sub(/;/, "", id)
        if (type == "style") gsub(/_/, ".", name)
        printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id > pub
        if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name > ids
    }
    BEGIN { pub = ARGV[1]; ids = ARGV[2]; ARGV[1] = ""; ARGV[2] = "" }
' "$out/public.body" "$out/ids.body" "$@"
{ echo '<resources>'; cat "$out/public.body"; echo '</resources>'; } > "$out/public.xml"
{ echo '<resources>'; cat "$out/ids.body"; echo '</resources>'; } > "$out/ids.xml"
rm "$out/public.body" "$out/ids.body"
