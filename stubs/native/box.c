/* Stand-in for the sing-box core's native library (libbox.so); the Java stand-in in stubs/java/io/nekohasekai/libbox replaces its code. */
int box_standin;
