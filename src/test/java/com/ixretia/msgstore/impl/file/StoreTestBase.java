package com.ixretia.msgstore.impl.file;

import com.idoox.wasp.InitialReferencesRegistrar;
import com.ixretia.msgstore.MsgRecord;
import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.MsgStoreTx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.idoox.config.Configurable;
import org.idoox.config.Configurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Loads stores the way the server does and destroys them after each test.
 */
public abstract class StoreTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<MsgStoreImpl> modules = new ArrayList<>();

    /** Loads a store as a module; a null path leaves the repository path unset. */
    protected MsgStoreTx load(String repositoryPath, Boolean safeLoad) throws Exception {
        Configurable config = Configurator.newRuntimeConfigurable();
        FileMsgStoreCfg cfg = (FileMsgStoreCfg) config.narrow(FileMsgStoreCfg.class);
        cfg.setRepositoryPath(repositoryPath);
        cfg.setSafeLoad(safeLoad);
        MsgStoreImpl module = new MsgStoreImpl();
        module.load(config);
        module.init();
        modules.add(module);
        return (MsgStoreTx) InitialReferencesRegistrar.getInitialReference("msg.store");
    }

    protected MsgStoreTx load(File repository) throws Exception {
        return load(repository.getAbsolutePath(), null);
    }

    /** Destroys the store as the server does when it stops, and loads a new one on the same folder. */
    protected MsgStoreTx reopen(MsgStoreTx store, File repository, Boolean safeLoad) throws Exception {
        ((MsgStoreImpl) store).destroy();
        modules.remove(store);
        return load(repository.getAbsolutePath(), safeLoad);
    }

    @After
    public void destroyStores() {
        for (MsgStoreImpl module : modules) {
            module.destroy();
        }
    }

    /** Stores a string as its UTF-8 bytes. */
    public static class TextSerializer implements MsgSerializer {
        public void store(MsgRecord msgRecord, Object m, OutputStream os) throws IOException {
            os.write(((String) m).getBytes(StandardCharsets.UTF_8));
        }

        public Object load(MsgRecord msgRecord, InputStream is) throws IOException {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
