/*
 * Finds the JDK 1.4 file-locking methods by reflection once, at class load, and uses them to take
 * and release an exclusive lock on a journal's RandomAccessFile. When the runtime reports version
 * 1.2 or 1.3, or the lookup fails, no methods are found. tryLock then returns one shared
 * placeholder object that counts as success, and release does nothing.
 */
package com.ixretia.msgstore.impl.file.transaction;

import com.idoox.debug.Category;

import java.io.RandomAccessFile;
import java.lang.reflect.Method;

/**
 * Tries to invoke the JDK1.4 new API.
 */
public class JDK14Helper {

    private static final Category log = Category.getCategory(TransactionManager.class.getName());
    static Method getChannel;
    static Method tryLock;
    private static Method release = null;
    // convenient fon JDK1.3
    private static Object JDK_13_LOCK = new Object();

    static {
        // A version such as "1.3.1" matches the prefix test, so no reflection is attempted and
        // every later call takes the placeholder path.
        String version = System.getProperty("java.version");
        if (version != null && !version.startsWith("1.3") && !version.startsWith("1.2")) {
            try {
                getChannel = RandomAccessFile.class.getMethod("getChannel");
                Class channel = Class.forName("java.nio.channels.FileChannel");
                Class fileLock = Class.forName("java.nio.channels.FileLock");
                tryLock = channel.getMethod("tryLock");
                release = fileLock.getMethod("release");
            } catch (Exception e) {
                log.error("Error loading sync. class", e);
            }
        }
    }

    /**
     * True only when the getChannel lookup succeeded; the manager uses this to skip the lock-file
     * polling used on older runtimes.
     */
    public static boolean jdk14OrAbove() {
        return (getChannel != null);
    }

    /**
     * Returns the FileLock from the file's channel, or null if the lock is held elsewhere or the
     * call throws. On older runtimes it returns the shared placeholder, which is never null.
     */
    public static Object tryLock(RandomAccessFile raf) throws Exception {
        if (getChannel == null) {
            return JDK_13_LOCK;
        } else {
            Object channel = getChannel.invoke(raf);
            Object lock = null;
            try {
                lock = tryLock.invoke(channel);
            } catch (Exception e) {
                // here may occur the OverlappingFileLockException - if file was already locked from
                // this JVM

                // returns null;
            }
            return lock;
        }
    }

    /**
     * Callers pass the object returned by tryLock; on older runtimes nothing is invoked.
     */
    public static void release(Object lock) throws Exception {
        if (getChannel != null) {
            release.invoke(lock);
        }
    }


}
