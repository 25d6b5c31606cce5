/* Stand-in for SQLCipher's native library: empty, so that System.loadLibrary("sqlcipher") succeeds
 * on this JVM. The database work is done by the Kotlin stand-in over android.database.sqlite. */
