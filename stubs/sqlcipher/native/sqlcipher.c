/* Stand-in for SQLCipher's native library: the app loads "sqlcipher" before it opens its
   database (SqlCipherNativeLoader). The Java stand-in hands on to Android's SQLite, so the
   library holds nothing; it only has to exist on java.library.path. */
