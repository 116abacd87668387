/*
 * Checks where MsgStoreImpl puts its repository when it is loaded as a module. It must create
 * missing parent folders and a __tx folder and register itself as the msg.store initial reference.
 * Relative and null paths must resolve against the wasp.location property.
 */
package com.ixretia.msgstore.impl.file;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.idoox.wasp.InitialReferencesRegistrar;
import com.ixretia.msgstore.MsgStoreTx;

import java.io.File;

import org.junit.Test;

public class MsgStoreLoadTest extends StoreTestBase {

    @Test
    public void loadCreatesTheRepositoryAndRegistersTheStore() throws Exception {
        File repository = new File(tmp.getRoot(), "a/repository");
        MsgStoreTx store = load(repository);
        assertTrue(new File(repository, "__tx").isDirectory());
        assertSame(store, InitialReferencesRegistrar.getInitialReference("msg.store"));
    }

    @Test
    public void relativeAndDefaultPathsLandInTheInstallationDirectory() throws Exception {
        // wasp.location is saved and restored in finally so that later tests see the value they
        // started with.
        String old = System.getProperty("wasp.location");
        System.setProperty("wasp.location", "file:" + tmp.getRoot().getAbsolutePath());
        try {
            load("relative/repository" + File.separator, null);
            load(null, null);
        } finally {
            if (old == null) {
                System.clearProperty("wasp.location");
            } else {
                System.setProperty("wasp.location", old);
            }
        }
        assertTrue(new File(tmp.getRoot(), "relative/repository/__tx").isDirectory());
        // A null repository path ends up in store/default under the installation directory.
        assertTrue(new File(tmp.getRoot(), "store/default/__tx").isDirectory());
    }
}
