/* Stand-in for the native libraries openconnect and stoken that App loads: the build makes two
 * empty shared libraries from this file, so that System.loadLibrary finds them. */
