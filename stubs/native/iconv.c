/*
 * Stand-in for the native library iconv (libiconv.so), which the ZBar Android bindings need beside
 * their own library and which can't be had here. The app only loads it
 * (com.VelreRel.QRScanActivity: System.loadLibrary("iconv")) and calls nothing in it: the ZBar
 * stand-in in stubs/libs is plain Java. So the library is empty; loading it is all it has to allow.
 *
 * Build (the .so must lie on java.library.path, e.g. with -Djava.library.path=<dir>):
 *   gcc -shared -fPIC -O2 -o <dir>/libiconv.so stubs/native/iconv.c
 */
