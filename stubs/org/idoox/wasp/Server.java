/*
 * Stand-in for the server that loads the message store as a module; the example program.
 * Usage: Server <repository folder> [safe load: true|false]
 */
package org.idoox.wasp;

import com.idoox.wasp.InitialReferencesRegistrar;
import com.ixretia.msgstore.MsgStoreTx;
import com.ixretia.msgstore.impl.file.FileMsgStoreCfg;
import com.ixretia.msgstore.impl.file.MsgStoreImpl;

import org.idoox.config.Configurable;
import org.idoox.config.Configurator;

public class Server {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Server <repository folder> [safe load: true|false]");
            System.exit(1);
        }
        Configurable config = Configurator.newRuntimeConfigurable();
        FileMsgStoreCfg cfg = (FileMsgStoreCfg) config.narrow(FileMsgStoreCfg.class);
        cfg.setRepositoryPath(args[0]);
        if (args.length > 1) {
            cfg.setSafeLoad(Boolean.valueOf(args[1]));
        }

        Module module = new MsgStoreImpl();
        module.load(config);
        module.init();

        MsgStoreTx store = (MsgStoreTx) InitialReferencesRegistrar.getInitialReference("msg.store");
        String[] names = store.getSequenceNames();
        System.out.println("The store in " + args[0] + " holds " + names.length + " sequence(s)");
        for (int i = 0; i < names.length; i++) {
            System.out.println(names[i] + ": " + store.getSequence(names[i]).getSize() + " record(s)");
        }
        module.destroy();
    }
}
