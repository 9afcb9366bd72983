# Sourced by the start scripts: reads their flags and gives the two ways they stop,
# each on a line that ExecPostgresqlScript.readLog turns into a SystemException.
while [ $# -gt 1 ]; do
    case $1 in
        -d) dir=$2 ;;
        -D) data=$2 ;;
        -u) user=$2 ;;
        -v) version=$2 ;;
        -P) port=$2 ;;
        -db) database=$2 ;;
        -p) password=$2 ;;
    esac
    shift 2
done

need() { [ -n "$2" ] || { echo "$1 Cannot be empty"; exit 1; }; }
fail() { echo "$1 Failed"; exit 1; }
