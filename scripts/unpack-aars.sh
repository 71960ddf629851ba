#!/usr/bin/env bash
# Unpacks the classes of each AAR listed in $1 into $2, with an R class per AAR package from its
# R.txt: ids from 0x7f000001 up, one per type and name; styleable indexes as given.
set -euo pipefail
out=$2 tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$out"
for aar in $(tr : " " < "$1"); do
  rm -rf "$tmp/x" && mkdir "$tmp/x"
  (cd "$tmp/x" && jar xf "$aar" classes.jar AndroidManifest.xml R.txt)
  [ -f "$tmp/x/classes.jar" ] && (cd "$out" && jar xf "$tmp/x/classes.jar")
  [ -s "$tmp/x/R.txt" ] || continue
  sed -n 's/.*package="\([^"]*\)".*/package \1/p' "$tmp/x/AndroidManifest.xml" >> "$tmp/R.txt"
  cat "$tmp/x/R.txt" >> "$tmp/R.txt"
done
awk -v dir="$tmp/src" -v n=$((0x7f000001)) '
$1 == "package" { p = $2; next }
(p " " $2 " " $3) in seen { next }
{
  seen[p " " $2 " " $3]
  k = $2 " " $3
  if ($1 == "int[]") v = substr($0, index($0, "{"))
  else if ($2 == "styleable") v = $4
  else { if (!(k in id)) id[k] = sprintf("0x%x", n++); v = id[k] }
  body[p " " $2] = body[p " " $2] "    public static " $1 " " $3 " = " v ";\n"
  pkgs[p]
}
END {
  for (p in pkgs) {
    d = dir "/" p; system("mkdir -p " d); f = d "/R.java"
    print "package " p ";\npublic final class R {" > f
    for (t in body) { split(t, a, " "); if (a[1] == p) print "  public static final class " a[2] " {\n" body[t] "  }" > f }
    print "}" > f; close(f)
  }
}' "$tmp/R.txt"
javac -nowarn -d "$out" $(find "$tmp/src" -name R.java)
