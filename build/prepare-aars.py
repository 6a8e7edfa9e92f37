#!/usr/bin/env python3
"""Makes Android libraries (AARs) usable by plain Maven; run from the project root before `mvn`.

1. Installs the `aar-handler` build extension into the local repository: a jar holding only a
   Plexus component that maps dependency type `aar` to the file `<artifact>-<version>.jar`, added
   to the class path.
2. Asks Maven to resolve the project's dependencies; for every artifact it cannot find (an AAR,
   whose jar does not exist), fetches the .aar and puts its classes.jar beside it as that jar,
   marked as locally installed. Repeats until everything resolves.
"""
import io, os, re, subprocess, sys, tempfile, zipfile

REPO = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
HANDLER = """<component-set><components><component>
<role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
<implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
<configuration><type>aar</type><extension>jar</extension><language>java</language>
<addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
"""


def mark_local(path):
    """Records path as installed locally, so Maven takes it without asking a remote."""
    marker = os.path.join(os.path.dirname(path), "_remote.repositories")
    line = os.path.basename(path) + ">="
    old = open(marker).read().splitlines() if os.path.exists(marker) else []
    if line not in old:
        with open(marker, "a") as f:
            f.write(line + "\n")


def install_handler():
    d = os.path.join(REPO, "info/fenvefen/build/aar-handler/1")
    os.makedirs(d, exist_ok=True)
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("META-INF/plexus/components.xml", HANDLER)
    with open(os.path.join(d, "aar-handler-1.jar"), "wb") as f:
        f.write(buf.getvalue())
    with open(os.path.join(d, "aar-handler-1.pom"), "w") as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>info.fenvefen.build</groupId>'
                '<artifactId>aar-handler</artifactId><version>1</version></project>\n')
    for name in ("aar-handler-1.jar", "aar-handler-1.pom"):
        mark_local(os.path.join(d, name))


def missing():
    out = subprocess.run(["mvn", "-B", "dependency:resolve", "-DincludeParents=false"],
                         capture_output=True, text=True).stdout
    if "BUILD SUCCESS" in out:
        return set(), out
    found = set(x for x in re.findall(r"([\w.\-]+):([\w.\-]+):(?:jar|aar):([\w.\-]+)", out.split("could not be resolved")[-1]) if x[0] != "info.fenvefen")
    return found, out


def fetch_aars(gavs):
    with tempfile.TemporaryDirectory() as tmp:
        deps = "".join(
            f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
            f"<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
            f"</exclusion></exclusions></dependency>" for g, a, v in gavs)
        with open(os.path.join(tmp, "pom.xml"), "w") as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId>'
                    f'<version>1</version><dependencies>{deps}</dependencies></project>\n')
        r = subprocess.run(["mvn", "-B", "-q", "dependency:resolve"], cwd=tmp, capture_output=True, text=True)
        if r.returncode:
            sys.exit("cannot fetch AARs:\n" + r.stdout[-4000:])
    for g, a, v in gavs:
        d = os.path.join(REPO, g.replace(".", "/"), a, v)
        with zipfile.ZipFile(os.path.join(d, f"{a}-{v}.aar")) as z:
            data = z.read("classes.jar") if "classes.jar" in z.namelist() else None
        jar = os.path.join(d, f"{a}-{v}.jar")
        if data is None:  # an AAR with resources only: an empty jar stands for its classes
            buf = io.BytesIO()
            zipfile.ZipFile(buf, "w").close()
            data = buf.getvalue()
        with open(jar, "wb") as f:
            f.write(data)
        mark_local(jar)


def main():
    install_handler()
    for _ in range(6):
        gavs, out = missing()
        if not gavs:
            if "BUILD SUCCESS" in out:
                print("prepare-aars: all dependencies resolve")
                return
            sys.exit("prepare-aars: resolution failed:\n" + out[-6000:])
        print(f"prepare-aars: fetching {len(gavs)} AARs")
        fetch_aars(sorted(gavs))
    sys.exit("prepare-aars: still unresolved after several rounds")


if __name__ == "__main__":
    main()
